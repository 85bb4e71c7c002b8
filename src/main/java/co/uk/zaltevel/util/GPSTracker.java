package co.uk.zaltevel.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The last known position, from GPS or else the network. Both stay 0 when none is known.
 */
public class GPSTracker {
	public double latitude;
	public double longitude;

	public GPSTracker(Context context) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null)
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
