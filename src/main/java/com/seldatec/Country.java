/*
 * Plain fields for one country: time zone, method strings, latitude and longitude bounds.
 */
package com.seldatec;

class Country {
	double timeZone;
	int from;
	int to;
	String country;
	String fajrAndIshaMethod;
	String juristic;
	int latitudeTop;
	int latitudeBottom;
	int longitudeLeft;
	int longitudeRight;
	String extra;
}
