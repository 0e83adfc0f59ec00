package com.seldatec;

public class Hijri {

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
		// 30-year cycle with 11 leap years: year 2 gives (22+14)%30 = 6 < 11, so it is leap.
		return (( (11*year) + 14) % 30) < 11;
	}
	
	public static double islamic_to_jd(int year, int month,int day) {
		return (day +
		        Math.ceil(29.5 * (month - 1)) +
		        (year - 1) * 354 +
		        Math.floor((3 + 11 * year) / 30) +
		        ISLAMIC_EPOCH) - 1;

	};
	
	public static int[] jd_to_islamic(double jd) {
		   int year,month,day;
		   double newjd=Math.floor(jd)+0.5;
		   // 10631 days make 30 lunar years; this estimates the year from days since the epoch.
		   year=(int) Math.floor((30*(newjd-ISLAMIC_EPOCH)+10646) / 10631);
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
	 * hijriDateValue is added to the Julian day, shifting the result by whole days.
	 */
	public static int[] GregorianToHijri(int gy, int gm,int gd, int hijriDateValue) {
	      double j =gregorian_to_jd(gy,gm,gd);
	      return jd_to_islamic(hijriDateValue+j);
	    }
	    
	public static int[] HijriToGregorian(int hy, int hm,int hd, int hijriDateValue) {
	      double j =islamic_to_jd(hy,hm,hd);
	      // Subtracts the same offset GregorianToHijri adds, so the two stay inverse.
	      return jd_to_gregorian(j-hijriDateValue);
	    }
	

}
