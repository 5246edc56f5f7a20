// Stand-in for Google Maps' UiSettings: only the my-location button flag, kept (there is no button).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButton = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
}
