/*
 * Takes one snapshot of the last known device position when constructed, from the first enabled
 * provider that holds a fix, with GPS ahead of network. The getters read that snapshot, and
 * showSettingsAlert lets a caller with no window warn the user when both providers are off.
 */
package com.cyrivan.geofence;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Toast;

/**
 * Reads the device position that the location providers hold: GPS first, then network. Only
 * providers that are on count.
 */
public class GPSTracker {
	Context context;
	Location location;
	boolean canGetLocation = false;

	public GPSTracker(Context context) {
		this.context = context;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Order matters: GPS is asked first, and network fills in only when GPS is off or holds no
		// fix.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			if (locationManager.isProviderEnabled(provider)) {
				// This is set for any enabled provider, even one with no fix, so canGetLocation
				// can be true while the getters return 0.
				canGetLocation = true;
				if (location == null) {
					location = locationManager.getLastKnownLocation(provider);
				}
			}
		}
	}

	/** Whether GPS or network location is on. */
	public boolean canGetLocation() {
		return canGetLocation;
	}

	/** The latitude of the position, or 0 while no provider holds one. */
	public double getLatitude() {
		return location != null ? location.getLatitude() : 0;
	}

	/** The longitude of the position, or 0 while no provider holds one. */
	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	/**
	 * Asks the user to turn location on in Settings. A Toast needs no activity window, so the
	 * service can show it.
	 */
	public void showSettingsAlert() {
		Toast.makeText(context, "Location is off. Turn it on in Settings.", Toast.LENGTH_LONG).show();
	}
}
