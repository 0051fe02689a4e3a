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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetLimitTest {
    private static SetLimit open() {
        return Robolectric.buildActivity(SetLimit.class).setup().get();
    }

    private static void save(SetLimit screen, String daily, String monthly, String yearly) {
        screen.daily.setText(daily);
        screen.monthly.setText(monthly);
        screen.yearly.setText(yearly);
        screen.save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(Home.class.getName(), Fixtures.started());
    }

    private static void assertShown(SetLimit screen, String daily, String monthly, String yearly, String changed) {
        assertEquals(daily + " " + monthly + " " + yearly + " " + changed, screen.daily.getText() + " " + screen.monthly.getText()
                + " " + screen.yearly.getText() + " " + screen.dt.getText());
    }

    @Test
    public void showsZerosThenStoresAndUpdatesTheLimits() throws Exception {
        Connection db = Fixtures.database();
        Fixtures.logIn();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SetLimit screen = open();
        assertShown(screen, "0", "0", "0", "");
        save(screen, "20", "300", "2000");
        screen = open();
        assertShown(screen, "20", "300", "2000", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
        save(screen, "25", "350", "2500");
        assertEquals("1", Fixtures.one(db, "SELECT COUNT(*) FROM SetLimitCanteen"));
        assertEquals("25 350 2500", Fixtures.one(db, "SELECT CONCAT(dailyLimit, ' ', monthlyLimit, ' ', yearlyLimit) FROM SetLimitCanteen WHERE MachineCode = '1001'"));
    }
}
