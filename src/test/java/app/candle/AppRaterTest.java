/*
 * Robolectric tests of AppRater.maybeShowRatePrompt, which keeps its launch count and first-launch
 * time in the SharedPreferences file "apprater". Each case seeds those two values, calls the
 * prompt once and looks at the latest dialog. There is no dialog below 20 launches or 10 days, and
 * none for market ids 5 and 7. The dialog's three buttons rate, remind later or stop the prompt
 * for good.
 */
package app.candle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    static final long DAY = 24L * 60 * 60 * 1000;

    Activity activity;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Market id 2 is one for which the prompt shows this dialog; MainActivityTest shows that
        // id 1 ends without one.
        MarketConfig.marketId = 2;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences("apprater", 0);
    }

    /** Launches the app as if it had been launched launches times, the first daysAgo days ago. */
    Dialog launch(long launches, long daysAgo) {
        // Stores launches minus one because maybeShowRatePrompt adds one itself, so launch(20, 10)
        // counts as the 20th launch with the first one 10 days back.
        prefs.edit().putLong("launch_count", launches - 1)
                .putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * DAY).commit();
        AppRater.maybeShowRatePrompt(activity);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void countsLaunchesAndKeepsTheFirstDate() {
        AppRater.maybeShowRatePrompt(activity);
        long first = prefs.getLong("date_firstlaunch", 0);
        assertTrue(first > 0);
        AppRater.maybeShowRatePrompt(activity);
        assertEquals(2, prefs.getLong("launch_count", 0));
        assertEquals(first, prefs.getLong("date_firstlaunch", 0));
    }

    @Test
    public void noPromptBeforeTwentyLaunchesOrTenDays() {
        // 19 launches over 11 days fails the count, and 20 launches over 9 days fails the age.
        // Since 20 launches over 10 days does prompt, both limits must be met, and both are
        // inclusive.
        assertNull(launch(19, 11));
        assertNull(launch(20, 9));
    }

    @Test
    public void noPromptForMarketsFiveAndSeven() {
        for (int market : new int[] {5, 7}) {
            MarketConfig.marketId = market;
            assertNull(launch(20, 10));
        }
    }

    @Test
    public void dialogButtonsRateRemindAndStopForGood() {
        Dialog dialog = launch(20, 10);
        button(dialog, 1).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.example.candle", rate.getDataString());
        assertFalse(dialog.isShowing());

        // Each later launch seeds the count one higher so the prompt runs again. A count of 21
        // afterwards shows that the remind button left the stored count where the prompt put it.
        dialog = launch(21, 10);
        button(dialog, 2).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(21, prefs.getLong("launch_count", 0));

        dialog = launch(22, 10);
        button(dialog, 3).performClick();
        assertFalse(dialog.isShowing());
        // Resetting clears the recorded dialog, so the null below proves that the extra call
        // showed nothing. The count staying at 22 shows that after the third button the prompt
        // also stops counting launches.
        ShadowDialog.reset();
        AppRater.maybeShowRatePrompt(activity);
        assertEquals(22, prefs.getLong("launch_count", 0));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Picks a button by its child index inside the first child of the dialog's content view; the
     * tests use 1, 2 and 3 for rate, remind and stop.
     */
    static View button(Dialog dialog, int index) {
        ViewGroup content = dialog.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }
}
