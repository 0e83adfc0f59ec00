package com.seldatec;

import com.seldatec.alarm.Alarm;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The prayer-time engine. Times come from the sun's position on the date (the standard
 * low-precision formulas for its declination and the equation of time, and the hour angle at a
 * given altitude), or from the day tables that CSV.java writes into Options.CSVMonth, and are then
 * tuned. Every time is in minutes after local midnight (0..1439), indexed as the periods are named
 * everywhere: 0 Fajr, 1 Sunrise, 2 Dhuha, 3 Dhuhr, 4 Asr, 5 Maghrib, 6 Isha, 7 first third of the
 * night, 8 midnight, 9 last third of the night.
 */
public final class Prayers
{
	// The periods that take a tune and a table column, in the column order of a table row
	private static final int[] TABLE_PERIODS = {0, 1, 3, 4, 5, 6};
	// The prayers that have an iqama, and their iqama columns in a row of the user's CSV file
	private static final int[] IQAMA_PERIODS = {0, 3, 4, 5, 6};
	/**
	 * Parallel to IQAMA_PERIODS. An 11-column row reads: Fajr, its iqama, Sunrise, Dhuhr, its
	 * iqama, Asr, its iqama, Maghrib, its iqama, Isha, its iqama.
	 */
	private static final int[] IQAMA_COLUMNS = {1, 4, 6, 8, 10};

	/**
	 * Fills row r of timesInMinutes (and of timesInSeconds, when given, with the same times in
	 * seconds, not rounded to the minute) with the times of the Gregorian date year/month0/day
	 * plus r days, across month and year ends.
	 */
	public static void getTimes(Options options, int year, int month0, int day, int[][] timesInMinutes, int[][] timesInSeconds)
	{
		Sky sky = new Sky(options);
		// A cleared UTC calendar holds exactly midnight UTC, which the Julian day in Sky.day
		// relies on. date.add rolls over month and year ends.
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		date.clear();
		date.set(year, month0, day);

		// One day more than asked for: the night of the last row ends at the next day's Fajr
		int rows = timesInMinutes.length;
		double[][] seconds = new double[rows + 1][];
		for (int r = 0; r <= rows; r++)
		{
			seconds[r] = sky.day(options, date);
			date.add(Calendar.DATE, 1);
		}

		for (int r = 0; r < rows; r++)
		{
			double[] s = seconds[r];
			// The night runs from Maghrib to the next day's Fajr
			double night = floorMod(seconds[r + 1][0] - s[5], 86400);
			// Equal Maghrib and Fajr times count as a full day, not as no night.
			if (night == 0) night = 86400;
			s[7] = s[5] + night / 3;
			s[8] = s[5] + night / 2;
			s[9] = s[5] + night * 2 / 3;
			for (int i = 0; i < 10; i++)
			{
				// The second % 86400 is needed because rounding can reach 86400, for example from
				// 86399.6.
				int second = (int) Math.round(floorMod(s[i], 86400)) % 86400;
				// 86370 s is 1439.5 min, which rounds to 1440 and wraps to 0.
				timesInMinutes[r][i] = Math.round(second / 60f) % 1440;
				if (timesInSeconds != null)
					timesInSeconds[r][i] = second;
			}
		}
	}

	/**
	 * Minutes from azan to iqama for each period of one day, 0 for none: from the user's CSV file
	 * where it gives the iqama for that date, else from the prayer's active iqama alarm (minutes
	 * after the azan, or an exact time).
	 */
	public static int[] relativeIqamaTimes(Options options, int month0, int day, int[] azanTimesOfThatDay)
	{
		int[] relative = new int[10];
		String[] row = options.LocationMode().equals("locationFromCSVFile") ?
				tableRow(options, month0, day) : new String[0];

		for (int k = 0; k < IQAMA_PERIODS.length; k++)
		{
			int i = IQAMA_PERIODS[k];
			// Only rows longer than six have iqama columns. A missing column gives -1, because
			// tableValue also catches the index error.
			int iqama = row.length > 6 ? tableValue(row, IQAMA_COLUMNS[k]) : -1;
			if (iqama >= 0)
				relative[i] = Clock.minutesMinusLess(iqama, azanTimesOfThatDay[i]);
			else
			{
				Alarm alarm = Alarm.getAlarm(Alarm.IQAMA_TYPE + i);
				if (alarm.isActive())
					relative[i] = alarm.event < 0 ? Clock.minutesMinusLess(alarm.minutesEorR, azanTimesOfThatDay[i]) :
							alarm.minutesEorR;
			}
		}
		return relative;
	}

