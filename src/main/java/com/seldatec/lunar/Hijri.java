package com.seldatec.lunar;

import java.util.Arrays;

public class Hijri {

	/**
	 * A Gregorian or Hijri date. The month is 0-based in both calendars (Hijri 8 is Ramadan), the
	 * day 1-based.
	 */
	public static class Date {
		public int year, month, day;
	}

	/**
	 * Leap years of the 30-year cycle under each Hijri calculation method (HijriCalendarMethod 0,
	 * 1 and 2). Method 1 is the rule of leap_islamic and of the formulas below.
	 */
	static final int[][] LEAP_YEARS = {
		{2, 5, 7, 10, 13, 15, 18, 21, 24, 26, 29},
		{2, 5, 7, 10, 13, 16, 18, 21, 24, 26, 29},
		{2, 5, 8, 10, 13, 16, 19, 21, 24, 27, 29}};

	static int calculationMethod = 1;

	/**
	 * Chooses the leap-year rule that the conversions and hijriMonthLength use from now on.
	 */
	public static void setCalculationMethod(int method) {
		calculationMethod = method;
	}

	/**
	 * Julian day numbers for each calendar's start. The float literal rounds the value before it
	 * widens to double.
	 */
	static double GREGORIAN_EPOCH=1721425.5f;
	static double ISLAMIC_EPOCH=1948439.5f;
	
	public static boolean leap_gregorian(int year) {
	   // Gregorian rule: every fourth year, except century years not divisible by 400.
	   return ((year % 4) == 0) && (! (((year % 100) == 0) && ((year % 400) != 0)));
	};
	 
	public static  double gregorian_to_jd(int year, int month,  int day) {
	   // (year - 1) / 4 and the others are integer divisions, so Math.floor has nothing left to
	   // floor. This holds for years >= 1.
	   return (GREGORIAN_EPOCH - 1) +
	          (365 * (year - 1)) +
	          Math.floor((year - 1) / 4) +
	          (-1 * Math.floor((year - 1) / 100)) +
	          Math.floor((year - 1) / 400) +
	          Math.floor((((367 * month) - 362) / 12) +
	          (month <= 2 ? 0 :
	           leap_gregorian(year) ? -1 : -2
	       ) + day);
	};
	
	public static int[] jd_to_gregorian(double jd) {
	   double wjd, depoch, quadricent, dqc, cent, dcent, quad, dquad,
	           yindex, yearday, leapadj;
	   int year, month, day;

	   // Moves to the noon-based day boundary, since Julian days begin at noon.
	   wjd = Math.floor(jd - 0.5) + 0.5;
	   depoch = wjd - GREGORIAN_EPOCH;
	   quadricent = Math.floor(depoch / 146097);
	   dqc = mod(depoch, 146097);
	   cent = Math.floor(dqc / 36524);
	   dcent = mod(dqc, 36524);
	   quad = Math.floor(dcent / 1461);
	   dquad = mod(dcent, 1461);
	   yindex = Math.floor(dquad / 365);
	   year = (int) ((quadricent * 400) + (cent * 100) + (quad * 4) + yindex);
	   // The last day of a 400-year or 4-year cycle sits in the previous year, so year stays
	   // unincremented there.
	   if (!((cent == 4) || (yindex == 4))) {
	       year++;
	   }
	   yearday = wjd - gregorian_to_jd(year, 1, 1);
	   leapadj = ((wjd < gregorian_to_jd(year, 3, 1)) ? 0
	              :
	              (leap_gregorian(year) ? 1 : 2)
	   );
	   // Estimates the month from the day of the year, with leapadj leveling February so the
	   // 367/12 step fits.
	   month = (int) Math.floor((((yearday + leapadj) * 12) + 373) / 367);
	   day = (int) ((wjd - gregorian_to_jd(year, month, 1)) + 1);
	   
	   int date[]={year, month, day};
	   return date;
	};

	
	public static boolean leap_islamic(int year) {
		if (calculationMethod != 1)
			return Arrays.binarySearch(LEAP_YEARS[calculationMethod], (int) mod(year - 1, 30) + 1) >= 0;
		// 30-year cycle with 11 leap years: year 2 gives (22+14)%30 = 6 < 11, so it is leap.
		return (( (11*year) + 14) % 30) < 11;
	}
	
