/*
 * Robolectric tests for the bookslots screen, run against a fresh Fixtures database whose
 * logged-in student is in class 7. setUp gives class 7 one date with two free slots and one with
 * none, and class 8 one date, so the screen should list exactly one bookable row. Each test opens
 * the screen and clicks that row's book cell through book. It then checks the toast, the
 * BookedSlots and BookingSlotsMaster rows, and the mail and SMS recorded by SqlServerDriver and
 * SmsGateway.
 */
package com.evmetor.dpsepocket;

import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;

import standin.SmsGateway;
import standin.SqlServerDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookSlotsTest {
    private Connection db;

    @Before
    public void setUp() throws Exception {
        db = Fixtures.database();
        Fixtures.logIn();
        Fixtures.sql(db, "INSERT INTO BookingSlotsMaster (C_Date, ClassId, SlotsAvailable) VALUES ('20261221', 7, 2)",
                "INSERT INTO BookingSlotsMaster (C_Date, ClassId, SlotsAvailable) VALUES ('20261222', 7, 0)",
                "INSERT INTO BookingSlotsMaster (C_Date, ClassId, SlotsAvailable) VALUES ('20261221', 8, 5)");
    }

    private static bookslots open() {
        return Robolectric.buildActivity(bookslots.class).setup().get();
    }

    /**
     * Clicks the fourth cell of the first data row (row 0 is the header). It expects Home to be
     * started next and returns the latest toast's text.
     */
    private static String book(bookslots screen) {
        ((TableRow) screen.tl.getChildAt(1)).getChildAt(3).performClick();
        assertEquals(Home.class.getName(), Fixtures.started());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void booksAFreeSlotOfTheClassMailsAndTextsTheParentOnce() throws Exception {
        bookslots screen = open();
        // The table holds a header plus one slot; the date with zero slots and class 8's date are
        // left out.
        assertEquals(2, screen.tl.getChildCount());
        TableRow slot = (TableRow) screen.tl.getChildAt(1);
        assertEquals("21/12/2026", ((TextView) slot.getChildAt(1)).getText().toString());
        assertEquals("2", ((TextView) slot.getChildAt(2)).getText().toString());

        assertEquals("Your slot is booked successfully for the date 21/12/2026", book(screen));
        assertEquals("R100 1 20261221", Fixtures.one(db, "SELECT CONCAT(RollNo, ' ', SlotId, ' ', SlotDate) FROM BookedSlots"));
        // Booking takes one slot from class 7's date, going from two to one, and leaves class 8's
        // five untouched.
        assertEquals("1 5", Fixtures.one(db, "SELECT STRING_AGG(SlotsAvailable, ' ') WITHIN GROUP (ORDER BY ClassId) FROM BookingSlotsMaster WHERE C_Date = '20261221'"));
        assertEquals("parent@example.com", SqlServerDriver.MAILS.get(0)[0]);
        assertTrue(SqlServerDriver.MAILS.get(0)[2].contains("21/12/2026"));
        String[] sms = SmsGateway.MESSAGES.get(0);
        assertEquals("0501234567", sms[0]);
        assertTrue(sms[1].contains("21/12/2026") && sms[1].contains("R100"));

        // Reopening after a booking shows the already-booked message and hides the slot list.
        screen = open();
        assertEquals("You have already booked the slot for date : 21/12/2026", screen.lbMessage.getText().toString());
        assertEquals(View.GONE, screen.sc1.getVisibility());
    }

    @Test
    public void aDateFilledMeanwhileOrADatabaseErrorIsRefusedAndNoFreeSlotIsSaid() throws Exception {
        bookslots screen = open();
        // Renaming BookedSlots away makes the booking insert fail, which the screen reports as a
        // retry request. The name is restored before the next case.
        Fixtures.sql(db, "ALTER TABLE BookedSlots RENAME TO BookedSlotsAway");
        assertEquals("Please try again.", book(screen));
        Fixtures.sql(db, "ALTER TABLE BookedSlotsAway RENAME TO BookedSlots");

        screen = open();
        // The count drops to zero after the screen listed the slot, so the click must recheck
        // availability and write nothing.
        Fixtures.sql(db, "UPDATE BookingSlotsMaster SET SlotsAvailable = 0 WHERE ClassId = 7");
        assertEquals("All slots are booked. Please try other date.", book(screen));
        assertNull(Fixtures.one(db, "SELECT RollNo FROM BookedSlots"));

        screen = open();
        // With both of class 7's dates now at zero, opening the screen says there are none and
        // hides the table.
        assertEquals("No slots are available for your class", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.tl.getVisibility());
    }

    @Test
    public void withTheGatewayDownTheSlotIsStillBooked() throws Exception {
        // A booking must not depend on the SMS: the gateway is unreachable, yet the row is still
        // written and no message is recorded.
        Fixtures.gatewayDown();
        assertEquals("Your slot is booked successfully for the date 21/12/2026", book(open()));
        assertEquals("20261221", Fixtures.one(db, "SELECT SlotDate FROM BookedSlots"));
        assertEquals(0, SmsGateway.MESSAGES.size());
    }
}
