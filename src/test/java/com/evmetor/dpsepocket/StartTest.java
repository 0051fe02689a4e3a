/*
 * Checks under Robolectric that the app's start sends the user by login session. Both the
 * MainActivity splash and UserSessionManager.checkLogin are expected to lead to Login before
 * Fixtures.logIn() and to Home after it.
 */
package com.evmetor.dpsepocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Polls Fixtures.started() every 100 ms, at most 100 times (about 10 s), and gives null if no
     * screen has started by then. A stalled splash then fails the assertEquals instead of hanging
     * the test.
     */
    private static String afterSplash() throws InterruptedException {
        String next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            next = Fixtures.started();
        }
        return next;
    }

    @Test
    public void splashOpensLoginWithoutSessionAndHomeWithOne() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Login.class.getName(), afterSplash());
        Fixtures.logIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Home.class.getName(), afterSplash());
    }

    @Test
    public void checkLoginOpensLoginOrHomeBySession() {
        UserSessionManager session = new UserSessionManager(RuntimeEnvironment.getApplication());
        // The same manager is expected to answer true and open Login with no session, then false
        // and open Home after logIn, so it has to look at the session on each call.
        assertTrue(session.checkLogin());
        assertEquals(Login.class.getName(), Fixtures.started());
        Fixtures.logIn();
        assertFalse(session.checkLogin());
        assertEquals(Home.class.getName(), Fixtures.started());
    }
}
