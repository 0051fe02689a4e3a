/*
 * Robolectric tests for the epocket statement screen. The first test stores a top-up, a bookshop
 * sale, a uniform sale, a canteen sale and two activity rows for machine code 1001, plus a top-up
 * for another machine code. It checks the header fields, the balance, the newest-first statement
 * and the details popup of two rows, then adds enough rows to pass a hundred and checks the last
 * row's popup. The second test checks that the photo drawable is picked by roll number.
 */
package com.evmetor.dpsepocket;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EpocketTest {
    /**
     * Reads the text of a cell in a TableLayout whose rows hold TextViews; row 0 is the header.
     */
    private static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    @Test
    public void showsStudentBalanceStatementNewestFirstAndInvoiceDetails() throws Exception {
        Connection db = Fixtures.database();
        Fixtures.logIn();
        Fixtures.sql(db, "INSERT INTO TopupHeader (MachineCode, TopupDate, TotalAmount) VALUES ('1001', '2026-12-01 08:00', 200)",
                "INSERT INTO TopupDetails VALUES (1, 1, 200, 1, 200)",
                "INSERT INTO InvoiceHeader (MachineCode, InvoiceDate, TotalAmount) VALUES ('1001', '2026-12-03 10:00', 30)",
                "INSERT INTO BookShopItems VALUES (1, '1001', 1, 'Atlas', 1, 30)",
                "INSERT INTO UNIFORMHeader (MachineCode, InvoiceDate, TotalAmount) VALUES ('1001', '2026-12-04 10:00', 40)",
                "INSERT INTO CANTEENHeader (MachineCode, InvoiceDate, TotalAmount) VALUES ('1001', '2026-12-05 10:00', 10.50)",
                "INSERT INTO CANTEENItems (InvoiceNo, MachineCode, RowNumber, ItemName, Qty, Amount) VALUES (1, '1001', 1, 'Juice', 2, 10.50)",
                "INSERT INTO ActivityHeader VALUES ('ACT7', '1001', '2026-12-06 10:00', 20, 0, 1)",
                "INSERT INTO ActivityHeader VALUES ('ACT8', '1001', '2026-12-07 10:00', 50, 0, 0)",
                "INSERT INTO TopupHeader (MachineCode, TopupDate, TotalAmount) VALUES ('2002', '2026-12-08 08:00', 500)");
        epocket screen = Robolectric.buildActivity(epocket.class).setup().get();
        assertEquals("1001", screen.tv_machinecode.getText().toString());
        assertEquals("R100", screen.tv_rollno.getText().toString());
        assertEquals("Asha Nair", screen.tv_name.getText().toString());
        assertEquals("XII A", screen.tv_classname.getText().toString());
        // The balance is the 200 top-up less 30, 40, 10.50 and the activity of 20, giving 99.50.
        // The activity of 50, whose last column is 0, is not counted, and neither is the other
        // machine code's 500.
        assertEquals("99.50", screen.tv_balance.getText().toString());
        // R100 names no drawable, so the photo falls back to unknown.
        assertEquals(R.drawable.unknown, shadowOf(screen.iv_studentphoto.getDrawable()).getCreatedFromResId());

        TableLayout statement = screen.trans;
        // There is a header plus five rows; the second activity and the other machine code's
        // top-up are left out.
        assertEquals(6, statement.getChildCount());
        String[] newestFirst = {"ACTIVITY", "CANTEEN", "UNIFORM", "BOOKSHOP", "TOPUP"};
        for (int row = 1; row <= 5; row++) {
            assertEquals(newestFirst[row - 1], cell(statement, row, 2));
        }
        // Dates are shown as dd-MM-yyyy.
        assertEquals("01-12-2026", cell(statement, 5, 1));

        // Row 5 is the top-up and row 2 the canteen sale. Each popup repeats its row's date and
        // category and lists that invoice's items.
        for (int row : new int[]{5, 2}) {
            ((TableRow) statement.getChildAt(row)).getChildAt(4).performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            View details = popup.getContentView();
            assertEquals(cell(statement, row, 1), ((TextView) details.findViewById(R.id.txtdate)).getText().toString());
            assertEquals(cell(statement, row, 2), ((TextView) details.findViewById(R.id.txtcateg)).getText().toString());
            TableLayout items = (TableLayout) details.findViewById(R.id.details_table);
            // A top-up's detail line reads as its amount followed by AED, with a quantity of 1.
            assertEquals(row == 5 ? "TOP UP 200 AED" : "Juice", cell(items, 1, 0));
            assertEquals(row == 5 ? "1" : "2", cell(items, 1, 1));
            details.findViewById(R.id.ib_close).performClick();
            assertFalse(popup.isShowing());
        }
        // After the popups only the test's own session is open, so the screen closed the
        // connections it used.
        assertEquals("1", Fixtures.sessions(db));

        // past a hundred rows, the Details button still opens its own row's invoice
        for (int day = 1; day <= 95; day++) {
            Fixtures.sql(db, "INSERT INTO TopupHeader (MachineCode, TopupDate, TotalAmount) VALUES ('1001', DATEADD(DAY, " + day + ", '2026-10-01'), 1)");
        }
        Fixtures.sql(db, "INSERT INTO CANTEENHeader (MachineCode, InvoiceDate, TotalAmount) VALUES ('1001', '2026-09-01 10:00', 2)");
        statement = Robolectric.buildActivity(epocket.class).setup().get().trans;
        assertEquals(102, statement.getChildCount());
        ((TableRow) statement.getChildAt(101)).getChildAt(4).performClick();
        View details = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("01-09-2026 CANTEEN", ((TextView) details.findViewById(R.id.txtdate)).getText() + " "
                + ((TextView) details.findViewById(R.id.txtcateg)).getText());
    }

    @Test
    public void showsThePhotoNamedByTheRollNo() throws Exception {
        Connection db = Fixtures.database();
        Fixtures.logIn();
        // A roll number that names an app drawable selects that drawable as the photo.
        Fixtures.sql(db, "UPDATE tblStudent SET RollNo = 'Cashless_Logo' WHERE MachineCode = '1001'");
        epocket screen = Robolectric.buildActivity(epocket.class).setup().get();
        assertEquals(R.drawable.cashless_logo, shadowOf(screen.iv_studentphoto.getDrawable()).getCreatedFromResId());
    }
}
