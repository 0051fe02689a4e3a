/*
 * Robolectric test for the SetLimit screen, which loads the student's daily, monthly and yearly
 * canteen limits in the background and saves them back. It checks that the fields start empty and
 * show zeros when no row exists. It then checks that a first save writes one row, a second save
 * updates it, and a failed save asks the user to retry.
 */
package com.evmetor.dpsepocket;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetLimitTest {
    private static SetLimit open() {
        return Robolectric.buildActivity(SetLimit.class).setup().get();
    }

    /**
     * The looper is drained after the click so that the success toast and the start of Home are
     * posted before they are checked.
     */
    private static void save(SetLimit screen, String daily, String monthly, String yearly) {
        screen.daily.setText(daily);
        screen.monthly.setText(monthly);
        screen.yearly.setText(yearly);
        screen.save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(Home.class.getName(), Fixtures.started());
    }

    /**
     * All four fields are compared as one string so that a failure shows them together; dt holds
     * the date of the last change.
     */
    private static void assertShown(SetLimit screen, String daily, String monthly, String yearly, String changed) {
        assertEquals(daily + " " + monthly + " " + yearly + " " + changed, screen.daily.getText() + " " + screen.monthly.getText()
                + " " + screen.yearly.getText() + " " + screen.dt.getText());
    }

    @Test
    public void showsZerosThenStoresAndUpdatesTheLimits() throws Exception {
        Connection db = Fixtures.database();
        Fixtures.logIn();
        List<Runnable> held = Fixtures.holdBackground();
        SetLimit screen = open();
        assertShown(screen, "", "", "", "");
        Fixtures.runHeld(held);
        // Without a stored row, the limits show as 0 and no change date is shown.
        assertShown(screen, "0", "0", "0", "");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        save(screen, "20", "300", "2000");
        screen = open();
        // The change date shown is today's, formatted as dd-MM-yyyy.
        assertShown(screen, "20", "300", "2000", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
        save(screen, "25", "350", "2500");
        // The second save updated the existing row rather than adding one.
        assertEquals("1", Fixtures.one(db, "SELECT COUNT(*) FROM SetLimitCanteen"));
        assertEquals("25 350 2500", Fixtures.one(db, "SELECT CONCAT(dailyLimit, ' ', monthlyLimit, ' ', yearlyLimit) FROM SetLimitCanteen WHERE MachineCode = '1001'"));

        // Dropping the table makes the next save fail.
        Fixtures.sql(db, "DROP TABLE SetLimitCanteen CASCADE");
        screen.save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please try again.", ShadowToast.getTextOfLatestToast());
    }
}