	/**
	 * Returns {current index, its row, next index, its row} among the prayers 0, 1, 3, 4, 5 and 6
	 * of rows 0 (yesterday), 1 (today) and 2 (tomorrow), for nowMinutes of today. Only yesterday's
	 * Asr, Maghrib and Isha, today's six times and tomorrow's Fajr are read.
	 */
	public static int[] findCurrentAndNextPrayer(int nowMinutes, int[][] timesInMinutes)
	{
		// Yesterday's late prayers let a time just after midnight fall in yesterday's Isha.
		// Tomorrow's Fajr is the next prayer after today's Isha.
		int[][] cells = {{0, 4}, {0, 5}, {0, 6}, {1, 0}, {1, 1}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {2, 0}};
		return currentAndNext(nowMinutes, timesInMinutes, cells);
	}

	/**
	 * Returns {period 0..9, its row}: the period of rows 0..2 that started last at or before
	 * nowMinutes of today (row 1).
	 */
	public static int[] findCurrentPeriod(int nowMinutes, int[][] timesInMinutes)
	{
		int[][] cells = new int[30][];
		for (int c = 0; c < 30; c++)
			cells[c] = new int[] {c / 10, c % 10};
		int[] found = currentAndNext(nowMinutes, timesInMinutes, cells);
		return new int[] {found[0], found[1]};
	}

	// cells are {row, index}, in the order of the day
	private static int[] currentAndNext(int nowMinutes, int[][] t, int[][] cells)
	{
		// If no cell is at or before now, the first cell stays current. If none is after now, the
		// last cell stays next.
		int[] found = {cells[0][1], cells[0][0], cells[cells.length - 1][1], cells[cells.length - 1][0]};
		int latest = Integer.MIN_VALUE, earliest = Integer.MAX_VALUE;
		for (int[] cell : cells)
		{
			int row = cell[0], i = cell[1];
			// Minutes from today's midnight. Maghrib and the later periods that come out earlier
			// than the same day's Asr lie after midnight.
			int at = (row - 1) * 1440 + t[row][i];
			if (i >= 5 && t[row][i] < t[row][4])
				at += 1440;
			// With >= a later cell wins a tie for current, while < lets the earlier cell win a tie
			// for next.
			if (at <= nowMinutes && at >= latest)
			{
				latest = at;
				found[0] = i;
				found[1] = row;
			}
			else if (at > nowMinutes && at < earliest)
			{
				earliest = at;
				found[2] = i;
				found[3] = row;
			}
		}
		return found;
	}

	// A day's row of the table of month0 (days split by '&', values by ','), empty when missing
	private static String[] tableRow(Options options, int month0, int day)
	{
		String[] days = options.CSVMonth(month0).split("&");
		return (day >= 1 && day <= days.length) ? days[day - 1].split(",") : new String[0];
	}

