/*
 * Shows the home screen of a logged-in user: the name and L_UID saved in the session at login
 * drive what is displayed, and buttons start the other screens. onCreate reads the session, starts
 * showBusNo on an AsyncTask background thread and then wires the click listeners, so the bus label
 * fills in later, after the query returns. showBusNo talks to the database and hands its text back
 * through runOnUiThread, since views may only be touched on the main thread. The order button
 * opens a popup menu, and the action bar menu offers logout through the shared session.
 */
package com.evmetor.dpsepocket;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

public class Home extends AppCompatActivity {
    UserSessionManager session;
    CashlessConnection connectionClass;
    TextView busno,lblName;
    Button bustrack,epocket,order,notif, uniform,leave,bookshop,logs,tpin,bookslot,reports,setlimit;
    String machinecode,L_UID,bus_no;
    /**
     * Starts empty so that when the bus query returns no rows the label falls through to "Bus No:
     * NA" instead of reading a missing value.
     */
    String terminal = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        connectionClass = new CashlessConnection();
        session = new UserSessionManager(getApplicationContext());
        lblName=(TextView)findViewById(R.id.user_label);
        busno = (TextView)findViewById(R.id.txtbusno);
        bustrack = (Button) findViewById(R.id.bustrack_button);
        epocket = (Button)findViewById(R.id.epocket_button);
        order = (Button)findViewById(R.id.order_button);
        bookshop = (Button)findViewById(R.id.bookshop_button);
        uniform = (Button) findViewById(R.id.uniform_button);
        leave = (Button)findViewById(R.id.leave_button);
        notif = (Button)findViewById(R.id.notification_button);
        tpin = (Button)findViewById(R.id.tpin_button);
        bookslot = (Button)findViewById(R.id.ebookshop_button);

        // Values come from what Login stored with createUserLoginSession; a key never stored maps
        // to null.
        HashMap<String, String> user = session.getUserDetails();
        String name = user.get(UserSessionManager.KEY_NAME);
        lblName.setText(name);
        machinecode = user.get(UserSessionManager.KEY_MACHINE_CODE);
        L_UID = user.get(UserSessionManager.KEY_LUID);
        // The database call goes to a background thread because Android forbids network access on
        // the main thread; the listeners below are attached without waiting for it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                showBusNo();
                return null;
            }
        }.execute();
        bookslot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Home.this,bookslots.class);
                startActivity(i);
            }
        });
        bustrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Home.this,bus_location.class);
                startActivity(i);
            }
        });
        tpin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Home.this,gettpin.class);
                startActivity(i);
            }
        });
        epocket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Home.this,epocket.class);
                startActivity(i);
            }
        });
        order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PopupMenu popup = new PopupMenu(Home.this, order);
                //Inflating the Popup using xml file
                popup.getMenuInflater()
                        .inflate(R.menu.order_popup, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // setlimit opens SetLimit and canteen opens efood; any other item id
                        // starts a new Home on top of this one.
                        switch (item.getItemId()) {
                            case R.id.setlimit:
                                Intent i = new Intent(Home.this,SetLimit.class);
                                startActivity(i);
                                break;
                            case R.id.canteen:
                                Intent in = new Intent(Home.this, efood.class);
                                startActivity(in);
                                break;
                            default:
                                Intent a = new Intent(Home.this, Home.class);
                                startActivity(a);
                                break;
                        }

                        // Returning true tells the popup the click was handled, whichever branch
                        // ran.
                        return true;
                    }
                });

                popup.show();//showing popup menu
            }
        });
    }

    /**
     * Looks up the access group linked to L_UID and turns it into the bus label text; each outcome
     * that changes the screen, including a null connection, reaches it only through runOnUiThread.
     */
    public void showBusNo(){
        // runs in the background: what it shows goes back to the main thread
        try (Connection con = connectionClass.connectionclass())        // Connect to database
        {
            // A null connection shows the error_in_sql toast and leaves the label with its layout
            // text.
            if(con == null)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),R.string.error_in_sql,Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else {
                // Joins the user to its access group by code and keeps rows whose group code is
                // not like '****'; BusNo strips the text BUS from the group name, so a name "BUS
                // 12" yields " 12" and the label reads "Bus No:  12".
                String q = "select a.C_Code as terminalId ,REPLACE(a.C_Name,'BUS','') as BusNo from [UNISCentral].[dbo].[tUser] t inner join [UNISCentral].[dbo].[cAccessGroup] a on a.C_Code=t.C_AccessGroup where L_ID = ? and C_AccessGroup not like '****' ";
                PreparedStatement st = con.prepareStatement(q);
                st.setString(1, L_UID);
                ResultSet result = st.executeQuery();
                // With several matching rows the last one wins; with none, bus_no stays null and
                // terminal stays empty.
                while (result.next()) {
                    bus_no = result.getString("BusNo");
                    terminal = result.getString("terminalId");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty terminal or the literal text "null" in any case counts as no
                        // assignment; terminal "1199" hides the bus tracking button and shows "Own
                        // Transport", and any other code shows the bus number.
                        if(!terminal.isEmpty() && !terminal.equalsIgnoreCase("null")){
                            if("1199".equals(terminal)){
                                bustrack.setVisibility(View.GONE);
                                busno.setText("Own Transport");
                            }else{
                              busno.setText("Bus No: "+bus_no);
                            }
                        }else{
                           busno.setText("Bus No: NA");
                        }
                    }
                });
            }
        }
        catch(Exception e){
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    // Logout option
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // logoutUser clears every saved value and starts Login with the task cleared, so this
        // screen is not left behind.
        switch (item.getItemId()) {
            case R.id.logout_btn:
                session.logoutUser();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
