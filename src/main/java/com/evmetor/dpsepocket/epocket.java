/*
 * Shows a student's ePocket account screen: profile, balance, a combined transaction list, and a
 * per-transaction details popup. onCreate reads the machine code from the session and queries the
 * student row and balance. It then calls loadtransactions to build one table row per transaction,
 * each ending in a Details button. onClick uses the button's numeric id to find its row's
 * category, invoice and date. It then opens a dimmed popup and fills it with that invoice's items.
 * Each query opens and closes its own connection.
 */
package com.evmetor.dpsepocket;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

public class epocket extends AppCompatActivity implements View.OnClickListener {
    CashlessConnection connectionClass;
    String z = "";
    UserSessionManager session;
    /**
     * Filled by the queries in onCreate; they stay null when no row matches or the connection
     * fails.
     */
    String uname, machinecode, name, rollno, classname, balance;
    /**
     * count is the running row index in loadtransactions and the base of every generated view id
     * there; rows plays the same role for the popup's item rows.
     */
    int count, rows;
    ImageView iv_studentphoto;
    TextView tv_machinecode, tv_rollno, tv_name, tv_classname, tv_balance;
    TableLayout trans;
    LinearLayout mLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epocket);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.ePocket);
        connectionClass = new CashlessConnection();
        // Session class instance
        session = new UserSessionManager(getApplicationContext());
        //User userSession
        HashMap<String, String> user = session.getUserDetails();
        // The machine code is the key every query in this class filters on, directly or through
        // the roll number it resolves to.
        machinecode = user.get("machine");
        uname = user.get("id");
        mLinearLayout = (LinearLayout) findViewById(R.id.l1);
        trans = (TableLayout) findViewById(R.id.tran_table);
        iv_studentphoto = (ImageView) findViewById(R.id.studentphoto);
        tv_machinecode = (TextView) findViewById(R.id.txtmachinecode);
        tv_rollno = (TextView) findViewById(R.id.txtrollno);
        tv_name = (TextView) findViewById(R.id.txtname);
        tv_classname = (TextView) findViewById(R.id.txtclass);
        tv_balance = (TextView) findViewById(R.id.txtbalance);
        // try-with-resources closes the connection when the block ends; a null connection only
        // shows a toast, leaving the profile views as the layout defines them.
        try (Connection con = connectionClass.connectionclass()) {
            if (con == null) {
                Toast.makeText(getApplicationContext(), R.string.error_in_sql, Toast.LENGTH_LONG).show();
            } else {
                // Joins student, class-section, class and section to build the name and a class
                // label from the class code and section code.
                String query = "select RollNo,FirstName+' '+LastName as Name, cm.Code+ ' ' +s.Code as className from [172.16.4.201].[CASHLESS].[dbo].tblStudent st " +
                        "inner join [172.16.4.201].[CASHLESS].[dbo].tblClassSection cs on cs.Id = st.ClassSectionId " +
                        "inner join [172.16.4.201].[CASHLESS].[dbo].tblClassMaster cm on cm.Id = cs.ClassId " +
                        "inner join [172.16.4.201].[CASHLESS].[dbo].tblSection s on s.Id = cs.SectionId " +
                        "where st.MachineCode = ?;";
                PreparedStatement stmt = con.prepareStatement(query);
                stmt.setString(1, machinecode);
                ResultSet rs = stmt.executeQuery();
                // Every matching row overwrites the three fields, so if several students share the
                // machine code the last row returned wins.
                while (rs.next()) {
                    rollno = rs.getString("RollNo");
                    name = rs.getString("Name");
                    classname = rs.getString("className");
                }
                // The balance is looked up by the roll number from the previous query, so that
                // query must run first.
                String q = "select [BalanceAmt] as total FROM [172.16.4.201].[CASHLESS].[dbo].[View_Balance] where Rollno=?";
                PreparedStatement st = con.prepareStatement(q);
                // If the first query returned no row, rollno is still null here and is bound as
                // such.
                st.setString(1, rollno);
                ResultSet re = st.executeQuery();
                while (re.next()) {
                    balance = re.getString("total");
                }
//                check if student photo is available and set the image
                int photoId = getApplicationContext().getResources().getIdentifier(rollno.toLowerCase(), "drawable", getApplicationContext().getPackageName());
                if (photoId != 0) {
                    iv_studentphoto.setImageResource(photoId);
                } else {
                    iv_studentphoto.setImageResource(R.drawable.unknown);
                }
                tv_machinecode.setText(machinecode);
                tv_rollno.setText(rollno);
                tv_name.setText(name);
                tv_classname.setText(classname);
                tv_balance.setText(balance);
            }
        } catch (Exception ignored) {
        }
        // Runs after the profile block whether or not it succeeded.
        loadtransactions();

    }

    /**
     * Opens a new connection and appends one TableRow per transaction to the trans table. Each row
     * holds invoice number, date, category, amount and a Details button wired to onClick.
     */
    private void loadtransactions() {
        try (Connection con = connectionClass.connectionclass()) {
            if (con == null) {
                Toast.makeText(getApplicationContext(), R.string.error_in_sql, Toast.LENGTH_LONG).show();
            } else {
                // Five sources are merged with union all: top-ups, bookshop, uniform, canteen and
                // activity invoices, each tagged with a fixed category string that onClick later
                // branches on. Dates are formatted with SQL Server style 105 for display, while
                // the raw InvoiceDate column is kept only to sort the whole union newest first.
                String query = "select Convert(varchar(10),tp.TopupId) as 'InvoiceNo', CONVERT(varchar(10),tp.TopupDate,105) as 'Date','TOPUP' as Category,tp.TotalAmount as 'Amount',tp.TopUpDate as InvoiceDate from  [172.16.4.201].[CASHLESS].[dbo].TopupHeader tp where MachineCode=?" +
                        " union all" +
                        " select Convert(varchar(10),bk.InvoiceNo), CONVERT(varchar(10),bk.InvoiceDate,105),'BOOKSHOP',bk.TotalAmount, bk.InvoiceDate from [172.16.4.201].[CASHLESS].[dbo].InvoiceHeader bk where bk.MachineCode=?" +
                        " union all" +
                        " select Convert(varchar(10),uf.InvoiceNo), CONVERT(varchar(10),uf.InvoiceDate,105),'UNIFORM',uf.TotalAmount ,uf.InvoiceDate from [172.16.4.201].[CASHLESS].[dbo].UNIFORMHeader uf where uf.MachineCode=?" +
                        " union all" +
                        " select Convert(varchar(10),cn.InvoiceNo), CONVERT(varchar(10),cn.InvoiceDate,105),'CANTEEN',cn.TotalAmount ,cn.InvoiceDate from [172.16.4.201].[CASHLESS].[dbo].CANTEENHeader cn " +
                        " where cn.MachineCode=?" +
                        " union all" +
                        " select Convert(varchar(20),act.InvoiceNo), CONVERT(varchar(10),act.InvoiceDate,105),'ACTIVITY',act.TotalAmount ,act.InvoiceDate from [172.16.4.201].[CASHLESS].[dbo].ActivityHeader act " +
                        " where act.Status=0 and act.Included=1 and act.TotalAmount>0 and act.MachineCode=? order by InvoiceDate desc";
                PreparedStatement stmt = con.prepareStatement(query);
                // One placeholder per union branch, five in all, each bound to the same machine
                // code.
                for (int i = 1; i <= 5; i++) {
                    stmt.setString(i, machinecode);
                }
                ResultSet rs = stmt.executeQuery();
                // Reset so ids restart at the same bases on each call.
                count = 0;
                while (rs.next()) {
                    String invno = rs.getString("InvoiceNo");
                    String invdate = rs.getString("Date");
                    String cat = rs.getString("Category");
                    String amount = rs.getString("Amount");
                    TableRow tr = new TableRow(this);
                    // Ids follow a fixed scheme per row: row count+10, invoice count+100, date
                    // count+200, category count+300, amount count+400, button count+500. For the
                    // third row (count 2) these are 12, 102, 202, 302, 402, 502. onClick relies on
                    // these offsets, so changing one base means changing the subtractions there.
                    tr.setId(count + 10);
                    // Only the Details button uses this fixed 120 by 80 size; the text cells take
                    // the row's default layout.
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(120, 80);
                    TextView invoiceno = new TextView(this);
                    invoiceno.setId(count + 100);
                    invoiceno.setText(invno);
                    invoiceno.setPadding(5, 5, 5, 5);
                    invoiceno.setTextSize(12);
                    invoiceno.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    tr.addView(invoiceno);
                    TextView date = new TextView(this);
                    date.setId(count + 200);
                    date.setText(invdate);
                    date.setPadding(5, 5, 5, 5);
                    date.setTextSize(12);
                    tr.addView(date);
                    TextView category = new TextView(this);
                    category.setId(count + 300);
                    category.setText(cat);
                    category.setPadding(5, 5, 5, 5);
                    category.setTextSize(12);
                    tr.addView(category);
                    TextView amt = new TextView(this);
                    amt.setId(count + 400);
                    amt.setText(amount);
                    amt.setPadding(5, 5, 5, 5);
                    amt.setTextSize(12);
                    tr.addView(amt);
                    Button details = new Button(this);
                    details.setId(count + 500);
                    details.setText("Details");
                    details.setTextSize(12);
                    details.setLayoutParams(lp);
                    details.setPadding(2, 2, 2, 2);
                    details.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                    // The activity itself handles every Details click, telling buttons apart only
                    // by id.
                    details.setOnClickListener(this);
                    tr.addView(details);
                    trans.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    count = count + 1;
                }
            }
        } catch (Exception e) {
            // Errors are only logged; rows added before the failure stay in the table.
            Log.d("Exceptions", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Handles a Details button click. Sibling cells are found by subtracting offsets from the
     * button id and searching within the button's own row. This keeps the search scoped even where
     * ids from different rows could coincide.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        View row = (View) v.getParent();
        // For button id 502: category 302, invoice 102, date 202, matching the bases set in
        // loadtransactions.
        TextView cat = (TextView) row.findViewById(id - 200);
        TextView invoice = (TextView) row.findViewById(id - 400);
        TextView date = (TextView) row.findViewById(id - 300);
        String category = cat.getText().toString();
        String invno = invoice.getText().toString();
        String invdate = date.getText().toString();

        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.epocket_custom_layout, null);
        // Width wraps content; height is a fixed 500 pixels.
        final PopupWindow popupWindow = new PopupWindow(customView, ActionBar.LayoutParams.WRAP_CONTENT, 500);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5.0f);
        }
        // The dim overlay goes on the window's root view so it covers the whole screen behind the
        // popup.
        final ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
        applyDim(root, 0.5f);
        final TableLayout items = (TableLayout) customView.findViewById(R.id.details_table);
        TextView dt = (TextView) customView.findViewById(R.id.txtdate);
        TextView catg = (TextView) customView.findViewById(R.id.txtcateg);
        dt.setText(invdate);
        catg.setText(category);
        // The popup is shown before its item rows are queried; rows appear in the already visible
        // table as they are added.
        popupWindow.showAtLocation(mLinearLayout, Gravity.CENTER, 0, 0);
        try (Connection con = connectionClass.connectionclass()) {
            if (con == null) {
                Toast.makeText(getApplicationContext(), R.string.error_in_sql, Toast.LENGTH_LONG).show();
            } else {
                // If the category matches none of the five branches, the empty query and empty
                // parameter list are used and any exception is logged below.
                String query = "";
                String[] params = new String[0];
                // Category strings must match the literals produced by the union query in
                // loadtransactions. TOPUP and ACTIVITY items are keyed by invoice number alone.
                // The other three categories also filter by machine code, which is why params
                // varies in length.
                if (category.equals("TOPUP")) {
                    query = "select CASE" +
                            " WHEN ItemId = 5 THEN 'TOP UP 5 AED'" +
                            " WHEN ItemId = 10 THEN 'TOP UP 10 AED'" +
                            " WHEN ItemId = 20 THEN 'TOP UP 20 AED'" +
                            " WHEN ItemId = 50 THEN 'TOP UP 50 AED'" +
                            " WHEN ItemId = 100 THEN 'TOP UP 100 AED'" +
                            " WHEN ItemId = 200 THEN 'TOP UP 200 AED'" +
                            " WHEN ItemId = 500 THEN 'TOP UP 500 AED'" +
                            " WHEN ItemId = 1000 THEN 'TOP UP 1000 AED'" +
                            " END AS 'Description'," +
                            "Quantity, Amount from [172.16.4.201].[CASHLESS].[dbo].TopupDetails where TopupId=? ORDER BY RowNumber";
                    params = new String[]{invno};
                } else if (category.equals("BOOKSHOP")) {
                    query = "select ItemName as Description,Qty as Quantity,Amount from  [172.16.4.201].[CASHLESS].[dbo].BookShopItems where InvoiceNo=? and MachineCode=? ORDER BY RowNumber";
                    params = new String[]{invno, machinecode};
                } else if (category.equals("UNIFORM")) {
                    query = "select ItemName as Description,Qty as Quantity,Amount from [172.16.4.201].[CASHLESS].[dbo].UNIFORMItems where InvoiceNo=? and  MachineCode=? ORDER BY RowNumber";
                    params = new String[]{invno, machinecode};
                } else if (category.equals("CANTEEN")) {
                    query = "select ItemName as Description,Qty as Quantity,Amount from [172.16.4.201].[CASHLESS].[dbo].CANTEENItems " +
                            " where InvoiceNo=? and MachineCode=? ORDER BY RowNumber";
                    params = new String[]{invno, machinecode};
                } else if (category.equals("ACTIVITY")) {
                    query = "select ItemName as Description,Qty as Quantity,Amount from [172.16.4.201].[CASHLESS].[dbo].ActivityItems " +
                            " where InvoiceNo = ?" + "  ORDER BY RowNumber";
                    params = new String[]{invno};
                }
                PreparedStatement stmt = con.prepareStatement(query);
                // JDBC parameters are 1-based, hence i + 1.
                for (int i = 0; i < params.length; i++) {
                    stmt.setString(i + 1, params[i]);
                }
                ResultSet rs = stmt.executeQuery();
                rows = 0;
                while (rs.next()) {
                    String desc = rs.getString("Description");
                    String qty = rs.getString("Quantity");
                    String amt = rs.getString("Amount");
                    TableRow tr = new TableRow(this);
                    // Item rows use their own id bases (row 20, description 1000, quantity 2000,
                    // amount 3000), distinct from the transaction table's.
                    tr.setId(rows + 20);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(120, 80);
                    TextView descr = new TextView(this);
                    descr.setId(rows + 1000);
                    descr.setText(desc);
                    descr.setPadding(5, 5, 5, 5);
                    descr.setTextSize(12);
                    descr.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    tr.addView(descr);
                    TextView quantity = new TextView(this);
                    quantity.setId(rows + 2000);
                    quantity.setText(qty);
                    quantity.setPadding(5, 5, 5, 5);
                    quantity.setTextSize(12);
                    tr.addView(quantity);
                    TextView amount = new TextView(this);
                    amount.setId(rows + 3000);
                    amount.setText(amt);
                    amount.setPadding(5, 5, 5, 5);
                    amount.setTextSize(12);
                    tr.addView(amount);
                    items.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        } catch (Exception e) {
            Log.d("Exceptions", String.valueOf(e.getMessage()));
        }
        // Closing dismisses the popup and removes the dim from the same root view it was applied
        // to.
        final ImageButton closeButton = (ImageButton) customView.findViewById(R.id.ib_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                clearDim(root);
            }
        });
    }

    /**
     * Dims a view group by adding a black drawable to its overlay, sized to the group's current
     * width and height.
     */
    public static void applyDim(@NonNull ViewGroup parent, float dimAmount) {
        Drawable dim = new ColorDrawable(Color.BLACK);
        dim.setBounds(0, 0, parent.getWidth(), parent.getHeight());
        // Alpha is 300 times dimAmount, so the 0.5 used in onClick gives 150 out of 255.
        dim.setAlpha((int) (300 * dimAmount));

        ViewGroupOverlay overlay = parent.getOverlay();
        overlay.add(dim);
    }

    /**
     * Clears the entire overlay, removing every drawable on it, not only the dim added by
     * applyDim.
     */
    public static void clearDim(@NonNull ViewGroup parent) {
        ViewGroupOverlay overlay = parent.getOverlay();
        overlay.clear();
    }
}
