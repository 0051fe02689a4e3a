/*
 * Lets a logged-in student book one date slot for their class and then returns to the home screen.
 * onCreate first checks BookedSlots for the session's roll number and, if a booking exists, only
 * shows its date. Otherwise it looks up the class id by machine code and builds one table row per
 * open date, each with a BOOK button. onClick turns the button id back into that row's dates,
 * books the slot in a single conditional SQL batch and, on success, runs a mail procedure and
 * sends an SMS through a SOAP service. The classid set in onCreate is reused by onClick to find
 * the slot.
 */
package com.evmetor.dpsepocket;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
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
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class bookslots extends AppCompatActivity implements View.OnClickListener
{
    private static final String OPERATION_NAME = "SubmitMessage";
    private static final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
    private static final String SOAP_ACTION = "http://tempuri.org/SubmitMessage";
    private static final String SOAP_ADDRESS = "http://synapse.vectramind.com/API/SYNAPSEWS.ASMX";
    /**
     * Each database step opens a fresh connection from this object inside try-with-resources, and
     * a null connection is reported with a toast.
     */
    CashlessConnection connectionClass;
    UserSessionManager session;
    TextView lbMessage;
    /**
     * Filled from the session in onCreate: rollno keys every booking query, machinecode finds the
     * class, and urgentno is the SMS destination.
     */
    String studentname,machinecode,rollno,urgentno,todaydate,todaytiime,accyr;
    ProgressDialog pDialog;
    /**
     * Number of slot rows built so far, also used as the base of each row's view ids.
     */
    int count=0;
    /**
     * Id of the clicked BOOK button, which equals that row's count+400.
     */
    int selectedId=0;
    /**
     * Set in onCreate from the class lookup and reused by onClick; it stays 0 when no student row
     * matches the machine code, so the slot queries then filter on ClassId 0.
     */
    int classid=0;
    TableLayout tl;
    Button bookslot;
    AlertDialog at_process,at_result,at_confirm;
    AlertDialog.Builder adb_processing,adb_result,adb_confirm;
    TableLayout order;
    /**
     * fromservice receives either the SOAP response text or the exception text, and smsReferenceNo
     * is copied from it only when the call succeeds.
     */
    String smsmsg="",smsReferenceNo="",fromservice="";
    ScrollView sc1;
    public static final String PREFS_NAME_efood = "MyPrefsFile1";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookslots);

        ActionBar bar = getSupportActionBar();
        // The action bar is used without a null check, so the activity's theme must provide one.
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle("Book Slot");

        connectionClass=new CashlessConnection();
        sc1=(ScrollView)findViewById(R.id.scrollView1);
        lbMessage=(TextView)findViewById(R.id.lbMessage);
        session=new UserSessionManager(getApplicationContext());
        // HashMap.get returns null for any key the session did not store, so these fields can be
        // null.
        HashMap<String, String> user = session.getUserDetails();
        studentname = user.get("name");
        machinecode = user.get("machine");
        rollno = user.get("rollno");
        urgentno = user.get("phone");

        // Same yyyyMMdd pattern as the stored SlotDate and C_Date strings that the queries slice.
        DateFormat dfdate = new SimpleDateFormat("yyyyMMdd");
        Date dt = new Date();
        todaydate = dfdate.format(dt);

        tl=(TableLayout)findViewById(R.id.slot_table);

        try (Connection con = connectionClass.connectionclass())
        {
            if (con == null)
            {
                Toast.makeText(getApplicationContext(), R.string.error_in_sql, Toast.LENGTH_LONG).show();
            }
            else
            {
                // Reformats the stored yyyyMMdd string as dd/MM/yyyy: characters 7-8 give the day,
                // 5-6 the month and 1-4 the year.
                String q1="select SUBSTRING(SlotDate,7,2)+'/'+ SUBSTRING(SlotDate,5,2)+ '/' + SUBSTRING(SlotDate,1,4) as [DAte] from [172.16.4.201].[CASHLESS].[dbo].[BookedSlots] where RollNo = ?";
                PreparedStatement statement = con.prepareStatement(q1);
                statement.setString(1, rollno);
                ResultSet res = statement.executeQuery();
                // Any row at all means this roll number has already booked, so the slot list is
                // hidden and only that booking's date is shown.
                if(res.next())
                {
                    sc1.setVisibility(View.GONE);
                    lbMessage.setText("You have already booked the slot for date : "+ res.getString("DAte"));
                }
                else
                {
                    // Joins student to class section to class master so that the class id, not the
                    // section, decides which slots are offered.
                    String que = "select cm.Id as className, st.Accyr from [172.16.4.201].[CASHLESS].[dbo].tblStudent st " +
                            "inner join [172.16.4.201].[CASHLESS].[dbo].tblClassSection cs on cs.Id = st.ClassSectionId " +
                            "inner join [172.16.4.201].[CASHLESS].[dbo].tblClassMaster cm on cm.Id = cs.ClassId " +
                            "where st.MachineCode = ?;";
                    PreparedStatement stm = con.prepareStatement(que);
                    stm.setString(1, machinecode);
                    ResultSet re = stm.executeQuery();
                    // If several rows match, the last row's values are the ones kept.
                    while (re.next()) {
                        classid = re.getInt("className");
                        accyr = re.getString("Accyr");
                    }

                    // Only dates with seats left are listed, and because C_DAte is yyyyMMdd text,
                    // sorting it as a string also sorts it by date.
                    String query = "select C_DAte,SUBSTRING(C_Date,7,2)+'/'+ SUBSTRING(C_Date,5,2)+ '/' + SUBSTRING(C_Date,1,4) as [DAte], SlotsAvailable from [172.16.4.201].[CASHLESS].[dbo].[BookingSlotsMaster] where SlotsAvailable > 0 and ClassId = " + classid + "  order by C_DAte";
                    Statement stmt = con.createStatement();
                    ResultSet rs = stmt.executeQuery(query);
                    // Reset so the id offsets start at 0 for the first row.
                    count=0;
                    while (rs.next())
                    {
                        String cdate=rs.getString("C_DAte");
                        String date=rs.getString("DAte");
                        String slots=rs.getString("SlotsAvailable");

                        // Row
                        TableRow tr = new TableRow(this);
                        // Ids are grouped by hundreds so a row's views share one offset: for the
                        // third row (count 2) the row is 12, the hidden date 102, the shown date
                        // 202, the seats 302 and the button 402.
                        tr.setId(count+10);
                        tr.setLayoutParams(new TableRow.LayoutParams(
                                TableRow.LayoutParams.FILL_PARENT,
                                TableRow.LayoutParams.WRAP_CONTENT));

                        // Hidden raw date, looked up by id (button id - 300) on click
                        TextView labelcdate = new TextView(this);
                        // Kept as the raw yyyyMMdd text so that onClick can match C_Date exactly
                        // without parsing the dd/MM/yyyy label back.
                        labelcdate.setId(count+100);
                        labelcdate.setText(cdate);
                        labelcdate.setPadding(5, 5, 5, 5);
                        labelcdate.setTextSize(12);
                        labelcdate.setVisibility(View.GONE);
                        labelcdate.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        tr.addView(labelcdate);

                        TextView labeldate = new TextView(this);
                        labeldate.setId(count+200);
                        labeldate.setText(date);
                        labeldate.setPadding(5, 5, 5, 5);
                        labeldate.setTextSize(12);
                        labeldate.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        tr.addView(labeldate);

                        TextView labelSlots = new TextView(this);
                        // Shows the seat count as read when the list was loaded, and it is not
                        // refreshed because a click always leaves this screen.
                        labelSlots.setId(count + 300);
                        labelSlots.setText(slots);
                        labelSlots.setPadding(5, 5, 5, 5);
                        labelSlots.setTextSize(12);
                        labelSlots.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        tr.addView(labelSlots);
                        // Button
                        Button add = new Button(this);
                        // From id 402, subtracting 300 gives 102 (the hidden raw date) and
                        // subtracting 200 gives 202 (the shown date).
                        add.setId(count+400);
                        add.setText("BOOK");
                        add.setTag("book");
                        add.setPadding(1, 2, 1, 2);
                        add.setTextSize(14);
                        // The activity is the listener for every BOOK button, and the tag set
                        // above is how onClick recognises them.
                        add.setOnClickListener(this);
                        tr.addView(add);



                        // Add row to TableLayout.

                        tl.addView(tr, new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.FILL_PARENT,
                                TableLayout.LayoutParams.WRAP_CONTENT));
                        // Incremented only after the row is added, so an exception partway through
                        // a row does not advance the offsets.
                        count++;

                    }
                    // With no open dates the table is hidden and a short notice is shown instead.
                    if (count==0)
                    {
                        tl.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "No slots are available for your class", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        } catch (Exception e) {
            // Failures are only logged, so the screen keeps whatever rows were added before the
            // exception.
            Log.d("Exceptions", String.valueOf(e.getMessage()));

        }
    }




    @Override
    public void onClick(View v) {
        String returnMsg="";
        if (v.getTag() == "book")
        {
            selectedId=v.getId();
            adb_confirm = new AlertDialog.Builder(this);
            LayoutInflater adbInflater = LayoutInflater.from(this);
            adbInflater.inflate(R.layout.confirmorder, null);

            // Id arithmetic from the button id reaches the same row's hidden raw date and shown
            // date.
            TextView cdate = (TextView)findViewById(selectedId-300);
            TextView date = (TextView)findViewById(selectedId-200);


            try (Connection con = connectionClass.connectionclass())
            {
                if (con == null)
                {
                    Toast.makeText(getApplicationContext(), R.string.error_in_sql, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Finds the master Id for the chosen raw date and the class id from onCreate;
                    // each matching row leads to one booking attempt.
                    String query="select Id from [172.16.4.201].[CASHLESS].[dbo].[BookingSlotsMaster] " +
                            "where C_Date = ? and ClassId = " + classid + " ";

                    PreparedStatement stmt = con.prepareStatement(query);
                    stmt.setString(1, cdate.getText().toString());
                    ResultSet rs = stmt.executeQuery();
                    while(rs.next())
                    {
                        String id = rs.getString("Id");
                        // One batch does the check and the write: if the roll number has no
                        // booking and the slot still has seats, it inserts the booking, decrements
                        // SlotsAvailable and returns Result 1; with no seats left it returns 3; if
                        // a booking already exists it returns 0.
                        String que = "if not exists (select * from [172.16.4.201].[CASHLESS].[dbo].[BookedSlots] where RollNo = ?) begin " +
                                "if((select DISTINCT SlotsAvailable from [172.16.4.201].[CASHLESS].[dbo].[BookingSlotsMaster] " +
                                 "where Id = ?) > 0) begin " +
                                 "INSERT INTO [172.16.4.201].[CASHLESS].[dbo].[BookedSlots]" +
                                 "([RollNo],[SlotId],[SlotDate],[CreatedDate])" +
                                 " VALUES (?, ? , ? , GETDATE())" +
                                 "; update [172.16.4.201].[CASHLESS].[dbo].[BookingSlotsMaster] set " +
                                    "SlotsAvailable = SlotsAvailable - 1 where Id = ?" +
                                 "; Select Result=1 " +
                                 "end " +
                                 "else begin " +
                                    "select Result=3 " +
                                 "end " +
                                 "end " +
                                 "else begin " +
                                 "select Result=0 " +
                                 "end";
                        PreparedStatement stmnt = con.prepareStatement(que);
                        // Bindings follow the placeholder order: 1 is the roll number for the
                        // existing-booking check, 2 the slot Id for the seat check, 3-5 the
                        // inserted RollNo, SlotId and SlotDate, and 6 the slot Id for the
                        // decrement.
                        stmnt.setString(1, rollno);
                        stmnt.setString(2, id);
                        stmnt.setString(3, rollno);
                        stmnt.setString(4, id);
                        stmnt.setString(5, cdate.getText().toString());
                        stmnt.setString(6, id);
                        ResultSet resultSet = stmnt.executeQuery();
                        while(resultSet.next()){
                            int resultcode = resultSet.getInt("Result");
                            if (resultcode == 1){
                                // Called with the roll number and the dd/MM/yyyy date after a
                                // successful booking; its results are not read.
                                String q1="exec dbCashless.dbo.sp_SendMailBooking ?, ?";
                                PreparedStatement st = con.prepareStatement(q1);
                                st.setString(1, rollno);
                                st.setString(2, date.getText().toString());
                                st.executeQuery();

                                // The SMS names the displayed date and the roll number and is sent
                                // to the session's phone number.
                                smsmsg="You have selected "+date.getText()+" for your ward "+rollno+" to do top up and purchase uniforms.Please come to the Sr.School accounts Fee counter between 8 AM to 2 PM";

                                //Generate the SOAP Object that encapsulates Webservice
                                // Set all input params UserName, Password, Message, oMesgType, SenderID, MsgDestinations & DLREnable.
                                SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
                                request.addProperty("UserName", "YOUR_USERNAME"); //Fixed value
                                request.addProperty("Password", "YOUR_PASSWORD"); //Fixed value
                                request.addProperty("Message", smsmsg);
                                request.addProperty("oMesgType", "0"); //Fixed value 0 for normal text message
                                request.addProperty("SenderID", "YOUR_SENDER_ID");
                                request.addProperty("MsgDestinations", urgentno);
                                request.addProperty("DLREnable", "1"); //enable delivery confirmation

                                //Declare the version of the SOAP request
                                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                                // Tells ksoap2 to encode the request in the style expected by .NET
                                // ASMX services.
                                envelope.dotNet = true;

                                envelope.setOutputSoapObject(request);

                                //Create an HTTP call object
                                HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);

                                // SOAP failures are caught here, so a booked slot is still
                                // reported as booked even when the SMS could not be sent.
                                try
                                {
                                    //Invoke the webservice
                                    androidHttpTransport.call(SOAP_ACTION, envelope);

                                    //Get the response
                                    Object response1 = envelope.getResponse();

                                    //Assign it to string variable
                                    fromservice = response1.toString();
                                    smsReferenceNo=fromservice;
                                }
                                catch (Exception e)
                                {
                                    fromservice = e.toString();
                                }
                                // When several slot rows or result rows come back, the message
                                // from the last one is the one shown.
                                returnMsg = "Your slot is booked successfully for the date "+  date.getText();
                            }
                            else if(resultcode == 3) {
                                returnMsg = "All slots are booked. Please try other date.";
                            } else {
                                // Any code other than 1 or 3, in practice the 0 from the batch, is
                                // reported as an existing booking.
                                returnMsg = "You have already booked your slot.";
                            }
                        }
                    }

                }
            } catch (Exception e) {
                Log.d("Exceptions", String.valueOf(e.getMessage()));
                // Any database exception gives this retry message; if no slot Id matched,
                // returnMsg stays empty and the toast shows empty text.
                returnMsg = "Please try again.";
            }
            Toast.makeText(this,returnMsg,Toast.LENGTH_LONG).show();
            // Every handled click ends here whatever the outcome, and CLEAR_TOP removes the
            // activities above an existing Home instance, including this one.
            Intent myintent = new Intent(bookslots.this, Home.class);
            myintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myintent);

        }
    }


}
