/*
 * Shows a route on a Google map from the user's position to the place in placeInfo. onCreateView
 * sets up the screen and asks the child SupportMapFragment for its map. onMapReady then works out
 * the start point from MainActivity's GpsManager, marks both ends and calls
 * WebServiceManager.rounting. The JSON answer goes to drawRoute, which turns its steps into one
 * polyline. The loader view stays up for the length of the routing request and is hidden on
 * success or failure.
 */
package am.stories360;

import am.stories360.Managers.WebServiceManager;

import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Directions from the user to a place: both marked on the map, with the route Google's
 * directions answer gives drawn through its steps.
 */
public class MapDirectionFragment extends Fragment implements OnMapReadyCallback {
    /** The place, with its latitude and longitude; set by the caller. */
    public JSONObject placeInfo;
    /**
     * Set in onCreateView before getMapAsync, so onMapReady and the route callbacks can use it;
     * the cast requires the host activity to be MainActivity.
     */
    MainActivity mainActivity;
    View viewLoader;
    /**
     * Kept so drawRoute, which runs later from the request callback, draws on the same map.
     */
    GoogleMap googleMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.fragment_map_direction, container, false);
        mainActivity = (MainActivity) getActivity();
        mainActivity.showStatusBar();
        viewLoader = view.findViewById(R.id.viewLoader);

        ImageView btnBack = (ImageView) view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.popFragment();
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called back once the map is available, after this view has been returned.
        mapFragment.getMapAsync(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        Location location = mainActivity.gpsManager.getLocation();
        LatLng from;
        if (location != null) {
            from = new LatLng(location.getLatitude(), location.getLongitude());
            // A location of exactly 0, 0 counts as no fix: lat 0, lng 0 falls back to the fixed
            // point below, while lat 0, lng 10 is kept.
            if (from.latitude == 0 && from.longitude == 0) {
                from = new LatLng(40.177432, 44.514463);
            }
        } else {
            from = new LatLng(40.177432, 44.514463);
        }

        try {
            // Read before any marker is added, so a placeInfo without latitude or longitude throws
            // here and the catch leaves the map empty with no request sent.
            LatLng to = new LatLng(placeInfo.getDouble("latitude"), placeInfo.getDouble("longitude"));
            googleMap.addMarker(new MarkerOptions().position(from));
            googleMap.addMarker(new MarkerOptions().position(to));
            // The camera centres on the start point, not on the place, at zoom 14.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(from, 14.0f));

            viewLoader.setVisibility(View.VISIBLE);
            WebServiceManager.rounting(from, to, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    viewLoader.setVisibility(View.INVISIBLE);
                    drawRoute(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    viewLoader.setVisibility(View.INVISIBLE);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** A line from the first step's start through each step's end, on the first route's first leg. */
    private void drawRoute(JSONObject response) {
        try {
            JSONArray steps = response.getJSONArray("routes").getJSONObject(0)
                    .getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
            PolylineOptions polylineOptions = new PolylineOptions().width(8).color(mainActivity.getResources().getColor(R.color.blue_360));
            // Example: three steps give four points, step 0's start followed by the ends of steps
            // 0, 1 and 2. An empty routes, legs or steps array throws in the chain above or yields
            // no points, and nothing useful is drawn.
            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.getJSONObject(i);
                if (i == 0) {
                    polylineOptions.add(latLng(step.getJSONObject("start_location")));
                }
                polylineOptions.add(latLng(step.getJSONObject("end_location")));
            }
            googleMap.addPolyline(polylineOptions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static LatLng latLng(JSONObject location) throws JSONException {
        // Direction answers use lat and lng keys, unlike the latitude and longitude keys of
        // placeInfo.
        return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
    }
}
