/*
 * Exercises the panorama screen opened from the first story in the main feed through its 360
 * button. Links of the stories360 scheme go straight to the web view's client through link(). The
 * tests then check the URLs loaded back into the web view and the cards and screens that open.
 * They also cover the embedded map with its place markers and info windows, the share menu, and
 * the changes made when the orientation turns. Every test starts with open(), which stores the
 * screen in the pano field that all helpers read.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;


public class PanoramaFragmentTest extends ScreenTestBase {

    /**
     * Set by open() and reassigned after screens are popped, because the helpers below read it
     * each time.
     */
    private PanoramaFragment pano;

    /** Opens the panorama of the feed's first story with its 360 button. */
    private void open() {
        launch();
        ListView feed = screen(MainFragment.class).getView().findViewById(R.id.stories_list_view);
        // The feed must have at least one row laid out before its first row's 360 button can be
        // tapped.
        waitUntil("feed", () -> feed.getChildCount() > 0);
        feed.getChildAt(0).findViewById(R.id.btn_360).performClick();
        pano = screen(PanoramaFragment.class);
    }

    private boolean link(String url) {
        // Calls the client's shouldOverrideUrlLoading directly, as if the page had navigated to
        // the URL. It returns whether the client handled it, after settling briefly.
        boolean handled = shadowOf(pano.panoWebView).getWebViewClient().shouldOverrideUrlLoading(pano.panoWebView, url);
        settle(2);
        return handled;
    }

    private String lastUrl() {
        // The last URL loaded into the web view is how the javascript calls the screen makes are
        // observed.
        return shadowOf(pano.panoWebView).getLastLoadedUrl();
    }

    @Test
    public void feedRowOpensItsTourWhoseLinksChangeTheTourAndOpenStoriesAndPlaces() throws Exception {
        open();
        // The tour is loaded by appending the story's point number to the embed URL.
        assertEquals("http://panorama-tours.example/mobilembed_v2/" + pano.storyInfo.getInt("point_number"), lastUrl());
        assertEquals(pano.storyInfo.getString("point_name_en"), text(pano.getView(), R.id.panoTitle));
        // The client handles a point link and switches the tour to that point, so the title
        // changes to that tour's name.
        assertTrue(link("stories360://point/204"));
        waitUntil("tour title", () -> text(pano.getView(), R.id.panoTitle).equals("Opera Square"));

        // A business link sends a rotateToStory call with that id and shows the place card.
        // Tapping the card opens the place with the same id.
        link("stories360://101/business");
        waitUntil("place card", () -> shown(pano.storyInfoCard));
        assertEquals("javascript:rotateToStory(101)", lastUrl());
        pano.storyInfoCard.performClick();
        assertEquals(101, screen(PlaceDetailFragment.class).placeInfo.getInt("business_story_id"));
        activity.popFragment();
        // Popping returns to the panorama, which is looked up again before the next link.
        pano = screen(PanoramaFragment.class);

        // A story link does the same for a story, and its card opens the story detail with that
        // id.
        link("stories360://3/story");
        waitUntil("story card", () -> text(pano.storyInfoCard, R.id.txt_story_title).equals("Old manuscripts of Matenadaran"));
        assertEquals("javascript:rotateToStory(3)", lastUrl());
        pano.storyInfoCard.performClick();
        assertEquals(3, screen(StoryDetailFragment.class).storyInfo.getInt("story_id"));
    }

    @Test
    public void aClickedSpotAddsAStoryThereOnceSignedIn() {
        open();
        link("stories360://point/204");
        // A clicked link carries two numbers that end up in the add screen's ath and atv fields.
        // Signed out, it first pushes the login screen.
        link("stories360://clicked/12.5/-3.25");
        pushed(LoginFragment.class);
        signIn("Pano Adder");
        // After sign-in, popping the login screen leads on to the add screen. That screen holds
        // the clicked spot, the current point 204 from the earlier link, and this panorama as its
        // panoramaFragment.
        activity.popFragment();
        AddStoryFragment add = pushed(AddStoryFragment.class);
        assertEquals(12.5f, add.ath, 0);
        assertEquals(-3.25f, add.atv, 0);
        assertEquals(204, add.pointNumber);
        assertSame(pano, add.panoramaFragment);

        // Leaving the add screen without a story returns to this same panorama, which stays
        // current after settling.
        activity.popFragment();
        screen(PanoramaFragment.class);
        settle(5);
        assertSame(pano, screen());
        // Once signed in, a click goes straight to the add screen, and a negative first number is
        // kept as it is.
        link("stories360://clicked/-40/7");
        assertEquals(-40f, pushed(AddStoryFragment.class).ath, 0);
    }

    /**
     * Finds a marker view by searching its JSON snippet for the id followed by a comma. The comma
     * keeps id 10 from matching 101. It throws an AssertionError if no snippet has that id
     * followed by a comma.
     */
    private View marker(ViewGroup map, int placeId) {
        for (int i = 0; i < map.getChildCount(); i++) {
            Object tag = map.getChildAt(i).getTag();
            if (tag instanceof Marker && ((Marker) tag).getSnippet().contains("\"business_story_id\":" + placeId + ",")) {
                return map.getChildAt(i);
            }
        }
        throw new AssertionError("no marker of place " + placeId);
    }

    /** Taps the marker of that place; returns the info window it shows. */
    private View infoWindow(ViewGroup map, int placeId) {
        marker(map, placeId).performClick();
        // The wait looks the marker up again on each check instead of holding the view from the
        // click.
        waitUntil("info window of place " + placeId, () -> ((Marker) marker(map, placeId).getTag()).isInfoWindowShown());
        // The info window is taken as the map's last child.
        return map.getChildAt(map.getChildCount() - 1);
    }

    /** The visible place markers (their snippet is the place) that are not among those given. */
    private long shownPlaces(List<Marker> except) {
        // A place marker is told apart by a snippet that starts with a brace. Markers in the
        // except list are left out, so passing the markers from an earlier visit counts only those
        // added since.
        return pano.googleMap.getMarkers().stream()
                .filter(m -> m.isVisible() && m.getSnippet().startsWith("{") && !except.contains(m)).count();
    }

    @Test
    public void mapShowsNearbyPlacesWithTheirInfoWindows() throws Exception {
        open();
        click(pano, R.id.btn_location_open);
        assertTrue(shown(pano.mapLayout));
        ViewGroup map = pano.getView().findViewById(R.id.map);
        // An empty list excludes nothing, so all 15 visible place markers count.
        waitUntil("place markers", () -> pano.googleMap != null && shownPlaces(Arrays.asList()) == 15);

        View window = infoWindow(map, 106);
        assertEquals("Cascade Cafe", text(window, R.id.txt_title));
        // Cascade Cafe has neither phone nor website, so both rows are hidden in its window.
        assertFalse(shown(window.findViewById(R.id.txt_phone)) || shown(window.findViewById(R.id.txt_website)));

        window = infoWindow(map, 101);
        // The window of place 101 shows its website, and tapping the window opens that place's
        // detail.
        assertEquals("old-yerevan-tavern.example", text(window, R.id.txt_website));
        window.performClick();
        assertEquals(101, screen(PlaceDetailFragment.class).placeInfo.getInt("business_story_id"));

        // The markers from before leaving are kept, so the wait below counts only the 15 places
        // added after coming back.
        List<Marker> before = pano.googleMap.getMarkers();
        activity.onBackPressed();
        assertSame(pano, screen(PanoramaFragment.class));
        click(pano, R.id.btn_location_open);
        ViewGroup back = pano.getView().findViewById(R.id.map);
        waitUntil("markers after the place", () -> shownPlaces(before) == 15);
        assertEquals("Cascade Cafe", text(infoWindow(back, 106), R.id.txt_title));
    }

    @Test
    public void mapTapOpensTheTourNearestTheCameraIfOneIsNear() {
        open();
        waitUntil("nearby places", () -> pano.placesArray.length() > 0);
        // The map camera starts at the fixed user position.
        assertEquals(new LatLng(40.177432, 44.514463), pano.googleMap.getCameraPosition().target);
        View map = pano.getView().findViewById(R.id.map);

        // Far from any tour, a map tap shows the loader, then hides it and leaves the panorama as
        // the current screen.
        pano.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.85, 2.35), 14));
        map.performClick();
        assertTrue(shown(pano.viewLoader));
        waitUntil("no tour here", () -> !shown(pano.viewLoader));
        settle(5);
        assertSame(pano, screen());

        // Near a tour, the same tap opens a new panorama, whose title is that tour's name.
        pano.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.1912, 44.5152), 14));
        map.performClick();
        waitUntil("next panorama", () -> screen() instanceof PanoramaFragment && screen() != pano);
        assertEquals("Cascade", text(screen(PanoramaFragment.class).getView(), R.id.panoTitle));
    }

    private void shareTo(String choice) {
        click(pano, R.id.btn_share);
        // The share menu is the latest dialog. Every list item equal to the choice is clicked,
        // then the test settles.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).equals(choice)) items.performItemClick(null, i, i);
        }
        settle(2);
    }

    @Test
    public void shareChoicesStartTwitterAndGooglePlus() throws Exception {
        open();
        // Both share targets are expected to get this title and the tour's share URL.
        String name = "360 Stories | " + pano.storyInfo.getString("point_name_en");
        String link = pano.storyInfo.getString("tour_share_url");
        shareTo("Twitter");
        // Twitter starts an activity whose data URI carries the title as the text parameter and
        // the link as the url parameter.
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals(name, tweet.getData().getQueryParameter("text"));
        assertEquals(link, tweet.getData().getQueryParameter("url"));

        shareTo("Google +");
        Intent post = shadowOf(activity).getNextStartedActivity();
        // Google + goes out as a send intent with the title and link joined by one space.
        assertEquals(Intent.ACTION_SEND, post.getAction());
        assertEquals(name + " " + link, post.getStringExtra(Intent.EXTRA_TEXT));
    }

    private List<String> rotate(String qualifiers) {
        // The web view's AndroidWebView shadow records every URL, so the calls made by one
        // rotation are those after the size taken here.
        List<String> urls = ((AndroidWebView) Shadow.extract(pano.panoWebView)).urls;
        int before = urls.size();
        // Setting the qualifiers changes the orientation, and the activity is then handed the new
        // configuration directly.
        RuntimeEnvironment.setQualifiers(qualifiers);
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        return urls.subList(before, urls.size());
    }

    @Test
    public void hotspotButtonTogglesTheHotspotsAndLandscapeEntersVr() {
        open();
        click(pano, R.id.btn_show_hide);
        // The first tap hides the hotspots and swaps the button's background to the show icon, and
        // the second tap shows them again.
        assertEquals("javascript:hideShowHotspots(false)", lastUrl());
        assertEquals(R.drawable.icon_show, shadowOf(pano.btnShowHide.getBackground()).getCreatedFromResId());
        click(pano, R.id.btn_show_hide);
        assertEquals("javascript:hideShowHotspots(true)", lastUrl());

        // Landscape sends the VR call with true, then the add-icon call with true, and hides the
        // top bar. Portrait sends both calls with false and shows the bar again.
        assertEquals(Arrays.asList("javascript:krpanoOpenVR('true');", "javascript:hideShowStoryAddIcon(true)"), rotate("+land"));
        assertFalse(shown(pano.topBar));
        assertEquals(Arrays.asList("javascript:krpanoOpenVR('false');", "javascript:hideShowStoryAddIcon(false)"), rotate("+port"));
        assertTrue(shown(pano.topBar));
    }
}
