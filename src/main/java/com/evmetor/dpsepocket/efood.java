/*
 * Lets a signed-in student order canteen items against a stored balance and records the order in a
 * SQL database. onCreate loads the session details, the balance, a minimum-balance floor and the
 * item list, and builds one table row with a checkbox per item. Checking a box copies the item
 * into a second order table with + and - buttons, and the running totals live in the fields
 * totalamount and netamount (balance minus totalamount). Place Order asks for confirmation, then
 * runs order_process on a background thread, which checks spending limits, writes header, item and
 * receipt rows in one transaction, sends an SMS through a SOAP service and shows the outcome in a
 * dialog. View ids are built from each item's index plus fixed offsets, and the handlers find
 * their views again by subtracting those offsets, so the offsets must stay in step.
 */
package com.evmetor.dpsepocket;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Item checkboxes report to onCheckedChanged and the + and - buttons of order lines report to
 * onClick, both implemented here.
 */
public class efood extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener,View.OnClickListener{

    /**
     * Namespace, operation and action for the SubmitMessage SOAP call made at the end of
     * order_process; SOAP_ADDRESS is the endpoint the envelope is posted to.
     */
    private static final String SOAP_ACTION = "http://tempuri.org/SubmitMessage";
    private static final String OPERATION_NAME = "SubmitMessage";
    private static final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
    private static final String SOAP_ADDRESS = "http://synapse.vectramind.com/API/SYNAPSEWS.ASMX";

