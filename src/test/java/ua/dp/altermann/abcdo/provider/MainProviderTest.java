/*
 * Tests MainProvider through ContentResolver: an item URI's id overrides any selection for query,
 * update and delete; category URIs accept no writes; an unknown path throws.
 */
package ua.dp.altermann.abcdo.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

import ua.dp.altermann.abcdo.AppTest;
import ua.dp.altermann.abcdo.model.Category;
import ua.dp.altermann.abcdo.model.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainProviderTest extends AppTest {

    @Test
    public void itemUrisSelectByTheirIdAlone() {
        Task a = addTask("a", 1);
        Task b = addTask("b", 2);
        ContentResolver cr = app.getContentResolver();

        // The selection asks for b's id, yet the result is a's single row, because the id in the
        // URI decides.
        Cursor crs = cr.query(a.getUriItem(), null, "_id=?", new String[]{String.valueOf(b.getId())}, null);
        assertTrue(crs.moveToFirst());
        assertEquals("a", crs.getString(crs.getColumnIndex("title")));
        assertEquals(1, crs.getCount());
        crs.close();

        ContentValues cv = new ContentValues();
        cv.put("title", "a2");
        // The update also ignores the selection, changes a and leaves b's title alone.
        assertEquals(1, cr.update(a.getUriItem(), cv, "_id=?", new String[]{String.valueOf(b.getId())}));
        assertEquals("b", Task.find(app, b.getId()).getTitle());
        // Delete with no selection removes just the item the URI names.
        assertEquals(1, cr.delete(a.getUriItem(), null, null));
        assertEquals(null, Task.find(app, a.getId()));
    }

    @Test
    public void categoriesAreReadOnly() {
        ContentResolver cr = app.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("letter", "Z");

        // Updates and deletes on category URIs return 0 rows. Category 1 keeps letter "A" and all
        // 4 categories remain.
        assertEquals(0, cr.update(MainUriEnum.CATEGORY.uri.buildUpon().appendPath("1").build(), cv, null, null));
        assertEquals(0, cr.update(MainUriEnum.CATEGORIES.uri, cv, null, null));
        assertEquals(0, cr.delete(MainUriEnum.CATEGORIES.uri, null, null));
        assertEquals("A", Category.find(app, 1).getLetter());
        assertEquals(4, Category.findAll(app).size());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void unknownUriIsRefused() {
        // A path the provider does not match must throw rather than return an empty cursor.
        app.getContentResolver().query(Uri.parse("content://" + MainProvider.AUTHORITY + "/nothing"), null, null, null, null);
    }
}
