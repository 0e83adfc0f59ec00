package com.seldatec;

/**
 * Great-circle helpers on a sphere; all inputs are in degrees.
 */
public class Qibla 
{
	public static double deg2rad(double degval) 
	{
		return degval * Math.PI / 180.0;
	}

	public static double rad2deg(double radval) 
	{
		return radval * 180.0 / Math.PI;
	}

	/**
	 * Computes the Great Circle distance between two points.
	 * 
	 * @param fromLat The "from" location latitude.
	 * @param fromLong The "from" location longitude.
	 * @param toLat The "to" location latitude.
	 * @param toLong The "to" location longitude.
	 * 
	 *  @return The great circle distance between the two given points in nautical miles (1 nm = 1.852 km).
	 *            
	 *      Dist = 60 * 180 * acos{cos(lat1-lat2) - (1-cos(lng1-lng2))cos(lat1)cos(lat2)}/pi  [nm]
	 */
	public static double GreatCircleDistance(double fromLat, double fromLong, double toLat, double toLong) 
	{
		double fromLatRad = deg2rad(fromLat);
		double toLatRad = deg2rad(toLat);
		double fromLongRad = deg2rad(fromLong);
		double toLongRad = deg2rad(toLong);
		// acos returns radians; converting to degrees and multiplying by 60 gives nautical miles,
		// one per arcminute, so a 1 degree separation gives 60.
		double distance = rad2deg(Math.acos(Math.cos(fromLatRad - toLatRad)
				- (1.0 - Math.cos(fromLongRad - toLongRad)) * Math.cos(fromLatRad) * Math.cos(toLatRad)) * 60.0);
		return distance;
	}

	/**
	 * Determines the direction based on the Great Circle method.
	 * 
	 * @param fromLat The "from" location latitude.
	 * @param fromLong The "from" location longitude.
	 * @param toLat The "to" location latitude.
	 * @param toLong The "to" location longitude.
	 * @param distance The distance between points 1 and 2 in nautical miles, as computed by GreatCircleDistance().
	 * 
	 *   @return The great circle direction between the two given points in degrees.
	 */
	public static double GreatCircleDirection(double fromLat, double fromLong, double toLat, double toLong, double distance) 
	{
		double centralAngle;
		fromLat = deg2rad(fromLat);
		toLat = deg2rad(toLat);
		// Turns the distance back into a central angle in radians, the inverse of the scaling done
		// in GreatCircleDistance; a distance of 60 gives one degree.
		centralAngle = deg2rad(distance / 60.0);
		fromLong = deg2rad(fromLong);
		toLong = deg2rad(toLong);

		// Gives the bearing in [0, pi] without telling east from west; at the same point, or at
		// exactly opposite points, sin(centralAngle) is 0 and the result is NaN.
		double result = Math.acos((Math.sin(toLat) - Math.cos(centralAngle + fromLat - Math.PI / 2.0)) / (Math.cos(fromLat) * Math.sin(centralAngle))
				+ 1);

		double l = Math.abs(toLong - fromLong);

		// When the target lies to the west, measured the short way around the globe, the angle is
		// mirrored so the bearing covers the full 0 to 360 degrees.
		if ((l < Math.PI && toLong < fromLong) || (l > Math.PI && toLong > fromLong))
			result = 2 * Math.PI - result;

		return rad2deg(result);
	}

	// =============== Qibla direction in degree, given a lat, lng

	private final static double kaabaLat = 21.422501;
	private final static double kaabaLng = 39.826182;

	/**
	 * Computes the direction to the Kaaba from the north based on the Great Circle method.
	 * 
	 * @param latitude The "from" location latitude.
	 * @param longitude The "from" location longitude.
	 * 
	 *   @return the direction from the north in degree to the Kaaba.
	 */
	public static double getQiblaDirection(double latitude, double longitude) 
	{
		double distance;
		double direction;
		
		// Compute the great circle direction from the given location to the Kaaba.
		distance = Qibla.GreatCircleDistance(latitude, longitude, kaabaLat, kaabaLng);
		// The distance must come from GreatCircleDistance, because GreatCircleDirection expects
		// nautical miles.
		direction = Qibla.GreatCircleDirection(latitude, longitude, kaabaLat, kaabaLng, distance);
		return direction;
	}

	// =============== Qibla other position, given a lat, lng

	/**
	 * Computes the accurate Great Circle distance between two points.
	 * 
	 * @param fromLat The "from" location latitude.
	 * @param fromLong The "from" location longitude.
	 * @param toLat The "to" location latitude.
	 * @param toLong The "to" location longitude.
	 * 
	 * @return The accurate great circle distance between the two given points.
	 */
	public static double AccurateDistanceKm(double fromLat, double fromLong, double toLat, double toLong) 
	{
		final double radius = 6371; // km

		double fromLatRad = deg2rad(fromLat);
		double fromLongRad = deg2rad(fromLong);
		double toLatRad = deg2rad(toLat);
		double toLongRad = deg2rad(toLong);

		// Spherical law of cosines; rounding can push the argument slightly past 1 for nearly
		// equal points, and acos then returns NaN.
		double radian = Math.acos(Math.sin(fromLatRad) * Math.sin(toLatRad) + Math.cos(fromLatRad) * Math.cos(toLatRad) * Math.cos(fromLongRad - toLongRad));

		// With the 6371 km radius, a central angle of 0.1 radian gives 637.1 km.
		double distanceKm = radius * radian;

		return distanceKm;
	}

	/**
	 * Computes the approximate Great Circle distance between two points.
	 * 
	 * @param fromLat The "from" location latitude.
	 * @param fromLong The "from" location longitude.
	 * @param toLat The "to" location latitude.
	 * @param toLong The "to" location longitude.
	 * 
	 *  @return The approximate great circle distance between the two given points.
	 */
	public static double ApproximateDistanceKm(double fromLat, double fromLong, double toLat, double toLong) 
	{
		// 1 degree of latitude is approximately 110.852km
		final double oneDegreeOfLatInKm = 110.852;
		
		// 1 degree of longitude at equator is approximately 111.32km
		final double oneDegreeOfLongInKm = 111.32; 
		
		// 1 degree of longitude at angle is approximately 111.32 * cos(angle)
		return Math.abs(fromLat - toLat) * oneDegreeOfLatInKm + Math.abs(fromLong - toLong) * oneDegreeOfLongInKm * Math.cos(deg2rad(fromLat));
	}

	// =============== End Qibla other position, given a lat, lng
}
