/*
 * Plain holder for one city's name, coordinates, elevation and extra string.
 */
package com.seldatec;

class City {
	String city;

	double latitude;
	double longitude;
	int elevation;
	
	String extra;
}
