package com.example.si_aosclient_sys.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * 最近一次已知位置
 */
public class LocationHelper {
	public static double longitude;
	public static double latitude;

	public static void locate(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null)
			location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			longitude = location.getLongitude();
			latitude = location.getLatitude();
		}
	}
}
