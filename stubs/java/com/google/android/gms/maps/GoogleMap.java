// Stand-in for Google Maps' GoogleMap (which needs Play services on a device): a plain map that keeps its
// markers, polylines, camera, my-location flag and listeners. On its SupportMapFragment's view (a
// FrameLayout) each visible marker is a small clickable child view (its icon, else a dot, tagged with
// the Marker) placed around the camera target; the shown info window is the last child, and a new map
// view starts without one. Tapping a marker view calls OnMarkerClickListener, and shows the info
// window when there is none or it returns false; tapping the info window calls
// OnInfoWindowClickListener; tapping the map view elsewhere hides the info window and calls
// OnMapClickListener with the camera target. Polylines are not drawn.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }

    private final List<MapMarker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private boolean myLocation;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClick;
    private OnMapClickListener onMapClick;
    private OnInfoWindowClickListener onInfoWindowClick;
    private FrameLayout frame;
    private MapMarker shown;
    private View infoWindow;

    GoogleMap() { }

    void attach(FrameLayout frame) {
        this.frame = frame;
        shown = null;
        frame.setOnClickListener(v -> {
            if (shown != null) shown.hideInfoWindow();
            if (onMapClick != null) onMapClick.onMapClick(target);
        });
        frame.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> place());
        draw();
    }

    public Marker addMarker(MarkerOptions options) {
        MapMarker marker = new MapMarker(options);
        markers.add(marker);
        draw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options) { };
        polylines.add(line);
        return line;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
        place();
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        setInfoWindow(null, null);
    }

    public void setMyLocationEnabled(boolean enabled) { myLocation = enabled; }
    public boolean isMyLocationEnabled() { return myLocation; }
    public UiSettings getUiSettings() { return uiSettings; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClick = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { onMapClick = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { onInfoWindowClick = l; }

    /** Read-back: the markers, then the polylines, in the order they were added; the camera. */
    public List<Marker> getMarkers() { return new ArrayList<Marker>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public CameraPosition getCameraPosition() { return new CameraPosition(target, zoom); }

    private void setInfoWindow(MapMarker marker, View view) {
        shown = marker;
        infoWindow = view;
        draw();
    }

    /** Rebuilds the map view's children: the visible markers, then the info window. */
    private void draw() {
        if (frame == null) return;
        frame.removeAllViews();
        if (shown != null && !shown.isVisible()) shown = null;
        if (shown == null) infoWindow = null;
        for (MapMarker m : markers) {
            m.view = m.isVisible() ? m.makeView() : null;
            if (m.view != null) frame.addView(m.view, wrap());
        }
        if (infoWindow != null) frame.addView(infoWindow, wrap());
        place();
    }

    private static FrameLayout.LayoutParams wrap() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Places the marker views (and the info window above its marker) around the camera target. */
    private void place() {
        if (frame == null) return;
        // 256 dp for the whole world at zoom 0, doubling with each zoom level; plain degrees both ways
        double scale = 256 * Math.pow(2, zoom) / 360 * frame.getResources().getDisplayMetrics().density;
        for (MapMarker m : markers) {
            if (m.view != null) m.place(frame.getWidth() / 2.0 + (m.getPosition().longitude - target.longitude) * scale,
                    frame.getHeight() / 2.0 - (m.getPosition().latitude - target.latitude) * scale);
        }
    }

    private class MapMarker extends Marker {
        View view;

        MapMarker(MarkerOptions options) { super(options); }

        View makeView() {
            ImageView view = new ImageView(frame.getContext());
            if (icon != null) {
                view.setImageBitmap(icon);
            } else {
                ShapeDrawable dot = new ShapeDrawable(new OvalShape());
                dot.getPaint().setColor(Color.RED);
                int size = (int) (16 * frame.getResources().getDisplayMetrics().density);
                dot.setIntrinsicWidth(size);
                dot.setIntrinsicHeight(size);
                view.setImageDrawable(dot);
            }
            view.setTag(this);
            view.setOnClickListener(v -> {
                if (onMarkerClick == null || !onMarkerClick.onMarkerClick(this)) showInfoWindow();
            });
            return view;
        }

        void place(double x, double y) {
            view.setTranslationX((float) x - anchorU * view.getWidth());
            view.setTranslationY((float) y - anchorV * view.getHeight());
            if (this != shown) return;
            infoWindow.setTranslationX((float) x - infoWindow.getWidth() / 2f);
            infoWindow.setTranslationY(view.getTranslationY() - infoWindow.getHeight());
        }

        @Override
        protected void changed() { draw(); }

        @Override
        public boolean isInfoWindowShown() { return shown == this; }

        /** Asks the adapter (getInfoWindow, then getInfoContents; else the title) for the view to show. */
        @Override
        protected void infoWindow(boolean show) {
            if (!show) {
                if (shown == this) setInfoWindow(null, null);
                return;
            }
            if (!visible || frame == null || !markers.contains(this)) return;
            View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(this);
            if (view == null && infoWindowAdapter != null) view = infoWindowAdapter.getInfoContents(this);
            if (view == null && title != null) {
                TextView text = new TextView(frame.getContext());
                text.setText(title);
                text.setBackgroundColor(Color.WHITE);
                view = text;
            }
            if (view == null) return;
            view.setOnClickListener(v -> {
                if (onInfoWindowClick != null) onInfoWindowClick.onInfoWindowClick(this);
            });
            setInfoWindow(this, view);
        }
    }
}
