/*
 * Builds the menu's map screen around the user's position. onMapReady centres the camera, wires
 * the tap, marker and info-window listeners, and asks WebServiceManager.closedByPlaces for places
 * near that point. Each place becomes a hidden marker whose snippet holds the place's full JSON,
 * and a PicassoMarker shows it once its category icon loads. A map tap sends the tapped point to
 * nearestTour and opens a PanoramaFragment on the answer, while clicking an info window turns the
 * snippet JSON back into a PlaceDetailFragment.
 */
package am.stories360;

import am.stories360.Managers.AppManager;
import am.stories360.Managers.WebServiceManager;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.kml.KmlLayer;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The menu's map: nearby places around the user with their category icons, their info windows
 * leading to the place, a map tap opening the nearest tour, and the KML walk.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    MainActivity mainActivity;
    View viewLoader;
    /**
     * Shared with the request callbacks and onMarkerClick, which all run after onMapReady has set
     * it.
     */
    GoogleMap googleMap;
    /** Picasso keeps its targets weakly, so the markers' targets are kept here. */
    ArrayList<PicassoMarker> markersArray = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        mainActivity = (MainActivity) getActivity();
        mainActivity.showStatusBar();
        viewLoader = view.findViewById(R.id.viewLoader);

        ImageView btnMenu = (ImageView) view.findViewById(R.id.btn_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.showMenu();
            }
        });

        // Shown before the map loads and hidden only when the closedByPlaces request succeeds or
        // fails.
        viewLoader.setVisibility(View.VISIBLE);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        // Shows the user's own position dot but hides the built-in button that recentres the map
        // on it.
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        Location location = mainActivity.gpsManager.getLocation();
        LatLng latLng;
        if (location != null) {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Exactly 0, 0 counts as no fix and is swapped for the fixed fallback point; any other
            // value, even with one coordinate at 0, is kept.
            if (latLng.latitude == 0 && latLng.longitude == 0) {
                latLng = new LatLng(40.177432, 44.514463);
            }
        } else {
            latLng = new LatLng(40.177432, 44.514463);
        }

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f));
        googleMap.setOnMarkerClickListener(this);

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The parameter shadows the outer latLng, so the tour is looked up at the tapped
                // point, not at the user's position.
                viewLoader.setVisibility(View.VISIBLE);
                WebServiceManager.nearestTour(latLng.latitude, latLng.longitude, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        viewLoader.setVisibility(View.INVISIBLE);

                        // A null JSON answer leaves the map as it is; only the loader is hidden.
                        if (response != null) {
                            PanoramaFragment fragment = new PanoramaFragment();
                            fragment.storyInfo = response;
                            mainActivity.pushFragment(fragment, true, true);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        viewLoader.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });

        googleMap.setInfoWindowAdapter(new PlaceInfoWindowAdapter(mainActivity));

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                try {
                    PlaceDetailFragment fragment = new PlaceDetailFragment();
                    // The snippet was filled with the place's whole JSON when its marker was
                    // added, so the detail screen gets the same fields the server sent.
                    fragment.placeInfo = new JSONObject(marker.getSnippet());
                    mainActivity.pushFragment(fragment, true, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Places are looked up around the camera's centre, which is the user's position or the
        // fallback point.
        WebServiceManager.closedByPlaces(latLng.latitude, latLng.longitude, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                // Clearing first removes the markers of an earlier answer, and their old targets
                // go with them; drawKML runs after the loop so the walk is not wiped by this
                // clear.
                googleMap.clear();
                markersArray.clear();

                // at most 20 markers, as the panorama's map shows
                for (int i = 0; i < Math.min(response.length(), 20); i++) {
                    try {
                        JSONObject placeInfo = response.getJSONObject(i);

                        LatLng location = new LatLng(placeInfo.getDouble("latitude"), placeInfo.getDouble("longitude"));
                        Marker marker = googleMap.addMarker(new MarkerOptions()
                                .position(location)
                                .anchor(0.5f, 0.5f)
                                .snippet(placeInfo.toString()));
                        // Hidden until PicassoMarker sets the category icon, so no default pin
                        // shows in the meantime; a failed icon load leaves the marker hidden.
                        marker.setVisible(false);

                        PicassoMarker picassoMarker = new PicassoMarker(marker);
                        Picasso.with(mainActivity).load(AppManager.getInstanse().getCategoryIcon(placeInfo.getString("category_name"))).into(picassoMarker);
                        markersArray.add(picassoMarker);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                drawKML();
                viewLoader.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                viewLoader.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void drawKML() {
        try {
            // Loads the bundled raw KML resource onto the map; a parse or read error is printed
            // and the map keeps its markers.
            KmlLayer layer = new KmlLayer(googleMap, R.raw.doc, mainActivity);
            layer.addLayerToMap();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a place's info window once its logo is loaded, so the window is drawn with it. KML
     * points carry plain text, not a place, and do nothing.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        try {
            // A snippet that is not JSON, as on a KML point, throws here and skips both the loader
            // and the logo load.
            JSONObject placeInfo = new JSONObject(marker.getSnippet());
            viewLoader.setVisibility(View.VISIBLE);

            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    viewLoader.setVisibility(View.INVISIBLE);
                    marker.showInfoWindow();
                    // Zoom 14 matches the zoom the map first opened at.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 14.0f));
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                    viewLoader.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                }
            };
            // Keep a strong reference so Picasso doesn't drop the target
            viewLoader.setTag(target);
            Picasso.with(mainActivity).load(placeInfo.getString("business_logo")).into(target);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returning true consumes the click, so the map neither centres on the marker nor opens
        // its window by itself; the window opens only from onBitmapLoaded above, and a failed logo
        // shows none.
        return true;
    }
}
