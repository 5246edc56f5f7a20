// Stand-in for Google Maps' CameraUpdate: a camera move made by CameraUpdateFactory for GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom; // NaN: keep the map's zoom

    CameraUpdate(LatLng target, float zoom) { this.target = target; this.zoom = zoom; }
}
