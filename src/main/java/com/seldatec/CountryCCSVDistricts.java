/*
 * Pairs one country name with an array of district names.
 */
package com.seldatec;

class CountryCCSVDistricts {
	String country;
	String []districtsWithCCSV;
}