	public static double islamic_to_jd(int year, int month,int day) {
		return (day +
		        Math.ceil(29.5 * (month - 1)) +
		        (year - 1) * 354 +
		        Math.floor((3 + 11 * year) / 30) +
		        leapDayShift(year) +
		        ISLAMIC_EPOCH) - 1;

	};

	/**
	 * Leap days that the chosen method has before the given year, less those of method 1. Each
	 * cycle holds 11 leap years, so the shift is -1, 0 or 1 and repeats every 30 years.
	 */
	static int leapDayShift(int year) {
		int cycleYear = (int) mod(year - 1, 30), shift = 0;
		for (int i = 0; i < 11; i++)
			shift += (LEAP_YEARS[calculationMethod][i] <= cycleYear ? 1 : 0) - (LEAP_YEARS[1][i] <= cycleYear ? 1 : 0);
		return shift;
	}
	
	public static int[] jd_to_islamic(double jd) {
		   int year,month,day;
		   double newjd=Math.floor(jd)+0.5;
		   // 10631 days make 30 lunar years; this estimates the year from days since the epoch.
		   year=(int) Math.floor((30*(newjd-ISLAMIC_EPOCH)+10646) / 10631);
		   // The estimate follows method 1; a year that another method starts a day apart is set right.
		   if (newjd < islamic_to_jd(year, 1, 1)) year--;
		   else if (newjd >= islamic_to_jd(year + 1, 1, 1)) year++;
		    month=(int) Math.min(12,
		                      Math.ceil((newjd -(29 + islamic_to_jd(year, 1, 1))) / 29.5) + 1);
		    day=(int) ((newjd - islamic_to_jd(year, month, 1)) + 1);
		    int date[]={year, month, day};
		    return date;
	};
	
	public static double mod(double a, double b) {
		// Floor-based modulo, so the result keeps the sign of b; Java's % would go negative for
		// negative a.
		return a-Math.floor(a/b)*b;
	};
	
	/**
	 * Turns a {year, 1-based month, day} triple into a Date with a 0-based month.
	 */
	static Date toDate(int[] ymd) {
		Date date = new Date();
		date.year = ymd[0];
		date.month = ymd[1] - 1;
		date.day = ymd[2];
		return date;
	}

	/**
	 * adjustHijri is added to the Julian day, shifting the result by whole days. Months are
	 * 0-based.
	 */
	public static Date GregorianToHijri(int gy, int gm,int gd, int adjustHijri) {
	      double j =gregorian_to_jd(gy,gm + 1,gd);
	      return toDate(jd_to_islamic(adjustHijri+j));
	    }
	    
	public static Date HijriToGregorian(int hy, int hm,int hd, int adjustHijri) {
	      double j =islamic_to_jd(hy,hm + 1,hd);
	      // Subtracts the same offset GregorianToHijri adds, so the two stay inverse.
	      return toDate(jd_to_gregorian(j-adjustHijri));
	    }

	/**
	 * Days in a Gregorian month (0-based): the distance to the first of the next month.
	 */
	public static int gregorianMonthLength(int year, int month) {
		return (int) (gregorian_to_jd(month == 11 ? year + 1 : year, (month + 1) % 12 + 1, 1) - gregorian_to_jd(year, month + 1, 1));
	}

	/**
	 * Days in a Hijri month (0-based) under the chosen method: 29 or 30.
	 */
	public static int hijriMonthLength(int year, int month) {
		return (int) (islamic_to_jd(month == 11 ? year + 1 : year, (month + 1) % 12 + 1, 1) - islamic_to_jd(year, month + 1, 1));
	}

	/**
	 * The Gregorian date n days after the given one (n may be negative); months are 0-based.
	 */
	public static Date gregorianAddNDays(int year, int month, int day, int n) {
		return toDate(jd_to_gregorian(gregorian_to_jd(year, month + 1, day) + n));
	}

	public static Date gregorianPreviousDay(int year, int month, int day) {
		return gregorianAddNDays(year, month, day, -1);
	}

	public static Date gregorianNextDay(int year, int month, int day) {
		return gregorianAddNDays(year, month, day, 1);
	}
	

}
