/*
 * Robolectric tests for the efood canteen order screen, on a database with a top-up of 100, a
 * minimum limit of 10 and four canteen items. The item not marked S is not listed. Ticking an item
 * in the menu table tl adds it to the order table, whose cells change its quantity and amount, and
 * total and netamt follow. Placing an order runs as an AsyncTask: placeOrder holds the background
 * work so the progress dialog can be seen, then runs it and reads the result dialog. The tests
 * check the CANTEEN tables, the SMS and the balance shown afterwards.
 */
package com.evmetor.dpsepocket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.util.List;

import standin.SmsGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EfoodTest {
    private Connection db;

    @Before
    public void setUp() throws Exception {
        db = Fixtures.database();
        Fixtures.logIn();
        // AsyncTask background work runs at once on the calling thread, unless a test holds it
        // with holdBackground.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Fixtures.sql(db, "INSERT INTO TopupHeader (MachineCode, TopupDate, TotalAmount) VALUES ('1001', GETDATE(), 100)",
                "INSERT INTO tblMinimumLimit VALUES (10)",
                "INSERT INTO SubCategory VALUES ('C1', 'Sandwich', 5, 'CNTN', 'S')",
                "INSERT INTO SubCategory VALUES ('C2', 'Juice', 3, 'CNTN', 'S')",
                "INSERT INTO SubCategory VALUES ('C3', 'Meal', 95, 'CNTN', 'S')",
                "INSERT INTO SubCategory VALUES ('C4', 'Old menu', 1, 'CNTN', 'N')");
    }

    private static efood open() {
        return Robolectric.buildActivity(efood.class).setup().get();
    }

    /** Checks or unchecks the menu item in that row (by price: Juice, Sandwich, Meal). */
    private static void check(efood screen, int row, boolean checked) {
        ((CheckBox) ((TableRow) screen.tl.getChildAt(row)).getChildAt(0)).setChecked(checked);
    }

    /**
     * In the order table, cell 5 adds one to the quantity and cell 6 takes one away, as the
     * quantity checks below show.
     */
    private static void press(efood screen, int orderRow, int button) {
        ((TableRow) screen.order.getChildAt(orderRow)).getChildAt(button).performClick();
    }

    /**
     * In an order row, column 1 holds the item name, column 2 the quantity and column 4 the
     * amount.
     */
    private static String orderCell(efood screen, int row, int column) {
        return ((TextView) ((TableRow) screen.order.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    /**
     * Presses the positive button, then runs whatever that posted to the main looper.
     */
    private static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Place Order, Yes: the progress shows while the order is placed in the background; the result dialog's message. */
    private static String placeOrder(efood screen) {
        // The work is held before the click so it cannot finish before the progress dialog is
        // checked.
        List<Runnable> held = Fixtures.holdBackground();
        screen.placeorder.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog());
        // While the work is held, the latest dialog must be the screen's progress dialog.
        assertSame(screen.pDialog, ShadowAlertDialog.getLatestAlertDialog());
        Fixtures.runHeld(held);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void ordersItemsWritesTheOrderTextsTheParentAndLowersTheBalance() throws Exception {
        efood screen = open();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The first open shows the how-to notice. Ticking dontShowAgain and confirming stores
        // "checked" under skipMessage in the efood preferences.
        assertTrue(shadowOf(notice).getMessage().toString().startsWith("Select the items to order"));
        screen.dontShowAgain.setChecked(true);
        click(notice);
        assertEquals("checked", RuntimeEnvironment.getApplication()
                .getSharedPreferences(efood.PREFS_NAME_efood, Context.MODE_PRIVATE).getString("skipMessage", ""));
        // The balance of 100 comes from the single top-up. Three rows are listed because the
        // fourth item is not marked S.
        assertEquals("AED 100.0", screen.opbal.getText().toString());
        assertEquals(3, screen.tl.getChildCount());

        check(screen, 0, true);
        assertEquals("Juice", orderCell(screen, 1, 1));
        // Plus on Juice makes 2 at 3 each, so 6.0. Ticking Sandwich at 5 then makes the total
        // 11.0.
        press(screen, 1, 5);
        assertEquals("2", orderCell(screen, 1, 2));
        assertEquals("6.0", orderCell(screen, 1, 4));
        check(screen, 1, true);
        assertEquals("AED 11.0", screen.total.getText().toString());
        // Minus brings Juice back to 1. Unticking Sandwich removes its order row, leaving a total
        // of 3.0 and a netamt of 100 - 3 = 97.0.
        press(screen, 1, 6);
        assertEquals("1", orderCell(screen, 1, 2));
        check(screen, 1, false);
        assertEquals(2, screen.order.getChildCount());
        assertEquals("AED 3.0", screen.total.getText().toString());
        assertEquals("AED 97.0", screen.netamt.getText().toString());
        // Ticking Meal at 95 is refused with the top-up toast and adds no order row.
        check(screen, 2, true);
        assertEquals("Sorry you do not have enough balance. Please Top Up", ShadowToast.getTextOfLatestToast());
        assertEquals(2, screen.order.getChildCount());
        check(screen, 1, true);

        // Items priced 3 and 5 are stored with a header total of 8.40, and the SMS states the
        // balance as 100 - 8.40 = 91.60.
        assertTrue(placeOrder(screen).startsWith("Order Placed Successfully. Your order will be delivered on : "));
        assertEquals("8.40", Fixtures.one(db, "SELECT TotalAmount FROM CANTEENHeader"));
        // Items are stored in the order they were ticked: Juice first, then Sandwich.
        assertEquals("C2 Juice, C1 Sandwich", Fixtures.one(db, "SELECT STRING_AGG(ItemCode + ' ' + ItemName, ', ') WITHIN GROUP (ORDER BY RowNumber) FROM CANTEENItems WHERE InvoiceNo = 1"));
        String[] sms = SmsGateway.MESSAGES.get(0);
        assertEquals("0501234567", sms[0]);
        assertEquals("Hi Asha K Nair, e-Pocket Purchase of DHS 8.40 @ Canteen e-Order and your e-Pocket Balance is DHS 91.60", sms[1]);
        // The receipt row keeps the report code, the gateway's reference (sms[2]) and the SMS
        // text.
        assertEquals("CNTN1 " + sms[2] + " " + sms[1], Fixtures.one(db, "SELECT Report + ' ' + SMSReferenceNo + ' ' + SMSMessage FROM CANTEENReceiptNum WHERE InvoiceNo = 1"));
        // Confirming the result dialog returns to Home, and epocket then shows the lowered
        // balance.
        click(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Home.class.getName(), Fixtures.started());
        assertEquals("91.60", Robolectric.buildActivity(epocket.class).setup().get().tv_balance.getText().toString());
    }

    @Test
    public void anEmptyOrderOrAReachedLimitIsRefusedAndAFailedOrderIsUndone() throws Exception {
        efood screen = open();
        // With nothing ticked, placing only shows a toast; no dialog or background work follows.
        screen.placeorder.performClick();
        assertEquals("Please select the item(s).", ShadowToast.getTextOfLatestToast());
        // An earlier canteen purchase of 4 plus the new order of 8.40 makes 12.40. Each pass sets
        // one limit to 12, which that total exceeds, and expects that limit to be named.
        Fixtures.sql(db, "INSERT INTO CANTEENHeader (MachineCode, InvoiceDate, TotalAmount) VALUES ('1001', GETDATE(), 4)",
                "INSERT INTO SetLimitCanteen VALUES ('DPS', '1001', 0, 0, 0, GETDATE())");
        check(screen, 0, true);
        check(screen, 1, true);
        String[][] limits = {{"dailyLimit", "Daily"}, {"monthlyLimit", "Monthly"}, {"yearlyLimit", "Yearly"}};
        for (String[] limit : limits) {
            Fixtures.sql(db, "UPDATE SetLimitCanteen SET dailyLimit = 0, monthlyLimit = 0, yearlyLimit = 0",
                    "UPDATE SetLimitCanteen SET " + limit[0] + " = 12");
            assertEquals("You have reached your " + limit[1] + " Limit.", placeOrder(screen));
        }
        // Refused orders write nothing, so only the earlier header remains.
        assertEquals("1", Fixtures.one(db, "SELECT COUNT(*) FROM CANTEENHeader"));
        // A yearly limit of 13 lets 12.40 through. The check constraint then makes the Sandwich
        // item's insert fail.
        Fixtures.sql(db, "UPDATE SetLimitCanteen SET yearlyLimit = 13",
                "ALTER TABLE CANTEENItems ADD CONSTRAINT NoSandwich CHECK (ItemCode <> 'C1')");
        assertEquals("Error while placing order", placeOrder(screen));
        // The failed order is undone: it leaves no header of its own and no item rows.
        assertEquals("1 0", Fixtures.one(db, "SELECT CONCAT(COUNT(*), ' ', (SELECT COUNT(*) FROM CANTEENItems)) FROM CANTEENHeader"));
        Fixtures.sql(db, "ALTER TABLE CANTEENItems DROP CONSTRAINT NoSandwich");
        assertTrue(placeOrder(screen).startsWith("Order Placed Successfully."));
    }

    @Test
    public void withTheGatewayDownTheOrderIsStillPlaced() throws Exception {
        // With the gateway unreachable, the order still goes through and the receipt keeps an
        // empty SMS reference.
        Fixtures.gatewayDown();
        efood screen = open();
        check(screen, 0, true);
        assertTrue(placeOrder(screen).startsWith("Order Placed Successfully."));
        assertEquals("CNTN1 ", Fixtures.one(db, "SELECT Report + ' ' + SMSReferenceNo FROM CANTEENReceiptNum"));
        assertEquals(0, SmsGateway.MESSAGES.size());
    }
}
