/*
 * Drives the map screen opened from the side menu and checks what it shows and where its taps
 * lead. Each marker view inside the map's child fragment view carries its Marker as a tag. The
 * helpers split these into place markers, whose title is null, and titled KML points. The test
 * taps a KML point, then the map itself, then a place's info window. Between these steps,
 * backToTheMap returns to a fresh map and waits for its places before the next tap.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import am.stories360.Managers.AppManager;

public class MapFragmentTest extends ScreenTestBase {

    @Test
    public void menuMapShowsNearbyPlacesLeadingToThePlaceAndTheNearestTour() throws Exception {
        launch();
        waitUntil("categories", () -> AppManager.getInstanse().allCategories.length() > 0);
        activity.showMenu();
        click(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame), R.id.btn_map);
        MapFragment map = screen(MapFragment.class);
        // The test waits for all 15 place markers, then checks that the first one's image is a
        // bitmap rather than only a laid-out view.
        waitUntil("the 15 places with their icons", () -> placeViews(map).size() == 15);
        assertTrue(((ImageView) placeViews(map).get(0)).getDrawable() instanceof BitmapDrawable);
        assertEquals(new LatLng(40.177432, 44.514463), map.googleMap.getCameraPosition().target);
        // The map also shows exactly one polyline.
        assertEquals(1, map.googleMap.getPolylines().size());
        assertFalse(shown(map.viewLoader));

        View kmlPoint = null;
        // This keeps the last titled marker view. If no marker had a title, kmlPoint stays null
        // and the click below throws a NullPointerException.
        for (View v : views(map)) if (((Marker) v.getTag()).getTitle() != null) kmlPoint = v;
        kmlPoint.performClick();
        // After settling, the map must still be the current screen, which shows that tapping a KML
        // point opens nothing.
        settle(5);
        assertSame(map, screen());

        mapView(map).performClick();
        PanoramaFragment panorama = screen(PanoramaFragment.class);
        // A tap on the map itself opens a panorama, and point 201 is the tour expected for it.
        assertEquals(201, panorama.storyInfo.getInt("point_number"));

        MapFragment again = backToTheMap();
        // A place marker's snippet is the place as JSON, so the id to expect is read from it
        // before the tap.
        JSONObject place = new JSONObject(((Marker) placeViews(again).get(0).getTag()).getSnippet());
        infoWindow(again, 0).performClick();
        PlaceDetailFragment detail = screen(PlaceDetailFragment.class);
        assertEquals(place.getInt("business_story_id"), detail.placeInfo.getInt("business_story_id"));

        // For the second place, only the title is checked, through the assertion inside
        // infoWindow.
        infoWindow(backToTheMap(), 1);
    }

    /** Goes back to the map and waits for its places. */
    private MapFragment backToTheMap() {
        activity.onBackPressed();
        MapFragment map = screen(MapFragment.class);
        // The back press may give a new map instance, so it is looked up again. The wait needs
        // both the loader hidden and all 15 places back.
        waitUntil("places on the map", () -> !shown(map.viewLoader) && placeViews(map).size() == 15);
        return map;
    }

    /** Taps the place marker at that index; returns its info window, which names that place. */
    private View infoWindow(MapFragment map, int index) throws Exception {
        // The Marker is read before the click, so the wait can ask that same marker whether its
        // window is showing.
        Marker marker = (Marker) placeViews(map).get(index).getTag();
        placeViews(map).get(index).performClick();
        waitUntil("info window", marker::isInfoWindowShown);
        // The info window is taken as the map view's last child, that is, the view added most
        // recently.
        View window = mapView(map).getChildAt(mapView(map).getChildCount() - 1);
        assertEquals(new JSONObject(marker.getSnippet()).getString("business_story_name"), text(window, R.id.txt_title));
        return window;
    }

    private static ViewGroup mapView(MapFragment map) {
        // The map lives in a child fragment with id map. Its root view is the ViewGroup whose
        // children are the marker views.
        return (ViewGroup) map.getChildFragmentManager().findFragmentById(R.id.map).getView();
    }

    /** The map's marker views (each tagged with its Marker). */
    private static List<View> views(MapFragment map) {
        List<View> views = new ArrayList<>();
        ViewGroup mapView = mapView(map);
        for (int i = 0; i < mapView.getChildCount(); i++) {
            // Only children tagged with a Marker count, and all other children are skipped.
            if (mapView.getChildAt(i).getTag() instanceof Marker) views.add(mapView.getChildAt(i));
        }
        return views;
    }

    /** The place markers' views: the KML points have a title, the places none. */
    private static List<View> placeViews(MapFragment map) {
        List<View> places = new ArrayList<>();
        for (View v : views(map)) if (((Marker) v.getTag()).getTitle() == null) places.add(v);
        return places;
    }
}
