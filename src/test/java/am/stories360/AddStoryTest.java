/*
 * Robolectric checks of adding a story, driven through the real activity with the ScreenTestBase
 * helpers. Two tests pick a spot in the panorama and send the form, one from the menu while signed
 * out and one from the feed while signed in, then check that the story reaches the panorama card
 * and the top of the feed. The third puts the device far from any tour and checks that
 * DetectLocationFragment alerts and shows back or menu depending on where it was opened.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AddStoryTest extends ScreenTestBase {

    @Test
    public void signedOutUserAddsStoryFromMenu() throws Exception {
        launch();
        screen(MainFragment.class);
        menu(R.id.btn_addstory);
        PanoramaFragment panorama = screen(PanoramaFragment.class);
        assertEquals(201, panorama.pointNumber); // Republic Square, nearest to Yerevan's centre

        clickSpot(panorama);
        // While signed out, picking a spot asks for sign-in first; after signing in, back returns
        // to the add-story form rather than to the panorama.
        waitUntil("sign-in asked", () -> screen() instanceof LoginFragment);
        signIn("Ada Adder");
        activity.onBackPressed();
        AddStoryFragment form = screen(AddStoryFragment.class);

        // Sending with empty fields must raise an alert and keep the same form instance on screen.
        click(form, R.id.btn_send);
        assertAlert();
        assertTrue(screen() == form);

        send(form, "Bench by the fountain");
        panorama = screen(PanoramaFragment.class);
        // Worked values: clickSpot's URL ends in /12.5/-3.25, and these come back as the story's
        // ath and atv.
        assertEquals(12.5, panorama.storyInfo.getDouble("ath"), 0);
        assertEquals(-3.25, panorama.storyInfo.getDouble("atv"), 0);
        assertEquals(201, panorama.storyInfo.getInt("point_number"));
        TextView cardTitle = (TextView) panorama.getView().findViewById(R.id.txt_story_title);
        waitUntil("story on the card", () -> "Bench by the fountain".equals(cardTitle.getText().toString()));

        menu(R.id.btn_stories);
        assertFirstInFeed(screen(MainFragment.class), "Bench by the fountain");
    }

    @Test
    public void storyAddedFromFeedShowsThereOnBack() throws Exception {
        launch();
        signIn("Feed Adder");
        MainFragment feed = screen(MainFragment.class);
        waitUntil("feed", () -> feed.storyArray.length() > 0);
        click(feed, R.id.btn_right);
        PanoramaFragment panorama = screen(PanoramaFragment.class);

        clickSpot(panorama);
        send(screen(AddStoryFragment.class), "Evening on the square");
        screen(PanoramaFragment.class);
        activity.onBackPressed();
        // Back must return to the very feed instance opened at the start, which then shows the new
        // story first.
        assertTrue(screen(MainFragment.class) == feed);
        assertFirstInFeed(feed, "Evening on the square");
    }

    @Test
    public void noTourNearbyIsSaid() {
        // Granted before launch so GpsManager's update requests are not refused and the simulated
        // fix can reach the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location london = new Location(LocationManager.GPS_PROVIDER);
        london.setLatitude(51.5007);
        london.setLongitude(-0.1246);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(london);
        launch();

        click(screen(MainFragment.class), R.id.btn_right);
        DetectLocationFragment detect = screen(DetectLocationFragment.class);
        waitUntil("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertAlert();
        // Opened from the feed's right button, the screen offers back and hides the menu button;
        // opened from the menu, it is the other way round.
        assertFalse(shown(detect.getView().findViewById(R.id.viewLoader)));
        assertTrue(shown(detect.getView().findViewById(R.id.btn_back)));
        assertFalse(shown(detect.getView().findViewById(R.id.btn_menu)));
        click(detect, R.id.btn_back);
        screen(MainFragment.class);

        menu(R.id.btn_addstory);
        detect = screen(DetectLocationFragment.class);
        waitUntil("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shown(detect.getView().findViewById(R.id.btn_menu)));
        assertFalse(shown(detect.getView().findViewById(R.id.btn_back)));
    }

    private void menu(int row) {
        activity.showMenu();
        click(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame), row);
    }

    private void clickSpot(PanoramaFragment panorama) {
        WebView webView = (WebView) panorama.getView().findViewById(R.id.panoWebView);
        // Feeds the panorama's WebViewClient the URL its page would load on a tap, as if the user
        // had picked that spot.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "stories360://clicked/12.5/-3.25");
        settle(2);
    }

    private void send(AddStoryFragment form, String title) {
        ((EditText) form.getView().findViewById(R.id.txt_title)).setText(title);
        ((EditText) form.getView().findViewById(R.id.txt_description)).setText("Told where it happened.");
        click(form, R.id.btn_send);
    }

    private void assertAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert != null && alert.isShowing());
        alert.dismiss();
        // Resetting clears the latest dialog, so a later wait on getLatestAlertDialog waits for a
        // new one.
        ShadowAlertDialog.reset();
    }

    private void assertFirstInFeed(MainFragment feed, String title) {
        ListView list = (ListView) feed.getView().findViewById(R.id.stories_list_view);
        // Checks only the first child row, so the title must be on top, not merely somewhere in
        // the list.
        waitUntil(title + " first in the feed", () -> list.getChildCount() > 0
                && title.equals(((TextView) list.getChildAt(0).findViewById(R.id.txt_story_title)).getText().toString()));
    }
}
