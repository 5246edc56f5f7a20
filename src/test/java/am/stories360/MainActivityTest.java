/*
 * Covers the activity around its screens. It starts on the feed with MenuFragment in the menu
 * frame, and a pushed screen pops on back. Back with the menu open closes the menu and keeps the
 * feed. replaceFragment empties the back stack and closes the menu. The menu shows the sign-in
 * state each time it opens. Activity results reach the current screen, and gpsManager reports the
 * latest location fix or nothing.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import am.stories360.Managers.AppManager;
import am.stories360.Managers.DataManager;

public class MainActivityTest extends ScreenTestBase {

    @Test
    public void startsOnTheFeedAndNavigates() {
        launch();
        assertNotNull(AppManager.getInstanse());
        assertNotNull(DataManager.getInstanse());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MenuFragment);
        MainFragment feed = screen(MainFragment.class);
        ListView list = (ListView) feed.getView().findViewById(R.id.stories_list_view);
        // Adapter count rather than laid-out children, so the wait needs only the loaded data.
        waitUntil("feed rows", () -> list.getAdapter().getCount() > 0);

        activity.pushFragment(new AboutFragment(), true, true);
        screen(AboutFragment.class);
        activity.onBackPressed();
        screen(MainFragment.class);

        activity.showMenu();
        waitUntil("the menu open", this::menuOpen);
        activity.onBackPressed();
        waitUntil("the menu closed", () -> !menuOpen());
        assertTrue(screen() instanceof MainFragment);

        activity.pushFragment(new AboutFragment(), true, true);
        // The menu is toggled open over a pushed screen; replaceFragment must then leave 0 back
        // stack entries and close the menu.
        activity.toggle();
        activity.replaceFragment(new PlacesFragment());
        screen(PlacesFragment.class);
        waitUntil("the menu closed", () -> !menuOpen());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void menuShowsTheSignInStateEachTimeItOpens() {
        launch();
        MenuFragment menu = (MenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        activity.showMenu();
        // Signed out, the menu's login button is visible.
        assertTrue(shown(menu.getView().findViewById(R.id.btn_login)));
        activity.toggle();

        // Signing in happens with the menu closed; opening it again must hide the login button and
        // show the new name.
        signIn("Ani Menu");
        activity.showMenu();
        assertFalse(shown(menu.getView().findViewById(R.id.btn_login)));
        assertEquals("Ani Menu", ((TextView) menu.getView().findViewById(R.id.txt_user_name)).getText().toString());
    }

    /** Records what reaches it, standing for a screen that started VK's login on the activity. */
    public static class ResultScreen extends Fragment {
        int requestCode;
        Intent data;

        /**
         * Keeps only the last request code and Intent; the result code is not kept.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.data = data;
        }
    }

    @Test
    public void resultsOfTheActivitysRequestsReachTheScreenOnShow() {
        launch();
        ResultScreen screen = new ResultScreen();
        activity.pushFragment(screen, true, false);
        settle(2);
        assertSame(screen, screen());
        Intent data = new Intent();
        // The request code and the very same Intent must reach the current screen unchanged.
        activity.onActivityResult(282, Activity.RESULT_OK, data);
        assertEquals(282, screen.requestCode);
        assertSame(data, screen.data);
    }

    @Test
    public void gpsManagerGivesTheLatestFixOrNothing() {
        // The location permission is granted before launch so the activity's gpsManager can
        // receive fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        // Before any fix, getLocation is null and both coordinates read 0.0.
        assertNull(activity.gpsManager.getLocation());
        assertEquals(0.0, activity.gpsManager.getLatitude(), 0);
        assertEquals(0.0, activity.gpsManager.getLongitude(), 0);

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.18);
        fix.setLongitude(44.51);
        // A simulated GPS fix; after settle, both coordinates must match it within 1e-9.
        shadowOf(locationManager).simulateLocation(fix);
        settle(2);
        assertEquals(40.18, activity.gpsManager.getLatitude(), 1e-9);
        assertEquals(44.51, activity.gpsManager.getLongitude(), 1e-9);
    }
}