	// Minutes in a table column, -1 when missing or not a number
	private static int tableValue(String[] row, int column)
	{
		try
		{
			return Integer.parseInt(row[column].trim(), 10);
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	private static double number(String text, double fallback)
	{
		try
		{
			return Double.parseDouble(text.trim());
		}
		catch (Exception e)
		{
			return fallback;
		}
	}

	private static double floorMod(double x, double m)
	{
		// Unlike %, the result lies in [0, m) for positive m: floorMod(-50400, 86400) is 36000.
		return x - m * Math.floor(x / m);
	}

	/**
	 * The settings of one calculation and the sun's times of one day at the district's place.
	 */
	private static final class Sky
	{
		final double latitude, longitude, zone, horizon;
		/**
		 * MWL and VV keep these defaults.
		 */
		double fajr = 18, isha = 17;
		boolean fajrInMinutes = false, ishaInMinutes = false;
		final String highLatitude;
		final double shadow, dhuha;
		final int[] tune = new int[7];
		final int jumuah;
		// Tables: six values a day from a district's bundled times or the user's file, or two
		// observed values (Fajr and Isha) a day for method VV
		final boolean fromFile, observed;
		double julianDay;

		Sky(Options options)
		{
			latitude = options.DistrictLatitude();
			longitude = options.DistrictLongitude();
			// TimeZone() is in minutes. Example: 180 with daylight saving gives 4.0 hours.
			zone = (options.TimeZone() + (options.DaylightSaving() ? 60 : 0)) / 60.0;
			// The standard horizon of the sun's upper edge with refraction, lowered by the elevation
			horizon = -(0.833 + 0.0347 * Math.sqrt(options.Elevation()));

			String method = options.FajrAndIshaMethod();
			switch (method)
			{
			case "Egypt": fajr = 19.5; isha = 17.5; break;
			case "ISNA": fajr = 15; isha = 15; break;
			case "MWL": case "VV": break;
			case "Karachi": fajr = 18; isha = 18; break;
			case "UOIF": fajr = 12; isha = 12; break;
			case "Makkah": fajr = 18.5; isha = 90; ishaInMinutes = true; break;
			default:
				// AA, AM, MA and MM: the first letter is for Fajr, the second for Isha, A degrees
				// and M minutes; a custom method of the city file gives two angles
				fajr = number(options.FajrAngleOrMin(), 18);
				isha = number(options.IshaAngleOrMin(), 17);
				if (method.length() == 2)
				{
					fajrInMinutes = method.charAt(0) == 'M';
					ishaInMinutes = method.charAt(1) == 'M';
				}
			}
			observed = method.equals("VV");
			// MM and VV get no high-latitude change: MM counts minutes, and VV takes its times
			// from tables.
			highLatitude = (method.equals("MM") || observed) ? "None" : options.HighLatitudeMethod();

			String juristic = options.Juristic();
			shadow = juristic.equals("Standard") ? 1 : juristic.equals("Hanafi") ? 2 : number(juristic, 1);
			dhuha = number(options.DhuhaAngle(), 4.5);

			for (int i : TABLE_PERIODS)
				tune[i] = options.Tune(i);
			jumuah = options.AdjustJumuah();
			fromFile = !options.CityCalculationMethod().equals("NoCCSV") ||
					options.LocationMode().equals("locationFromCSVFile");
		}

		// Seconds after local midnight of periods 0 to 6 (7 to 9 are left for the caller)
		double[] day(Options options, Calendar date)
		{
			// 2440587.5 is the Julian day of the Unix epoch, so midnight UTC gives a value ending
			// in .5.
			julianDay = date.getTimeInMillis() / 86400000.0 + 2440587.5;
			// Local clock hours of mean noon. Example: zone 3 at longitude 45 gives 12.
			double base = 12 + zone - longitude / 15;

			double noon = base;
			// The equation of time depends on the time found, so three passes refine it.
			for (int k = 0; k < 3; k++)
				noon = base - sun(noon)[1];
			double sunrise = at(base - 6, horizon, 0, true, false);
			double sunset = at(base + 6, horizon, 0, false, false);
			double night = 24 - (sunset - sunrise);

			// Fajr and Isha use strict, so a NaN sends them to the high-latitude rule.
			double fajrTime = fajrInMinutes ? sunrise - fajr / 60 :
					highLatitude(at(base - 7, -fajr, 0, true, true), sunrise, -1, fajr, night);
			double ishaTime = ishaInMinutes ? sunset + isha / 60 :
					highLatitude(at(base + 7, -isha, 0, false, true), sunset, 1, isha, night);

			double[] s = {fajrTime, sunrise, at(base - 5, dhuha, 0, true, false), noon,
					at(base + 3, 0, shadow, false, false), sunset, ishaTime, 0, 0, 0};
			for (int i = 0; i < 7; i++)
				s[i] *= 3600;

			if (fromFile || observed)
			{
				String[] row = tableRow(options, date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
				// A missing or non-numeric cell keeps the calculated time.
				if (fromFile && row.length >= 6)
				{
					// A longer row of the user's file holds iqama columns between the times
					int[] columns = row.length == 6 ? new int[] {0, 1, 2, 3, 4, 5} : new int[] {0, 2, 3, 5, 7, 9};
					for (int k = 0; k < 6; k++)
						fromTable(s, TABLE_PERIODS[k], tableValue(row, columns[k]));
				}
				else if (observed && row.length == 2)
				{
					fromTable(s, 0, tableValue(row, 0));
					fromTable(s, 6, tableValue(row, 1));
				}
			}

			// Table times are tuned as well.
			for (int i : TABLE_PERIODS)
				s[i] = tuned(s[i], tune[i]);
			// date is at midnight UTC, so DAY_OF_WEEK is the weekday of the date itself.
			if (date.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
				s[3] = tuned(s[3], jumuah);
			return s;
		}

		private static void fromTable(double[] s, int i, int minutes)
		{
			if (minutes >= 0)
				s[i] = minutes * 60;
		}

		// 0 leaves the time, -300..300 adds minutes, 2000 and above is the fixed time value-2000
		private static double tuned(double seconds, int value)
		{
			// Example: 2750 gives 750 minutes, that is 12:30 or 45000 seconds.
			return value >= 2000 ? (value - 2000) * 60 : seconds + value * 60;
		}

		/**
		 * Fajr (sign -1, before sunrise) or Isha (sign 1, after sunset) at an angle, kept within
		 * a portion of the night by the high-latitude method; ModifiedAngle only steps in where
		 * the sun never reaches the angle. What is still undefined falls at the sun's lowest point.
		 */
		private double highLatitude(double time, double sunTime, int sign, double angle, double night)
		{
			// AngleBased with an 18 degree angle and an 8-hour night gives 2.4 hours. Any other
			// method gives NaN, which makes the comparison false, so the time is kept.
			double portion = highLatitude.equals("NightMiddle") ? night / 2 :
					highLatitude.equals("OneSeventh") ? night / 7 :
					highLatitude.equals("AngleBased") || highLatitude.equals("ModifiedAngle") ? night * angle / 60 :
					Double.NaN;
			if (Double.isNaN(time) || (!highLatitude.equals("ModifiedAngle") && sign * (time - sunTime) > portion))
				time = sunTime + sign * portion;
			if (Double.isNaN(time))
			{
				// The sun's lowest point is 12 hours from that day's true noon.
				double noon = 12 + zone - longitude / 15 - sun(sunTime)[1];
				time = noon + sign * 12;
			}
			return time;
		}

		/**
		 * Local hours when the sun's centre stands at altitude degrees (with shadow > 0: where a
		 * thing's shadow is shadow times its length plus its noon shadow), east of the meridian
		 * when rising, refined from a guess. Where the sun never gets there: NaN when strict, else
		 * the nearest it comes (noon or midnight).
		 */
		private double at(double guess, double altitude, double shadow, boolean rising, boolean strict)
		{
			double time = guess;
			double phi = Math.toRadians(latitude);
			for (int k = 0; k < 3; k++)
			{
				double[] sun = sun(time);
				double declination = Math.toRadians(sun[0]);
				// For Asr, cot(a) = shadow + tan(|phi - declination|). At phi equal to the
				// declination and shadow 1, a is 45 degrees.
				double a = shadow > 0 ? Math.atan(1 / (shadow + Math.tan(Math.abs(phi - declination)))) :
						Math.toRadians(altitude);
				double cosH = (Math.sin(a) - Math.sin(phi) * Math.sin(declination)) /
						(Math.cos(phi) * Math.cos(declination));
				// Without strict, cosH is clamped: 1 gives h = 0 (noon) and -1 gives 12 hours
				// (midnight).
				if (strict && Math.abs(cosH) > 1)
					return Double.NaN;
				double h = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH)))) / 15;
				double noon = 12 + zone - longitude / 15 - sun[1];
				time = rising ? noon - h : noon + h;
			}
			return time;
		}

		// The sun's declination (degrees) and the equation of time (hours) at local hours of the day
		private double[] sun(double hours)
		{
			// Days since 2451545.0 (J2000.0), with local hours turned into UT by taking off the
			// zone.
			double d = julianDay + (hours - zone) / 24 - 2451545.0;
			double g = Math.toRadians(357.529 + 0.98560028 * d);
			double q = 280.459 + 0.98564736 * d;
			double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
			double e = Math.toRadians(23.439 - 0.00000036 * d);
			double rightAscension = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15;
			double equation = q / 15 - rightAscension;
			// q keeps growing with d, so this wraps the equation into -12..12 hours.
			equation -= 24 * Math.round(equation / 24);
			return new double[] {Math.toDegrees(Math.asin(Math.sin(e) * Math.sin(l))), equation};
		}
	}
}
