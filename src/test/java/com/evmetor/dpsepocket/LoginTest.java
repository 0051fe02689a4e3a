/*
 * Robolectric tests for the Login screen against the Fixtures database, which holds one parent
 * login. signIn builds a fresh Login, types the credentials, clicks the button, drains the main
 * looper and returns the latest toast. AsyncTask background work runs inline.
 */
package com.evmetor.dpsepocket;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Reads the same shared session that the app writes.
     */
    private final UserSessionManager session = new UserSessionManager(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        Fixtures.database();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static String signIn(String user, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.edtuserid.setText(user);
        login.edtpass.setText(password);
        login.btnlogin.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void goodCredentialsStoreTheSessionAndOpenHome() {
        assertEquals("Login successful", signIn("parent", "secret"));
        HashMap<String, String> user = session.getUserDetails();
        assertEquals("Asha K Nair", user.get(UserSessionManager.KEY_NAME));
        assertEquals("R100", user.get(UserSessionManager.KEY_rollno));
        assertEquals("1001", user.get(UserSessionManager.KEY_MACHINE_CODE));
        assertEquals("501", user.get(UserSessionManager.KEY_LUID));
        assertEquals("0501234567", user.get(UserSessionManager.KEY_PHONE));
        assertEquals(Home.class.getName(), Fixtures.started());
    }

    @Test
    public void eachFailureSaysWhyAndStoresNoSession() {
        // A blank password is refused before any query is run.
        assertEquals("Please enter User Id and Password", signIn("parent", " "));
        assertEquals("Invalid Credentials", signIn("parent", "wrong"));
        // An unknown JDBC URL makes connectionclass catch the driver error and return null, which
        // Login reports as a connection error. The next setUp resets this property through
        // Fixtures.database.
        System.setProperty("cashless.url", "jdbc:no-server");
        assertEquals("Error in connection with SQL server", signIn("parent", "secret"));
        // None of the three failures stored a session or started another screen.
        assertFalse(session.isUserLoggedIn());
        assertNull(Fixtures.started());
    }
}
