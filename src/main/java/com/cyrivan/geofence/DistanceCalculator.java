/*
 * Computes the haversine distance between two latitude/longitude points and converts it to miles,
 * kilometres or metres.
 */
package com.cyrivan.geofence;

/**
 * Great-circle distance between two points, by the haversine formula on a sphere of the Earth's
 * mean radius.
 */
public class DistanceCalculator {

	/**
	 * The distance from (lat1, lon1) to (lat2, lon2), given in degrees, in the unit named: "M" miles,
	 * "K" kilometres, "MTR" metres.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		// Example: one degree of latitude gives 2 × 6371 × asin(sin(0.5°)) ≈ 111.19 km, or about
		// 69.09 miles after the division below.
		double kilometres = 2 * 6371.0 * Math.asin(Math.sqrt(a));
		if ("M".equals(unit)) {
			return kilometres / 1.609344;
		}
		if ("K".equals(unit)) {
			return kilometres;
		}
		// Any unit other than "M" or "K", null included, yields metres.
		return kilometres * 1000;
	}
}
