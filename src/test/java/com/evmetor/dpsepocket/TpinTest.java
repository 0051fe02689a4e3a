package com.evmetor.dpsepocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SqlServerDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TpinTest {
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void mailsTheTpinToTheParentOrAsksToTryAgain() throws Exception {
        Fixtures.database();
        Fixtures.logIn();
        gettpin screen = Robolectric.buildActivity(gettpin.class).setup().get();
        assertEquals("R100", screen.rollno.getText().toString());
        screen.save.performClick();
        assertEquals("Your TPIN No. is sent to your registered e-mail :parent@example.com.Kindly check your e-mail.", message());
        assertEquals(1, SqlServerDriver.MAILS.size());
        assertEquals("parent@example.com", SqlServerDriver.MAILS.get(0)[0]);
        assertTrue(SqlServerDriver.MAILS.get(0)[2].contains("4321"));

        screen.rollno.setText("R999");
        screen.save.performClick();
        assertEquals("Please try again.", message());
        assertEquals(1, SqlServerDriver.MAILS.size());
    }
}
