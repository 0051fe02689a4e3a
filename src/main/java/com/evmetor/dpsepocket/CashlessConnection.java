package com.evmetor.dpsepocket;

import android.os.StrictMode;
import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;

public class CashlessConnection {
    // the JDBC driver and connection of the school's SQL Server; the system properties override them
    String driver = System.getProperty("cashless.driver", "net.sourceforge.jtds.jdbc.Driver");
    String url = System.getProperty("cashless.url", "jdbc:jtds:sqlserver://SQL_SERVER_HOST:1433/CASHLESS;user=SQL_USERNAME;password=SQL_PASSWORD");

    public Connection connectionclass() {
        // the screens call this on the main thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        try {
            Class.forName(driver);
            return DriverManager.getConnection(url);
        } catch (Exception e) {
            Log.e("CashlessConnection", String.valueOf(e.getMessage()));
            return null;
        }
    }
}
