package com.evmetor.dpsepocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.sql.Connection;
import java.util.List;

import standin.SqlServerDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TpinTest {
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void mailsTheTpinToTheParentOrAsksToTryAgain() throws Exception {
        Connection db = Fixtures.database();
        Fixtures.logIn();
        gettpin screen = Robolectric.buildActivity(gettpin.class).setup().get();
        assertEquals("R100", screen.rollno.getText().toString());
        // Background work queued from here on stays in held until runHeld, so the next two checks
        // see the screen before its work has run.
        List<Runnable> held = Fixtures.holdBackground();
        screen.save.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, SqlServerDriver.MAILS.size());
        Fixtures.runHeld(held);
        assertEquals("Your TPIN No. is sent to your registered e-mail :parent@example.com.Kindly check your e-mail.", message());
        assertEquals(1, SqlServerDriver.MAILS.size());
        assertEquals("parent@example.com", SqlServerDriver.MAILS.get(0)[0]);
        assertTrue(SqlServerDriver.MAILS.get(0)[2].contains("4321"));

        screen.rollno.setText("R999");
        screen.save.performClick();
        Fixtures.runHeld(held);
        assertEquals("Please try again.", message());
        assertEquals(1, SqlServerDriver.MAILS.size());
        assertEquals("1", Fixtures.sessions(db));
    }
}
