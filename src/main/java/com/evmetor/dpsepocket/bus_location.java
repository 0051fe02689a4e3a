/*
 * Shows the logged-in student's bus number and that bus's most recently reported position and
 * time, read once in onCreate. It takes the student's L_ID from the UserSessionManager session,
 * opens a connection through CashlessConnection and runs one parameterized query on the calling
 * thread. A null connection only shows a toast and leaves every field empty.
 */
package com.evmetor.dpsepocket;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class bus_location extends AppCompatActivity {
    CashlessConnection connectionClass;
    UserSessionManager session;
    TextView busno, location, time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_location);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Bus Location");
        connectionClass = new CashlessConnection();
        session = new UserSessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        busno = (TextView) findViewById(R.id.txtbusno);
        location = (TextView) findViewById(R.id.txtlocation);
        time = (TextView) findViewById(R.id.txttime);
        try {
            Connection con = connectionClass.connectionclass();
            if (con == null) {
                Toast.makeText(getApplicationContext(), R.string.error_in_sql, Toast.LENGTH_SHORT).show();
            } else {
                // the student's bus as Home finds it, with its latest reported position
                String q = "select REPLACE(a.C_Name,'BUS','') as BusNo, l.Latitude, l.Longitude, l.LocationTime from [UNISCentral].[dbo].[tUser] t inner join [UNISCentral].[dbo].[cAccessGroup] a on a.C_Code=t.C_AccessGroup left join [UNISCentral].[dbo].[tBusLocation] l on l.TerminalId = a.C_Code where t.L_ID = ? and t.C_AccessGroup not like '****' order by l.LocationTime desc";
                // The L_ID is bound as a parameter, not spliced into the SQL text.
                PreparedStatement st = con.prepareStatement(q);
                st.setString(1, user.get(UserSessionManager.KEY_LUID));
                ResultSet rs = st.executeQuery();
                // Only the first row is read. The query sorts by LocationTime descending, so that
                // row is the newest report. A student with no matching tUser row gives no row, and
                // the bus number stays blank.
                boolean found = rs.next();
                if (found) {
                    busno.setText(rs.getString("BusNo"));
                }
                // The left join still yields a row for a bus that has never reported, with null
                // Latitude, Longitude and LocationTime. A null LocationTime therefore falls to the
                // no-location text, just as a missing row does.
                if (found && rs.getTimestamp("LocationTime") != null) {
                    location.setText(rs.getString("Latitude") + ", " + rs.getString("Longitude"));
                    // The timestamp is shown day first with a 24-hour clock, and its seconds are
                    // dropped.
                    time.setText(new SimpleDateFormat("dd-MM-yyyy HH:mm").format(rs.getTimestamp("LocationTime")));
                } else {
                    location.setText("No location reported for this bus yet.");
                }
            }
        } catch (Exception e) {
            // Any failure in the query or a column read is only logged, and fields already set
            // keep their text.
            Log.d("Exceptions", e.getMessage());
        }
    }
}
