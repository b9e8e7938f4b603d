/*
 * Checks the ad banner under the main screen. At start the banner is visible and the add button is
 * lifted above it. Saving a task whose body holds the disable phrase hides the banner, and saving
 * one with the enable phrase shows it again. Each save goes through typeBodyAndSave, then
 * onBackPressed and idle return to the list before the banner is checked.
 */
package ua.dp.altermann.abcdo;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsTest extends AppTest {

    @Test
    public void bannerShowsUnderContentWithAddButtonAboveAndBodyPhrasesSwitchIt() {
        MainActivity activity = start();
        View banner = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        int lift = ((CoordinatorLayout.LayoutParams) activity.getFab().getLayoutParams()).bottomMargin;
        // The button's CoordinatorLayout bottom margin must equal the banner's measured height
        // plus the fab_margin dimension, so the button sits just above the banner instead of over
        // it.
        assertEquals(banner.getMeasuredHeight() + app.getResources().getDimensionPixelSize(R.dimen.fab_margin), lift);
        assertTrue(banner.getMeasuredHeight() > 0);

        typeBodyAndSave(activity, "please disable ads");
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, banner.getVisibility());

        typeBodyAndSave(activity, "Please enable ads");
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    private static void typeBodyAndSave(MainActivity activity, String body) {
        activity.getFab().performClick();
        idle();
        ((EditText) activity.findViewById(R.id.etTaskBody)).setText(body);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_TASK_SAVE);
        idle();
    }
}
