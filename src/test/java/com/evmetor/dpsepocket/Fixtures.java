package com.evmetor.dpsepocket;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import standin.SmsGateway;
import standin.SqlServerDriver;

import static org.robolectric.Shadows.shadowOf;

/** Test data: a fresh stand-in database with one student on bus 12, the SMS gateway stand-in, the session. */
final class Fixtures {
    static Connection database() throws Exception {
        System.setProperty("cashless.driver", "standin.SqlServerDriver");
        System.setProperty("cashless.url", "jdbc:standin:test" + System.nanoTime());
        SmsGateway.start();
        SmsGateway.MESSAGES.clear();
        SqlServerDriver.MAILS.clear();
        Connection con = new CashlessConnection().connectionclass();
        sql(con, "INSERT INTO tblClassMaster VALUES (7, 'XII')",
                "INSERT INTO tblSection VALUES (1, 'A')",
                "INSERT INTO tblClassSection VALUES (3, 7, 1)",
                "INSERT INTO tblStudent VALUES ('R100', 'Asha', 'K', 'Nair', '1001', '501', '0501234567', 3, '2026', 'parent@example.com', '4321')",
                "INSERT INTO tblParentLogin VALUES ('parent', 'secret', 'R100')",
                "INSERT INTO cAccessGroup VALUES ('12', 'BUS12')",
                "INSERT INTO tUser VALUES ('501', '12')");
        return con;
    }

    static void sql(Connection con, String... statements) throws SQLException {
        for (String statement : statements) {
            con.createStatement().executeUpdate(statement);
        }
    }

    /** The first column of the query's first row, or null without a row. */
    static String one(Connection con, String query) throws SQLException {
        ResultSet rs = con.createStatement().executeQuery(query);
        return rs.next() ? rs.getString(1) : null;
    }

    static void logIn() {
        new UserSessionManager(RuntimeEnvironment.getApplication())
                .createUserLoginSession("parent", "R100", "Asha K Nair", "1001", "501", "0501234567");
    }

    /** Points the SMS gateway's address at a port where nothing listens. */
    static void gatewayDown() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
        }
    }

    /** Holds back the work that AsyncTasks hand to the background, until runHeld. */
    static List<Runnable> holdBackground() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the held background work, then what it hands back to the main thread. */
    static void runHeld(List<Runnable> held) {
        while (!held.isEmpty()) {
            held.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The open database sessions: the test's own and any that the app left open. */
    static String sessions(Connection con) throws SQLException {
        return one(con, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
    }

    /** The class name of the next activity started, or null. */
    static String started() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
