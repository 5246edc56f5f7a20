// Stand-in for the Google Maps utility library's KmlLayer: reads a KML raw resource and, on
// addLayerToMap, adds each LineString as a polyline and each Point as a marker (titled with its
// Placemark's name, with its description as snippet) to the stand-in GoogleMap. Styles and other geometries are ignored.
package com.google.maps.android.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class KmlLayer {
    private final GoogleMap map;
    private final List<List<LatLng>> lines = new ArrayList<>();
    private final List<MarkerOptions> points = new ArrayList<>();

    public KmlLayer(GoogleMap map, int resourceId, Context context) throws XmlPullParserException, IOException {
        this.map = map;
        InputStream in = context.getResources().openRawResource(resourceId);
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, null);
            String name = null, description = null, geometry = null;
            for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                String tag = p.getName();
                if (tag.equals("Placemark")) {
                    name = null;
                    description = null;
                } else if (tag.equals("description")) {
                    description = p.nextText().trim();
                } else if (tag.equals("name")) {
                    name = p.nextText().trim();
                } else if (tag.equals("LineString") || tag.equals("Point")) {
                    geometry = tag;
                } else if (tag.equals("coordinates") && geometry != null) {
                    List<LatLng> coords = new ArrayList<>();
                    for (String tuple : p.nextText().trim().split("\\s+")) {
                        String[] f = tuple.split(","); // longitude,latitude[,altitude]
                        if (f.length >= 2) coords.add(new LatLng(Double.parseDouble(f[1]), Double.parseDouble(f[0])));
                    }
                    // Name and description apply only if they come before the coordinates inside
                    // the Placemark; the library reads a Placemark's properties wherever they
                    // appear in it.
                    if (geometry.equals("LineString")) lines.add(coords);
                    else if (!coords.isEmpty()) points.add(new MarkerOptions().position(coords.get(0)).title(name).snippet(description));
                    geometry = null;
                }
            }
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("bad KML coordinates: " + e.getMessage());
        } finally {
            in.close();
        }
    }

    public void addLayerToMap() {
        for (List<LatLng> line : lines) map.addPolyline(new PolylineOptions().addAll(line));
        for (MarkerOptions point : points) map.addMarker(point);
    }
}
