/*
 * Shows a splash layout for 3000 ms, then opens Home when the session's logged-in flag is set or
 * Login otherwise, and finishes itself so Back does not return to it.
 */
package com.evmetor.dpsepocket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    private ImageView splash;
    private static int SPLASH_TIME_OUT = 3000;
    ProgressBar bar;
    String machinecode, bus_no;
    UserSessionManager session;
    CashlessConnection connectionClass;
    Timer RunSplash;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        session = new UserSessionManager(getApplicationContext());
        RunSplash = new Timer();
        // The task runs on the Timer's own thread, not the main thread, and starts the next screen
        // from there.
        TimerTask ShowSplash = new TimerTask() {
            @Override
            public void run() {
                if (session.isUserLoggedIn()) {
                    Intent myIntent = new Intent(MainActivity.this, Home.class);
                    startActivity (myIntent);
                } else if (!session.isUserLoggedIn()){
                    Intent myIntent = new Intent(MainActivity.this, Login.class);
                    startActivity (myIntent);
                }
                finish();
            }
        };
        RunSplash.schedule(ShowSplash, SPLASH_TIME_OUT);

    }

    @Override
    protected void onDestroy() {
        // Cancelling drops the pending task, so leaving the splash early does not start a screen
        // afterwards.
        RunSplash.cancel();
        super.onDestroy();
    }
}
