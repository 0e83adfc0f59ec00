/*
 * Per-city settings with defaults: district-file flag and name, time zone and DST, Fajr/Isha
 * method strings, district coordinates as strings, and a six-entry adjustment array.
 */
package com.seldatec;

class CityExtraDetails {
	boolean useCCSV = false;
	String districtCCSVName = "";

	int DSTRule = 0;
	int timeZone = 0;
	boolean DSTEnabled = false;

	String fajrAndIshaMethod = "";
	String fajr = "0";
	String isha = "0";
	String highLatitude = "";
	String juristic = "";

	boolean useDistrictCoordinate = false;
	String districtLatitude = "0.0";
	String districtLongitude = "0.0";
	
	int adjust []= {0,0,0,0,0,0};
}
