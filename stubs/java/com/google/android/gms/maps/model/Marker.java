// Stand-in for Google Maps' Marker: a marker on the stand-in GoogleMap. Only the map makes them; it
// overrides the protected hooks so that changes redraw it and the info window shows over it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class Marker {
    protected final LatLng position;
    protected final String title, snippet;
    protected final float anchorU, anchorV;
    protected Bitmap icon; // null: drawn as a plain dot
    protected boolean visible = true;

    protected Marker(MarkerOptions o) {
        position = o.position;
        title = o.title;
        snippet = o.snippet;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; changed(); }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon == null ? null : icon.bitmap; changed(); }
    public void showInfoWindow() { infoWindow(true); }
    public void hideInfoWindow() { infoWindow(false); }
    public boolean isInfoWindowShown() { return false; }

    /** Called after the icon or visibility changed. */
    protected void changed() { }
    protected void infoWindow(boolean show) { }
}
