/*
 * Tests Action chains kept in the database. A head action points to the next by id: save stores
 * the whole chain, find rebuilds it with the right subclasses, and loadActions lists only heads.
 * delete removes a head with its chain, while deleteWithoutChild removes one link and keeps the
 * next.
 */
package ua.dp.altermann.abcdo.model;

import org.junit.Test;

import java.util.List;

import ua.dp.altermann.abcdo.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ActionTest extends AppTest {

    @Test
    public void chainIsSavedAndFoundAgainAsOneHead() {
        Task task = addTask("t", 1);
        // The timer is the head and the move is its next action; one save stores both.
        Action timer = new ActionTimer(app, task.getId(), "2000000000",
                new ActionMove(app, task.getId(), "3", null));
        timer.save();

        Action found = Action.find(app, timer.getId());
        assertTrue(found instanceof ActionTimer);
        assertTrue(found.getNextAction() instanceof ActionMove);
        assertEquals("3", found.getNextAction().getData());

        // Only the head is listed, even though the move is also saved for this task.
        List<Action> heads = task.loadActions();
        assertEquals(1, heads.size());
        assertEquals(timer.getId(), heads.get(0).getId());
        assertEquals(found.getNextActionId(), heads.get(0).getNextActionId());
    }

    @Test
    public void deleteRemovesTheChainAndDeleteWithoutChildKeepsTheNext() {
        Task task = addTask("t", 1);
        Action move = new ActionMove(app, task.getId(), "2", null);
        Action timer = new ActionTimer(app, task.getId(), "2000000000", move);
        timer.save();
        // The move saved as part of the chain survives, found by its own id.
        timer.deleteWithoutChild();
        assertNull(Action.find(app, timer.getId()));
        assertEquals(move.getId(), Action.find(app, move.getId()).getId());

        Action other = new ActionTimer(app, task.getId(), "2000000000", new ActionMove(app, task.getId(), "2", null));
        other.save();
        other.delete();
        assertNull(Action.find(app, other.getNextActionId()));
        assertNull(Action.find(app, other.getId()));
    }

    @Test
    public void moveRunsOnceAndLeavesTheTaskWhenCategoryIsNotPositive() {
        Task task = addTask("t", 1);
        // Category "0" is not positive, so running the move leaves the task in category 1 but
        // still deletes the action.
        Action move = new ActionMove(app, task.getId(), "0", null);
        move.save();
        move.run();
        assertEquals(1, Task.find(app, task.getId()).getCatId());
        assertNull(Action.find(app, move.getId()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTypeIsRefused() {
        // Type 9 has no Action subclass, so getInstance throws.
        Action.getInstance(app, 9);
    }
}