    CashlessConnection connectionClass;
    /**
     * Filled from the session in onCreate; machinecode is pasted into SQL text as it stands, and
     * urgentno is both the SMS destination and the receipt's UrgentNo.
     */
    String rollno,studentname,machinecode,urgentno,smsmsg = "";
    /**
     * order_rows counts the lines in the order table and must match them, because order_process
     * reads exactly that many rows by position.
     */
    int id=10,order_rows=0;
    TextView opbal,total,netamt;
    TableLayout tl,order;
    UserSessionManager session;
    /**
     * balance comes from the database; totalamount is the pre-VAT sum of the order lines;
     * netamount is kept equal to balance - totalamount after every change; minimumbalance is the
     * floor the balance checks keep clear of.
     */
    float balance=0,totalamount=0,netamount=0,minimumbalance=0;
    /**
     * Starting quantity written into each new order line.
     */
    int qty=1;
    AlertDialog.Builder adb_confirm,adb_processing,adb_result;
    AlertDialog at_confirm,at_process,at_result;
    ProgressDialog pDialog;
    Button placeorder;
    /**
     * smsReferenceNo holds the SOAP response text; if the call fails it keeps its previous value,
     * initially the empty string.
     */
    String receiptno = "", smsReferenceNo = "";
    int ret,ret1,count;
    /**
     * invoiceno is set from the header insert in order_process; zero means no invoice number came
     * back.
     */
    int day,invoiceno = 0;
    /**
     * todaydate (yyyyMMdd, set in onCreate) and todaytiime (HHmmss, set in order_process) are
     * written to the header's PunchDate and PunchTime.
     */
    String todaydate,todaytiime;
    /**
     * Preferences file that stores whether the intro message should be skipped.
     */
    public static final String PREFS_NAME_efood = "MyPrefsFile1";
    CheckBox dontShowAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_efood);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.Canteen);
        connectionClass = new CashlessConnection();
        session = new UserSessionManager(getApplicationContext());
        // Keys rollno, name, machine and phone are read from the session map; a missing key leaves
        // the field null.
        HashMap<String , String> user = session.getUserDetails();
        rollno = user.get("rollno");
        studentname = user.get("name");
        machinecode=user.get("machine");
        urgentno= user.get("phone");
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        Date dt = new Date();
        todaydate = df.format(dt);
        opbal = (TextView) findViewById(R.id.tvOpbal);
        total = (TextView) findViewById(R.id.tvTotal);
        netamt = (TextView) findViewById(R.id.tvNetAmt);
        tl = (TableLayout)findViewById(R.id.main_table);
        order=(TableLayout) findViewById(R.id.order_table);
        Calendar c = Calendar.getInstance();
        day = c.get(Calendar.DAY_OF_WEEK);
        // Shows the intro dialog unless the user chose to skip it earlier.
        viewCheckBox();
        placeorder=(Button)findViewById(R.id.placeorderbtn);
                placeorder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        placeorder();
                    }
                });
                // try-with-resources closes the connection; any exception is only logged, so the
                // screen keeps whatever rows were already added.
                try (Connection con = connectionClass.connectionclass())
                {
                    if(con == null)
                    {
                        Toast.makeText(getApplicationContext() , R.string.error_in_sql , Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        //query for balance
                        String q = "select [BalanceAmt] as total FROM [172.16.4.201].[CASHLESS].[dbo].[View_Balance] where Rollno=?";
                        PreparedStatement st = con.prepareStatement(q);
                        st.setString(1, rollno);
                        ResultSet reBALANCE = st.executeQuery();

                        // The minimum-balance and item queries sit inside this loop, so if no
                        // balance row exists for the roll number, no items are listed and all
                        // amounts show 0.
                        while(reBALANCE.next()){
                      balance=Float.parseFloat(reBALANCE.getString("total"));
                            netamount=balance;
                            //query for minimum balance
                            String que="  select isnull([Limit],0) as LIMIT FROM [172.16.4.201].[CASHLESS].[dbo].[tblMinimumLimit]";
                            Statement stm = con.createStatement();
                            ResultSet reLIMIT = stm.executeQuery(que);
                            // isnull turns a null limit into 0; if several rows come back, the
                            // last one wins.
                            while(reLIMIT.next()){
                                minimumbalance=Float.parseFloat(reLIMIT.getString("LIMIT"));
                            }
                            // Items come back sorted by price, lowest first, and count numbers
                            // them from 0 in that order.
                            String query = "select SubCatCode,SubCatName,TotalAmount from [172.16.4.201].[CASHLESS].[dbo].SubCategory where CategoryId='CNTN' and Flag='S' Order By TotalAmount";
                            Statement stmt=con.createStatement();
                            ResultSet rs = stmt.executeQuery(query);
                            count=0;
                            while(rs.next())
                            {
                                String item_code = rs.getString("SubCatCode");
                                String name = rs.getString("SubCatName");
                                String price = rs.getString("TotalAmount");
                                TableRow tr=new TableRow(this);
                                // Odd rows get a grey background so the list alternates shading.
                                if(count%2 !=0)
                                    tr.setBackgroundColor(getResources().getColor(R.color.light_gray));
                                // Ids follow the item index: for the third item, count 2, the row
                                // is 12, the checkbox 2, the name 102, the price 202 and the
                                // hidden code 302.
                                tr.setId(count+10);
                                tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT));
                                CheckBox code = new CheckBox(this);
                                code.setId(count);
                                code.setPadding(5,5,5,5);
                                code.setTextSize(12);
                                // When the balance is already at or below the minimum, every
                                // checkbox is made unclickable and a toast is raised once per item
                                // row.
                                if(netamount<=minimumbalance) {
                                    Toast.makeText(getApplicationContext(), "Sorry you do not have enough balance. Please Top Up", Toast.LENGTH_SHORT).show();
                                    code.setClickable(false);
                                }
                               code.setOnCheckedChangeListener(this);
                                //adding view to row
                                tr.addView(code);
                                //Adding item code
                                TextView labelitemCode = new TextView(this);
                                labelitemCode.setId(count+300);
                                labelitemCode.setText(item_code);
                                labelitemCode.setPadding(5, 5, 5, 5);
                                labelitemCode.setTextSize(12);
                                // The code label is hidden and exists only so onCheckedChanged can
                                // read the item code by id.
                                labelitemCode.setVisibility(View.GONE);
                                labelitemCode.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                //adding view to row

                                tr.addView(labelitemCode);
                                //adding item name in row
                                TextView labelName= new TextView(this);
                                labelName.setId(count+100);
                                labelName.setText(name);
                                labelName.setPadding(5, 5, 5, 5);
                                labelName.setTextSize(12);
                                labelName.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                tr.addView(labelName);

                                TextView labelPrice= new TextView(this);
                                labelPrice.setId(count+200);
                                labelPrice.setText(price);
                                labelPrice.setPadding(5, 5, 5, 5);
                                labelPrice.setTextSize(12);
                                labelPrice.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                tr.addView(labelPrice);
                                //inserting row into main table
                                tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

                                count++;
                            }
                        }
                        // Displaying amount details
                        opbal.setText("AED "+balance+"");
                        total.setText("AED "+totalamount+"");
                        netamt.setText("AED "+netamount+"");
                    }
                }
                catch(Exception e1)
                {
                    Log.d("Exceptions",String.valueOf(e1.getMessage()));
                }

    }
    private void placeorder()
    {
        // With no order lines, only a toast is shown and no dialog opens.
        if(order_rows==0)
        {
            Toast.makeText(getApplicationContext(),"Please select the item(s).",Toast.LENGTH_SHORT).show();
        }
        else
        {
            adb_confirm = new AlertDialog.Builder(this);
            LayoutInflater adbInflater = LayoutInflater.from(this);
            View eulaLayout = adbInflater.inflate(R.layout.confirmorder, null);
            adb_confirm.setView(eulaLayout);
            adb_confirm.setIcon(R.drawable.cashless_logo);
            adb_confirm.setTitle("Confirm Order");
            adb_confirm.setMessage("Are you sure you want to place the order?");
            adb_confirm.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This progress dialog is dismissed only from the OK button of the result
                    // dialog.
                    pDialog = new ProgressDialog(efood.this);
                    pDialog.setMessage("Loading..");
                    pDialog.setCancelable(true);
                    pDialog.show();
                    // Database and network work run off the main thread; order_process posts its
                    // own result back through runOnUiThread.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            order_process();
                            return null;
                        }
                    }.execute();
                }
            });
            adb_confirm.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            at_confirm = adb_confirm.create();
            at_confirm.show();
        }
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked)
        {
            // The checkbox id is the item index, so adding 300, 100 and 200 finds its hidden code,
            // name and price labels.
            int i=buttonView.getId();
            TextView itemcode=(TextView)findViewById(i+300);
            TextView name=(TextView)findViewById(i+100);
            TextView price=(TextView)findViewById(i+200);
            String code=itemcode.getText().toString();
            String itemname=name.getText().toString();
            float unitprice=Float.parseFloat(price.getText().toString());
            /*TaxPrice = 105% *unitprice*/
            double TaxPrice = unitprice + unitprice *0.05;
                // The headroom is net amount minus VAT on the current order minus the minimum
                // balance: with balance 50, order 10 and minimum 5 it is 40 - 0.5 - 5 = 34.5, so a
                // 20 item (21 with VAT) is accepted and a 40 item (42) is refused.
                if(TaxPrice>(netamount-totalamount*0.05-minimumbalance)){
                    Toast.makeText(getApplicationContext(),"Sorry you do not have enough balance. Please Top Up",Toast.LENGTH_SHORT).show();
                    buttonView.setChecked(false);
                }
                else {
                    order.setVisibility(View.VISIBLE);
                    TableRow tr = new TableRow(getApplicationContext());
                    tr.setId(i + 20);// identifies the row for removal
                    tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                    // Fixed 70 by 70 size shared by the + and - buttons of this line.
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(70, 70);//Defining Layout of + and - Buttons
                    //Adding Item Code to row
                    TextView itemCode = new TextView(getApplicationContext());
                    // For item index 2 the line uses code 7002, name 1002, quantity 2002, price
                    // 3002, amount 4002, + 5002, - 6002 and row 22; onClick and the uncheck branch
                    // depend on these offsets.
                    itemCode.setId(i + 7000);
                    itemCode.setTag(i);
                    itemCode.setPadding(2, 2, 8, 2);
                    itemCode.setTextColor(Color.DKGRAY);
                    itemCode.setTextSize(12);
                    itemCode.setText(code);
                    itemCode.setInputType(InputType.TYPE_NULL);
                    tr.addView(itemCode);
                    //adding item name to row
                    TextView label_name = new TextView(getApplicationContext());
                    label_name.setId(i + 1000);
                    label_name.setTag(i);
                    label_name.setPadding(2, 2, 8, 2);
                    label_name.setTextColor(Color.DKGRAY);
                    label_name.setTextSize(12);
                    label_name.setText(itemname);
                    label_name.setInputType(InputType.TYPE_NULL);
                    tr.addView(label_name);
                    //Creating text view for Qty textfield in row
                    TextView label_qty = new EditText(getApplicationContext());
                    label_qty.setId(i + 2000);
                    label_qty.setPadding(2, 2, 2, 2);
                    label_qty.setTextColor(Color.DKGRAY);
                    label_qty.setTextSize(12);
                    label_qty.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    label_qty.setText(qty + "");
                    label_qty.setInputType(InputType.TYPE_NULL);
                    label_qty.setTextIsSelectable(false);
                    tr.addView(label_qty);
                    //Creating text view for price textfield in row
                    TextView label_price = new TextView(getApplicationContext());
                    label_price.setId(i + 3000);
                    label_price.setText(unitprice + "");
                    label_price.setPadding(2, 2, 2, 2);
                    label_price.setTextColor(Color.DKGRAY);
                    label_price.setTextSize(12);
                    label_price.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    label_price.setInputType(InputType.TYPE_NULL);
                    tr.addView(label_price);
                    //adding price value to totalamount
                    totalamount += unitprice;
                    netamount = balance - totalamount;
                    //Creating textfield for Amount in order
                    TextView label_amount = new TextView(getApplicationContext());
                    label_amount.setId(i + 4000);
                    label_amount.setTextColor(Color.DKGRAY);
                    label_amount.setTextSize(12);
                    label_amount.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    label_amount.setText(unitprice + "");
                    label_amount.setInputType(InputType.TYPE_NULL);
                    tr.addView(label_amount);
                    //Adding + button
                    Button add = new Button(this);
                    add.setId(i + 5000);
                    add.setText("+");
                    add.setTag("add");
                    add.setLayoutParams(lp);
                    add.setPadding(1, 2, 1, 2);
                    add.setTextSize(14);
                    add.setOnClickListener(this);
                    tr.addView(add);
                    //Adding - button
                    Button sub = new Button(this);
                    sub.setId(i + 6000);
                    sub.setText("-");
                    sub.setTag("sub");
                    sub.setLayoutParams(lp);
                    sub.setPadding(1, 2, 1, 2);
                    sub.setTextSize(14);
                    sub.setOnClickListener(this);
                    tr.addView(sub);
                    // The line is added at the end of the order table, and order_rows grows with
                    // it so order_process reads it.
                    order.addView(tr, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                    order_rows++;
                    calculatetotal();
                }
        }
        if(!isChecked)
        {
            // The amount label holds quantity times unit price, so the whole line leaves the
            // total: quantity 3 at 4 removes 12.
            int i=buttonView.getId();
            TextView v=(TextView)findViewById(i+4000);
            totalamount-=Float.parseFloat(v.getText().toString());
            netamount=balance-totalamount;
            // Removing the row closes the gap, so the remaining lines stay contiguous for
            // order_process's positional reads.
            order.removeView(order.findViewById(i+20));
            calculatetotal();
            order_rows--;
            // The order table is hidden again once its last line is removed.
            if(order_rows==0)
                order.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Only redraws the labels; callers update totalamount and netamount first.
     */
    private void calculatetotal() {
        total.setText("AED "+totalamount);
        netamt.setText("AED "+netamount);

    }

    @Override
    public void onClick(View v) {
        // The tags set in onCheckedChanged tell the + and - buttons apart.
        if(v.getTag()=="add")
        {
            // A + button id is index+5000, so subtracting 3000, 2000 and 1000 gives the quantity,
            // price and amount ids: 5002 leads to 2002, 3002 and 4002.
            int i=v.getId();
            TextView qty=(TextView) findViewById(i-3000);
            TextView price=(TextView)findViewById(i-2000);
            TextView amount=(TextView)findViewById(i-1000);
            int quantity=Integer.parseInt(qty.getText().toString());
            float uprice=Float.parseFloat(price.getText().toString());
            double TaxPrice = uprice + uprice *0.05;
            // The same headroom check as when an item is first checked, applied to one more unit.
            if(TaxPrice>(netamount-totalamount*0.05-minimumbalance)){
                Toast.makeText(getApplicationContext(),"Sorry you do not have enough balance. Please Top Up",Toast.LENGTH_SHORT).show();
                return;
            }
            quantity=quantity+1;
            // The line amount is recomputed from quantity and unit price, while the totals move by
            // exactly one unit price.
            float amt = quantity*uprice;
            totalamount+=uprice;
            netamount=balance-totalamount;
            qty.setText(quantity+"");
            amount.setText(amt+"");
            calculatetotal();
        }
        if(v.getTag()=="sub")
        {
            // A - button id is index+6000, so subtracting 4000, 3000 and 2000 reaches the same
            // quantity, price and amount labels: 6002 leads to 2002, 3002 and 4002.
            int i=v.getId();
            TextView qty=(TextView) findViewById(i-4000);
            TextView price=(TextView)findViewById(i-3000);
            TextView amount=(TextView)findViewById(i-2000);
            int quantity=Integer.parseInt(qty.getText().toString());
            float uprice=Float.parseFloat(price.getText().toString());
            // Quantity never drops below 1 here; a line is removed only by unchecking its item.
            if(quantity==1)
            {
                Toast.makeText(getApplicationContext(),"Please remove the item from the list.",Toast.LENGTH_SHORT).show();
            }
            else
            {
                quantity=quantity-1;
                float amt = quantity*uprice;
                qty.setText(quantity+"");
                amount.setText(amt+"");
                totalamount-=uprice;
                netamount=balance-totalamount;
                calculatetotal();
            }
        }
    }
    /**
     * Builds the intro dialog with a skip checkbox; both buttons save the checkbox state under
     * skipMessage, and the dialog appears only while that value is not "checked".
     */
    public void viewCheckBox(){
        AlertDialog.Builder adb=new AlertDialog.Builder(this);
        LayoutInflater adbInflater = LayoutInflater.from(this);
        View eulaLayout = adbInflater.inflate(R.layout.checkbox, null);
        dontShowAgain = (CheckBox) eulaLayout.findViewById(R.id.skip);
        adb.setView(eulaLayout);
        adb.setIcon(R.drawable.cashless_logo);
        adb.setTitle("Message");
        adb.setMessage("Select the items to order and click on 'Place Order'. Orders must be placed before 6pm for next morning. All prices are excluding VAT.");
        adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Either button stores the choice, so ticking skip and pressing Cancel also
                // suppresses the dialog later.
                String checkBoxResult = "NOT checked";
                if (dontShowAgain.isChecked())
                    checkBoxResult = "checked";
                SharedPreferences settings = getSharedPreferences(PREFS_NAME_efood, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Write the text preferences
                editor.putString("skipMessage", checkBoxResult);
                // Commit the edits!
                editor.commit();
            }
        });
        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String checkBoxResult = "NOT checked";
                if (dontShowAgain.isChecked())
                    checkBoxResult = "checked";
                SharedPreferences settings = getSharedPreferences(PREFS_NAME_efood, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Write the text preferences
                editor.putString("skipMessage", checkBoxResult);
                // Commit the edits!
                editor.commit();
            }
        });

        // The default "NOT checked" makes the dialog appear on first use.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME_efood, MODE_PRIVATE);
        String skipMessageText = settings.getString("skipMessage", "NOT checked");
        if (!skipMessageText.equals("checked")) {
            adb.show();
        }

    }
    // runs in the background: what it shows goes back to the main thread
    public void order_process(){
        // returnStr becomes the result dialog's message; it stays empty if the final update
        // matches no row.
        String returnStr = "";

        StringBuilder str=new StringBuilder("");
        SimpleDateFormat df = new SimpleDateFormat("HHmmss");
        Date dt = new Date();
        todaytiime=df.format(dt);
        Calendar ct = Calendar.getInstance();
        ct.setTime(dt);
        // todaytiime as a number compares clock times: 183015 is after 18:00:00, so delivery is
        // two days ahead, while 175959 or exactly 180000 gives the next day.
        if(Integer.parseInt(todaytiime)>180000) {//180000 is 6 PM
            ct.add(Calendar.DATE, 2);
        }
        else {
            ct.add(Calendar.DATE, 1);
        }
        Date tmrdt=ct.getTime();
        SimpleDateFormat newfrm = new SimpleDateFormat("dd-MM-yyyy");
        String tommorowDate= newfrm.format(tmrdt);
        // All limits start at 0, so if the limit view has no row for the machine, no limit is
        // applied.
        float dailylimit=0, dailyamt=0,monthlimit=0,monthlyamt=0,yearlimit=0,yearlyamt=0;
        boolean canProcess = true;
        String orderno = "0";
        String report = "";
        try (Connection con = connectionClass.connectionclass())
        {
            if(con == null)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext() , R.string.error_in_sql , Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else
            {
                // Reads the limits and the amounts already spent for this machine code; with
                // several rows the last one wins.
                String chklimit = "select * from [172.16.4.201].[cashless].[dbo].VW_CanteenLimit where MachineCode="+machinecode;
                Statement statement = con.createStatement();
                ResultSet limitresult = statement.executeQuery(chklimit);
                while(limitresult.next())
                {
                    dailylimit = limitresult.getFloat("DailyLimit");
                    dailyamt = limitresult.getFloat("DailyAmt");
                    monthlimit = limitresult.getFloat("MonthlyLimit");
                    monthlyamt = limitresult.getFloat("MonthAmt");
                    yearlimit = limitresult.getFloat("YearlyLimit");
                    yearlyamt = limitresult.getFloat("YearlyAmt");
                }
                //Check for limits

                if(yearlimit > 0)
                {
                    // Reaching a limit exactly also blocks: daily limit 30, spent 25, order 5
                    // gives 30 >= 30. Each failing check overwrites the message, so the daily
                    // message wins when several fail; a limit of 0 is skipped.
                    if(totalamount + yearlyamt >= yearlimit)
                    {
                        returnStr = "You have reached your Yearly Limit.";
                        canProcess = false;
                    }
                }
                if(monthlimit > 0)
                {
                    if(totalamount + monthlyamt >= monthlimit)
                    {
                        returnStr = "You have reached your Monthly Limit.";
                        canProcess = false;
                    }
                }
                if(dailylimit > 0)
                {
                    if(totalamount + dailyamt >= dailylimit)
                    {
                        returnStr = "You have reached your Daily Limit.";
                        canProcess = false;
                    }
                }
                if(canProcess)
                {
                    // one transaction: closing the connection without the commit below rolls the order back
                    con.setAutoCommit(false);
                    //Process the order.
                    String q = "INSERT INTO [172.16.4.201].[cashless].[dbo].[CANTEENHeader]([CompanyID],[InvoiceDate],[MachineCode] ,[CategoryID],[TotalQuantity],[TotalVATExclude],[TotalVATAmount],[TotalAmount] ,[CreatedBy] ,[CreatedDate] ,[HoldDate],[HoldTime],[PunchDate],[PunchTime] ,[OnlineOrder],[DeliveryStatus])VALUES('NDPS',GETDATE(),"+machinecode+",'CNTN',"+order_rows+","+totalamount+",("+totalamount+" * 0.05), ( "+totalamount+" + ("+totalamount+" * 0.05)) ,7,cast(GETDATE() as smalldatetime),'',''," + todaydate+","+todaytiime+",1,0);select MAX(InvoiceNo)as Invoiceno from [172.16.4.201].[cashless].[dbo].[CANTEENHeader] where MachineCode ="+machinecode;
                    Statement st = con.createStatement();
                    ResultSet result = st.executeQuery(q);
                    while(result.next())
                    {
                        invoiceno = result.getInt("Invoiceno");
                    }
                    // An invoice number of 0 means the header step gave nothing back, and the
                    // order is reported as failed.
                    if(invoiceno>0)
                    {
                        // Rows are read from child 1 up to order_rows, so child 0 is skipped;
                        // inside a row, children 0 to 4 are code, name, quantity, price and
                        // amount, in the order onCheckedChanged added them.
                        for(int i=1;i<=order_rows;i++)
                        {
                            TableRow tr=(TableRow)order.getChildAt(i);
                            TextView code = (TextView)tr.getChildAt(0);
                            TextView itemname=(TextView)tr.getChildAt(1);
                            TextView qty=(TextView)tr.getChildAt(2);
                            TextView up=(TextView)tr.getChildAt(3);
                            TextView amt=(TextView)tr.getChildAt(4);
                            String itemcode=code.getText().toString();
                            String itemnm=itemname.getText().toString();
                            int quantity=Integer.parseInt(qty.getText().toString());
                            float unitp=Float.parseFloat(up.getText().toString());
                            float amount=Float.parseFloat(amt.getText().toString());
                            str.append(itemcode+" "+itemnm+" "+quantity+" "+unitp+" "+amount);
                            // RowNumber counts from 1, VATPer is 5, and the VAT fields use the
                            // unit price: unit 4, quantity 3 writes AmtExcludeVAT 12, VATAmount
                            // 0.2 and Amount 4.2. Code and name are bound as parameters.
                            String q1 = "INSERT INTO [172.16.4.201].[cashless].[dbo].[CANTEENItems]([InvoiceNo] ,[MachineCode],[RowNumber],[ItemCode],[ItemName],[Qty],[UnitPrice],[AmtExcludeVAT], [VATPer],[VATAmount] ,[Amount])VALUES("+invoiceno+","+machinecode+","+i+",?,?," +quantity+","+unitp+","+amount+", 5 , "+(unitp*0.05)+","+(unitp+(unitp*0.05))+")";
                            PreparedStatement st1 = con.prepareStatement(q1);
                            st1.setString(1, itemcode);
                            st1.setString(2, itemnm);
                            ret = st1.executeUpdate();
                        }
                        // ret holds only the count from the last item insert.
                        if(ret > 0)
                        {
                            // ReceiptNo is not supplied in this insert; the next query reads the
                            // highest ReceiptNo for the machine as the order number.
                            String q2 = "INSERT INTO [172.16.4.201].[cashless].[dbo].[CANTEENReceiptNum]([MachineCode],[InvoiceNo],[UrgentNo])VALUES(?,"+invoiceno+", ?)";
                            PreparedStatement st2 = con.prepareStatement(q2);
                            st2.setString(1, machinecode);
                            st2.setString(2, urgentno);
                            ret1 = st2.executeUpdate();
                            if(ret1 > 0 )
                            {
                                String q3 = "SELECT MAX(ReceiptNo) as ReceiptNo FROM [172.16.4.201].[cashless].[dbo].[CANTEENReceiptNum] where MachineCode = "+machinecode+" ";
                                Statement st3 = con.createStatement();
                                ResultSet result3 = st3.executeQuery(q3);
                                while(result3.next())
                                {
                                    orderno = result3.getString("ReceiptNo");
                                    // The report name is the receipt number prefixed with CNTN,
                                    // e.g. receipt 57 gives CNTN57.
                                    report = "CNTN"+orderno;
                                }
//SMS
                                String msgAmount = String.format("%.2f", totalamount + (totalamount * 0.05));
                                String msgBalance = String.format("%.2f", netamount - (totalamount * 0.05));
                                smsmsg = "Hi " + studentname + ", e-Pocket Purchase of DHS " + msgAmount + " @ Canteen e-Order and your e-Pocket Balance is DHS " + msgBalance;
                                SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
                                request.addProperty("UserName", "YOUR_SMS_USERNAME");
                                request.addProperty("Password", "YOUR_SMS_PASSWORD");
                                request.addProperty("Message", smsmsg);
                                request.addProperty("oMesgType", "0");
                                request.addProperty("SenderID", "YOUR_SMS_SENDER_ID");
                                request.addProperty("MsgDestinations", urgentno);
                                request.addProperty("DLREnable", "1");
                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(request);
                                HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS);
                                // A failed SMS call is swallowed and the order still goes ahead,
                                // storing whatever smsReferenceNo holds.
                                try{
                                    httpTransport.call(SOAP_ACTION, envelope);
                                    smsReferenceNo = envelope.getResponse().toString();
                                } catch (Exception e) {
                                    e.toString();

                                }
// Update the reference No and report Name
                                String q4 = "UPDATE [172.16.4.201].[cashless].[dbo].[CANTEENReceiptNum] SET [SMSReferenceNo]= ? ,[SMSMessage] = ?,Report=? WHERE ReceiptNo="+orderno+" AND [MachineCode]="+machinecode+" ";
                                PreparedStatement st4 = con.prepareStatement(q4);
                                st4.setString(1, smsReferenceNo);
                                st4.setString(2, smsmsg);
                                st4.setString(3, report);
                                if(st4.executeUpdate() > 0)
                                {
                                   returnStr = "Order Placed Successfully. Your order will be delivered on : "+tommorowDate;
                                   con.commit();

                                }
                            }
                            else
                            {
                                returnStr = "Error while placing order";
                            }
                        }
                        else
                        {
                            returnStr = "Error while placing order";
                        }
                    }
                    else
                    {
                        returnStr = "Error while placing order";
                    }
                }

            }

        }
        catch(Exception e1)
        {
            // Any exception ends without the commit, so the connection is closed with the order
            // uncommitted and an error message is shown.
            returnStr = "Error while placing order";
        }
        final String result = returnStr;
        // Dialogs must be built on the main thread, so the result is handed over through a final
        // local.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adb_result = new AlertDialog.Builder(efood.this);
                LayoutInflater adbInflater1 = LayoutInflater.from(efood.this);
                View eulaLayout1 = adbInflater1.inflate(R.layout.confirmorder, null);
                adb_result.setView(eulaLayout1);
                adb_result.setIcon(R.drawable.cashless_logo);
                adb_result.setTitle("Status");
                adb_result.setMessage(result);
                adb_result.setCancelable(false);
                adb_result.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK closes the result, progress and confirm dialogs, then returns to Home
                        // with CLEAR_TOP, removing activities above it.
                        at_result.dismiss();
                        pDialog.dismiss();
                        at_confirm.dismiss();
                        Intent i = new Intent(efood.this, Home.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                });
                at_result = adb_result.create();
                at_result.show();
            }
        });
    }
    /**
     * Another way to run order_process with its own progress dialog; doInBackground returns the
     * exception message or an empty string, and onPostExecute toasts it and opens Home.
     */
    public class placeorder_Async extends AsyncTask<String,String,String>
    {
        /**
         * This dialog is separate from the activity's pDialog field of the same name.
         */
        ProgressDialog pDialog = new ProgressDialog(efood.this);
        public placeorder_Async()
        {
            pDialog.setMessage("Loading..");
            pDialog.setCancelable(true);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.show();
        }
        @Override
        protected void onPostExecute(String s) {
            pDialog.dismiss();
            Toast.makeText(getApplicationContext(),s,Toast.LENGTH_SHORT).show();
            Intent i = new Intent(efood.this, Home.class);
            startActivity(i);
        }
        @Override
        protected String doInBackground(String... params) {
            String r = "";
            try{
                order_process();
            }
            catch(Exception e)
            {
                Log.d("Exception",String.valueOf(e.getMessage()));
                r = String.valueOf(e.getMessage());
            }
            return r;
        }
    }
}
