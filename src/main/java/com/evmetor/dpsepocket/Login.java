/*
 * Checks a user id and password against the database and, on a match, saves the user's details as
 * the session that Home and the other screens read. The button starts a DoLogin task: its fields
 * capture the typed text, onPreExecute shows the progress bar, doInBackground runs the queries and
 * sets message and isSuccess, and onPostExecute shows message and opens Home only on success.
 */
package com.evmetor.dpsepocket;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class Login extends Activity {
    ProgressBar pbbar;
    EditText edtuserid, edtpass;
    Button btnlogin;
    String name = "",terminal,bus_no;
    CashlessConnection connectionClass;
    UserSessionManager session;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        connectionClass = new CashlessConnection();
        session = new UserSessionManager(getApplicationContext());
        edtuserid = (EditText) findViewById(R.id.email);
        edtpass = (EditText) findViewById(R.id.password);
        btnlogin = (Button) findViewById(R.id.email_sign_in_button);
        pbbar = (ProgressBar) findViewById(R.id.login_progress);
        pbbar.setVisibility(View.GONE);
        btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh task is built per click because an AsyncTask instance can run only once;
                // the "" argument is not read.
                Login.DoLogin doLogin = new Login.DoLogin();// this is the Asynctask, which is used to process in background to reduce load on app process
                doLogin.execute("");
            }
        });
    }
    public class DoLogin extends AsyncTask<String, String, String> {
        String message = "";
        Boolean isSuccess = false;
        /**
         * These initializers run when the task is constructed on the click, on the main thread, so
         * the typed text is captured before background work starts.
         */
        String userid = edtuserid.getText().toString();
        String password = edtpass.getText().toString();
        @Override
        protected void onPreExecute() {
            pbbar.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onPostExecute(String r) {
            pbbar.setVisibility(View.GONE);
            Toast.makeText(Login.this, r, Toast.LENGTH_SHORT).show();
            if (isSuccess) {
                Intent i = new Intent(Login.this, Home.class);
                // CLEAR_TOP and NEW_TASK together with finish() keep Login off the back stack, so
                // Back from Home does not return here.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                Login.this.finish();
            }
        }
        protected String doInBackground(String... params) {
            // Blank or whitespace-only fields skip the database entirely; isSuccess stays false
            // and only the prompt is shown.
            if (userid.trim().equals("") || password.trim().equals(""))
            {
                message = "Please enter User Id and Password";
            }
            else
            {
                try (Connection con = connectionClass.connectionclass()) {        // Connect to database
                    if (con == null) {
                        message = "Error in connection with SQL server";
                    } else {
                        // Both values are bound as parameters and only the first matching row is
                        // used; FirstName here is the first, middle and last names joined by
                        // single spaces, and this is what Home later shows as the name.
                        String query = "select UserName,Password as Password,st.Rollno,st.FirstName + ' ' + st.MiddleName + ' ' + st.LastName as FirstName ,st.MachineCode,st.L_UID,st.UrgentNo from [TES].[dbCashless].[dbo].[View_EpocketUser] u inner join [172.16.4.201].[CASHLESS].[dbo].tblStudent st on st.RollNo = u.RollNo where u.UserName=? and u.Password=?;";
                        PreparedStatement stmt = con.prepareStatement(query);
                        stmt.setString(1, userid);
                        stmt.setString(2, password);
                        ResultSet rs = stmt.executeQuery();
                        if (rs.next()) {
                            message = "Login successful";
                            String q = "select a.C_Code as terminalId ,REPLACE(a.C_Name,'BUS','') as BusNo from [UNISCentral].[dbo].[tUser] t inner join [UNISCentral].[dbo].[cAccessGroup] a on a.C_Code=t.C_AccessGroup where L_ID = ? and C_AccessGroup not like '****' ";
                            PreparedStatement st = con.prepareStatement(q);
                            // The bus lookup uses the matched row's L_UID; the last row found is
                            // kept in terminal and bus_no, and an exception here ends the login
                            // before any session is written.
                            st.setString(1, rs.getString("L_UID"));
                            ResultSet result = st.executeQuery();
                            while (result.next()) {
                                bus_no = result.getString("BusNo");
                                terminal = result.getString("terminalId");
                            }
                            // Argument order maps UserName to the id key, FirstName to the name
                            // key and UrgentNo to the phone key.
                            session.createUserLoginSession(rs.getString("UserName"), rs.getString("Rollno"), rs.getString("FirstName"), rs.getString("MachineCode"), rs.getString("L_UID"),rs.getString("UrgentNo"));
                            isSuccess = true;
                        } else {
                            isSuccess = false;
                            message = "Invalid Credentials";
                        }
                    }
                } catch (Exception ex) {
                    // A failure in either query or in the session write is reported with the same
                    // retry text.
                    isSuccess = false;
                    message = "Please try again.";
                }
            }
            return message;
        }
    }
}
