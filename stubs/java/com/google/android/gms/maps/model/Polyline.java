// Stand-in for Google Maps' Polyline: a line kept by the stand-in GoogleMap (kept, not drawn).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Polyline {
    protected final List<LatLng> points;
    protected final float width;
    protected final int color;

    protected Polyline(PolylineOptions o) {
        points = Collections.unmodifiableList(new ArrayList<>(o.points));
        width = o.width;
        color = o.color;
    }

    public List<LatLng> getPoints() { return points; }
    public float getWidth() { return width; }
    public int getColor() { return color; }
}
