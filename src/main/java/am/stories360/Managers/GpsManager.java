package am.stories360.Managers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Follows the GPS and network providers; the callers fall back to Yerevan when there is no fix
 * (getLocation() null, or 0.0, 0.0).
 */
public class GpsManager implements LocationListener {

	private LocationManager locationManager;
	private Location lastLocation;

	public GpsManager(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		start();
	}

	/**
	 * Listens to both providers; does nothing for a provider that is missing or not permitted
	 * yet, so it is called again once the permission is granted.
	 */
	public void start() {
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				locationManager.requestLocationUpdates(provider, 1000, 0, this);
			} catch (SecurityException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The latest fix, else the last known one of either provider, else null.
	 */
	public Location getLocation() {
		if (lastLocation != null) {
			return lastLocation;
		}
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public double getLatitude() {
		Location location = getLocation();
		return location != null ? location.getLatitude() : 0.0;
	}

	public double getLongitude() {
		Location location = getLocation();
		return location != null ? location.getLongitude() : 0.0;
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
