/*
 * Lets a signed-in user request their ePocket TPIN by roll number, prefilled from the session.
 * Pressing the button runs gettpin on a background AsyncTask. That calls a stored procedure which
 * sends the mail and returns the parent's address. The UI thread then shows a dialog saying where
 * the TPIN went, or asking to retry. The parentMail field carries the address from the background
 * call to that dialog.
 */
package com.evmetor.dpsepocket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

public class gettpin extends AppCompatActivity {
    EditText rollno;
    AlertDialog at_process, at_confirm, at_result;
    AlertDialog.Builder adb_processing, adb_confirm, adb_result;
    String uname, uid, parentMail, rno;
    Button save;
    CashlessConnection connectionClass;
    //Session Manager class
    UserSessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gettpin);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("ePocket TPIN");
        session = new UserSessionManager(getApplicationContext());
        //User userSession
        HashMap<String, String> user = session.getUserDetails();
        uname = user.get("name");
        uid = user.get("machine");
        connectionClass = new CashlessConnection();
        rollno = (EditText) findViewById(R.id.txtRollNo);
        save = (Button) findViewById(R.id.tpin_button);
        rno = user.get("rollno");
        // The roll number from the session is only a default; the user can edit it before pressing
        // the button.
        rollno.setText(rno);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        // Runs the database call off the UI thread; onPostExecute then receives
                        // its string on the UI thread.
                        return gettpin();
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // Any result other than Success, including the empty string after an
                        // exception or the connection message, shows the same retry text.
                        if (result.equalsIgnoreCase("Success")) {
                            viewMsg("Your TPIN No. is sent to your registered e-mail :" + parentMail + ".Kindly check your e-mail.");
                        } else {
                            viewMsg("Please try again.");
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * Builds and shows a dialog with the given message; both buttons just cancel it.
     */
    public void viewMsg(String message) {
        adb_confirm = new AlertDialog.Builder(this);
        View eulaLayout = LayoutInflater.from(this).inflate(R.layout.confirmorder, null);
        adb_confirm.setView(eulaLayout);
        adb_confirm.setIcon(R.drawable.cashless_logo);
        adb_confirm.setTitle("TPIN");
        adb_confirm.setMessage(message);
        adb_confirm.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        adb_confirm.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        at_confirm = adb_confirm.create();
        at_confirm.show();
    }

    /**
     * Returns Success when the procedure yields a row and stores its ParentMail. It returns Error
     * when no row comes back, a connection message on a null connection, and an empty string if an
     * exception is thrown.
     */
    public String gettpin() {
        String result = "";
        try (Connection con = connectionClass.connectionclass()) {
            if (con == null) {
                result = "Error in connection with server";
            } else {
                // ask the server to mail the TPIN for the entered roll number
                String query = "exec dbCashless.dbo.sp_SendMailTPIN ?";
                PreparedStatement stmt = con.prepareStatement(query);
                // The roll number is read from the text field at call time, so edits made before
                // pressing the button are used.
                stmt.setString(1, rollno.getText().toString());
                ResultSet res = stmt.executeQuery();
                if (res.next()) {
                    parentMail = res.getString("ParentMail");
                    result = "Success";
                } else {
                    result = "Error";
                }
            }

        } catch (Exception e) {
            Log.d("Exception", String.valueOf(e.getMessage()));
        }
        return result;
    }
}
