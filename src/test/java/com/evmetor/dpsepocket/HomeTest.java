/*
 * Robolectric tests for the Home screen with the Fixtures student, whose tUser row puts them in
 * access group 12. They check the name and the bus label, which fills in only once the background
 * lookup runs. They also check that an own-transport group hides the bus button and that a missing
 * tUser row shows NA. Finally, logout must end the session, and bus_location must show the newest
 * report for this bus only.
 */
package com.evmetor.dpsepocket;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.sql.Connection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Connection db;

    @Before
    public void setUp() throws Exception {
        db = Fixtures.database();
        Fixtures.logIn();
        // Background work runs at once unless a test holds it with holdBackground.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static Home home() {
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    /**
     * Opens the order popup, walks down first children to its ListView and clicks the item at that
     * position.
     */
    private static void choose(Home home, int item) {
        home.order.performClick();
        View list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(list instanceof ListView)) {
            list = ((ViewGroup) list).getChildAt(0);
        }
        ((ListView) list).performItemClick(null, item, 0);
    }

    @Test
    public void showsNameAndBusAndTheOrderMenuOpensSetLimitAndCanteen() {
        List<Runnable> held = Fixtures.holdBackground();
        Home home = home();
        assertEquals("Asha K Nair", home.lblName.getText().toString());
        // Until the held lookup runs, the bus label stays empty.
        assertEquals("", home.busno.getText().toString());
        Fixtures.runHeld(held);
        // The access group name BUS12 becomes "Bus No: 12".
        assertEquals("Bus No: 12", home.busno.getText().toString());
        assertEquals(View.VISIBLE, home.bustrack.getVisibility());
        choose(home, 0);
        assertEquals(SetLimit.class.getName(), Fixtures.started());
        choose(home, 1);
        assertEquals(efood.class.getName(), Fixtures.started());
    }

    @Test
    public void ownTransportHidesTheBusButton() throws Exception {
        // The label comes from the access group's name, so pointing the student at a group named
        // OWN TRANSPORT changes it.
        Fixtures.sql(db, "INSERT INTO cAccessGroup VALUES ('1199', 'OWN TRANSPORT')", "UPDATE tUser SET C_AccessGroup = '1199'");
        Home home = home();
        assertEquals("Own Transport", home.busno.getText().toString());
        assertEquals(View.GONE, home.bustrack.getVisibility());
    }

    @Test
    public void noAccessGroupShowsBusNoNA() throws Exception {
        // Without a tUser row the lookup finds no access group.
        Fixtures.sql(db, "DELETE FROM tUser");
        assertEquals("Bus No: NA", home().busno.getText().toString());
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() {
        shadowOf(home()).clickMenuItem(R.id.logout_btn);
        assertFalse(new UserSessionManager(RuntimeEnvironment.getApplication()).isUserLoggedIn());
        assertEquals(Login.class.getName(), Fixtures.started());
    }

    @Test
    public void busButtonShowsTheLatestPositionOrSaysThereIsNone() throws Exception {
        Home home = home();
        home.bustrack.performClick();
        assertEquals(bus_location.class.getName(), Fixtures.started());
        // Robolectric records the started intent without launching it, so the test builds
        // bus_location itself.
        bus_location bus = Robolectric.buildActivity(bus_location.class).setup().get();
        assertEquals("12", bus.busno.getText().toString());
        // Bus 12 has no tBusLocation rows yet, so the left join gives a null time.
        assertEquals("No location reported for this bus yet.", bus.location.getText().toString());
        // Bus 12 gets two reports and terminal 99 gets the newest of all. Only bus 12's later
        // report must show.
        Fixtures.sql(db, "INSERT INTO tBusLocation VALUES ('12', 25.1, 55.1, '2026-12-18 07:10:00')",
                "INSERT INTO tBusLocation VALUES ('12', 25.204800, 55.270800, '2026-12-18 07:25:00')",
                "INSERT INTO tBusLocation VALUES ('99', 24.0, 54.0, '2026-12-18 07:30:00')");
        bus = Robolectric.buildActivity(bus_location.class).setup().get();
        // Latitude and longitude are shown as stored, with their six decimals kept.
        assertEquals("25.204800, 55.270800", bus.location.getText().toString());
        assertEquals("18-12-2026 07:25", bus.time.getText().toString());
    }
}
