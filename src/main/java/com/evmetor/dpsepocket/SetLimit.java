/*
 * Lets the user view and change the canteen spending limits stored for the machine code saved in
 * the session. onCreate reads that code into uid and runs view_limits on a background thread,
 * which fetches the current daily, monthly and yearly limits and posts them to the fields through
 * runOnUiThread. The Save button reads the three fields and passes them with uid to
 * Save_Limit_Async, which inserts or updates the row and then returns to Home whatever the
 * outcome.
 */
package com.evmetor.dpsepocket;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

public class SetLimit extends AppCompatActivity {
    String uid,uname;
    UserSessionManager session;
    CashlessConnection connectionClass;
    public ProgressBar pbbar;
    EditText daily,monthly,yearly;
    Button save;
    TextView dt;
    /**
     * Read from the fields on the main thread at click time, then handed to the task as
     * parameters.
     */
    String eDay,eMonth,eYear;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_limit);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.SetLimit);
        session = new UserSessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        uname = user.get(UserSessionManager.KEY_NAME); // getting user name
        // uid holds the machine code, not the stored id; it is the key of the limit rows for both
        // loading and saving.
        uid = user.get(UserSessionManager.KEY_MACHINE_CODE);

        connectionClass = new CashlessConnection();
        daily = (EditText)findViewById(R.id.txtDaily);
        monthly = (EditText)findViewById(R.id.txtMonthly);
        yearly = (EditText)findViewById(R.id.txtYearly);
        dt = (TextView)findViewById(R.id.txtdtmodified);
        save = (Button) findViewById(R.id.btnSave);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                view_limits();
                return null;
            }
        }.execute();
        // Number input gives a digits-only keyboard, so the limits are entered as whole numbers.
        daily.setInputType(InputType.TYPE_CLASS_NUMBER);
        monthly.setInputType(InputType.TYPE_CLASS_NUMBER);
        yearly.setInputType(InputType.TYPE_CLASS_NUMBER);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eYear = yearly.getText().toString();
                eMonth = monthly.getText().toString();
                eDay = daily.getText().toString();

                Save_Limit_Async save_limit = new Save_Limit_Async();
                // The order day, month, year, uid must match the params indexes read in
                // doInBackground.
                save_limit.execute(eDay,eMonth,eYear,uid);
            }
        });
    }

    // runs in the background: what it shows goes back to the main thread
    public void view_limits(){
        // try-with-resources closes the connection however the block exits.
        try (Connection con = connectionClass.connectionclass()) {        // Connect to database
            if(con == null)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SetLimit.this,R.string.error_in_sql,Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else
            {
                // Defaults shown when no row exists for this machine code: zero limits and a blank
                // date.
                String day = "0", month = "0", year = "0",dtmodified = "";
                // Style 105 of SQL Server's CONVERT formats the date as dd-mm-yyyy.
                String query = "select dailyLimit,monthlyLimit,YearlyLimit,convert(varchar(10),DateModified,105) as DateModified from [172.16.4.201].[CASHLESS].[dbo].[SetLimitCanteen] where MachineCode=? ;";
                PreparedStatement stmt = con.prepareStatement(query);
                stmt.setString(1, uid);
                ResultSet rs = stmt.executeQuery();
                // If several rows match, the last one read is shown.
                while(rs.next())
                {
                    day=rs.getString("dailyLimit");
                    month= rs.getString("monthlyLimit");
                    year=rs.getString("YearlyLimit");
                    dtmodified = rs.getString("DateModified");
                }
                // Copied into final locals because the anonymous Runnable can only capture final
                // variables.
                final String shownDay = day, shownMonth = month, shownYear = year, shownDate = dtmodified;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        daily.setText(shownDay);
                        monthly.setText(shownMonth);
                        yearly.setText(shownYear);
                        dt.setText(shownDate);
                    }
                });
            }
        }
        catch(Exception e)
        {
        }
    }

    class Save_Limit_Async extends AsyncTask<String, String, String> {
        String result = "";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs whatever the result: the toast shows it and Home starts with the task cleared,
            // so this screen and any earlier ones are removed.
            Toast.makeText(getApplicationContext(),s, Toast.LENGTH_SHORT).show();
            Intent i = new Intent(getApplicationContext(),Home.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

        @Override
        protected String doInBackground(String... params) {
            try (Connection con = connectionClass.connectionclass()) {        // Connect to database
                if (con == null) {
                    result = "Error in connection with server";
                } else {

                    // These locals shadow the EditText fields of the same names inside this
                    // method.
                    String daily = params[0];
                    String monthly = params[1];
                    String yearly = params[2];
                    String uid = params[3];

                    // One batch does an upsert: if no row has this MachineCode it inserts one with
                    // CompanyID 'DPS', otherwise it updates the three limits; both set
                    // DateModified to the server's current time. The nine placeholders are the
                    // existence check (1), the insert values (2 to 5), the update values (6 to 8)
                    // and the update filter (9); for day 100, month 2000, year 20000 and machine M
                    // the bindings run M, M, 100, 2000, 20000, 100, 2000, 20000, M.
                    String query = "if not exists(select * from [172.16.4.201].[CASHLESS].[dbo].[SetLimitCanteen] where MachineCode = ?) begin INSERT INTO [172.16.4.201].[CASHLESS].[dbo].[SetLimitCanteen]( [CompanyID],[MachineCode],[dailyLimit],[monthlyLimit],[yearlyLimit],[DateModified]) VALUES ('DPS',?,?,?,?,GETDATE()) end else begin Update [172.16.4.201].[CASHLESS].[dbo].[SetLimitCanteen] set dailyLimit = ?, monthlyLimit = ? ,yearlyLimit= ? , DateModified = GETDATE() where MachineCode = ? end;";
                    PreparedStatement stmt = con.prepareStatement(query);
                    stmt.setString(1, uid);
                    stmt.setString(2, uid);
                    stmt.setString(3, daily);
                    stmt.setString(4, monthly);
                    stmt.setString(5, yearly);
                    stmt.setString(6, daily);
                    stmt.setString(7, monthly);
                    stmt.setString(8, yearly);
                    stmt.setString(9, uid);
                    int rs = stmt.executeUpdate();
                    // A positive update count reports success and zero asks for a retry.
                    if (rs > 0) {
                        result = "Saved Successfully";
                    } else {
                        result = "Please try again.";
                    }
                }
            } catch (Exception e) {
                // getMessage() can be null, so String.valueOf turns it into the text "null" for
                // the log.
                Log.d("Exception", String.valueOf(e.getMessage()));
                result = "Please try again.";
            }
            return result;
        }
    }
}
