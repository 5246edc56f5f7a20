/*
 * Checks the directions screen from start to finish. The test fetches places near a fixed position
 * from the web service, opens the sixth one as a place detail, and taps its right-hand button. It
 * then reads the map that the directions screen draws. The route is expected to be one polyline
 * from the user to the place, with one marker at each end and the loader hidden.
 */
package am.stories360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.junit.Test;

import am.stories360.Managers.WebServiceManager;

public class MapDirectionFragmentTest extends ScreenTestBase {

    @Test
    public void placeDirectionsDrawTheRouteFromTheUserToThePlace() throws Exception {
        launch();
        // A one-element array lets the anonymous handler pass the response out. The inner class
        // can only capture effectively final locals, so it writes into the array instead.
        final JSONArray[] places = new JSONArray[1];
        WebServiceManager.closedByPlaces(40.177432, 44.514463, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                places[0] = response;
            }
        });
        waitUntil("places", () -> places[0] != null);
        PlaceDetailFragment detail = new PlaceDetailFragment();
        detail.placeInfo = places[0].getJSONObject(5);
        activity.pushFragment(detail, true, true);
        screen(PlaceDetailFragment.class);
        // Tapping the button waits until the detail's placeInfo has a business_data key, which
        // shows that the screen's own load of the place has finished.
        waitUntil("place details", () -> detail.placeInfo.has("business_data"));
        click(detail, R.id.btn_right);

        MapDirectionFragment directions = screen(MapDirectionFragment.class);
        waitUntil("route", () -> directions.googleMap != null && directions.googleMap.getPolylines().size() == 1);
        LatLng user = new LatLng(40.177432, 44.514463);
        LatLng place = new LatLng(detail.placeInfo.getDouble("latitude"), detail.placeInfo.getDouble("longitude"));
        assertEquals(user, directions.googleMap.getMarkers().get(0).getPosition());
        assertEquals(place, directions.googleMap.getMarkers().get(1).getPosition());
        assertEquals(2, directions.googleMap.getMarkers().size());
        List<LatLng> route = directions.googleMap.getPolylines().get(0).getPoints();
        // Three points are expected. The middle point takes the place's latitude and the user's
        // longitude, so the path runs north or south first and then east or west.
        assertEquals(Arrays.asList(user, new LatLng(place.latitude, user.longitude), place), route);
        assertFalse(shown(directions.viewLoader));
    }
}
