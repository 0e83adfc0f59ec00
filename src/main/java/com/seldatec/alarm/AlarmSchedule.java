package com.seldatec.alarm;

import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.lunar.Hijri;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The days an alarm may fire on: weekly by weekday, or yearly by the months and days of the month
 * of the Hijri or the Gregorian calendar. It packs into one long: weekdays in bits 0-6 (bit 0 is
 * Sunday), months in bits 8-19, days of the month in bits 20-50, yearly in bit 56 and Hijri in bit
 * 57. A plain old weekday mask so reads back as weekly; bit 7, which the old layout's conversion
 * in Alarm.absorbDetails may leave set, is dropped.
 */
public final class AlarmSchedule
{
	private static final int MONTHS = 8, DAYS = 20;
	/**
	 * DAY_BITS spans 31 bits, 20 to 50. Bits 7 and 51-55 are never kept.
	 */
	private static final long WEEKDAY_BITS = 0x7FL,
	                          MONTH_BITS = 0xFFFL << MONTHS,
	                          DAY_BITS = 0x7FFFFFFFL << DAYS,
	                          YEARLY = 1L << 56,
	                          HIJRI = 1L << 57;
	
	// Four years of days, so that a 29 February or a rare Hijri 30th is still found.
	private static final int SEARCH_DAYS = 4 * 366;
	
	private static final String[] DAY_NAMES = new String[31];
	static
	{
		for (int i = 0; i < 31; ++i)
			DAY_NAMES[i] = Integer.toString(i + 1);
	}
	
	private long bits;
	
	public AlarmSchedule(long bits)
	{
		// The mask drops bit 7 and every other bit outside the layout.
		this.bits = bits & (WEEKDAY_BITS | MONTH_BITS | DAY_BITS | YEARLY | HIJRI);
	}
	
	public long allBits()
	{
		return bits;
	}
	
	private void set(long mask, boolean on)
	{
		bits = on ? bits | mask : bits & ~mask;
	}
	
	/**
	 * The month and day bits stay, so switching back to yearly restores them.
	 */
	public void configureAsWeeklySchedule()
	{
		set(YEARLY | HIJRI, false);
	}
	
	public void configureAsYearlySchedule(boolean hijri)
	{
		set(YEARLY, true);
		set(HIJRI, hijri);
	}
	
	public boolean isWeeklySchedule()
	{
		return (bits & YEARLY) == 0;
	}
	
	public boolean isYearlySchedule()
	{
		return !isWeeklySchedule();
	}
	
	public boolean isYearlyHijriSchedule()
	{
		return isYearlySchedule() && (bits & HIJRI) != 0;
	}
	
	public void setAllWeekdaysOn()
	{
		set(WEEKDAY_BITS, true);
	}
	
	public void setAllWeekdaysOff()
	{
		set(WEEKDAY_BITS, false);
	}
	
	/**
	 * The weekday as Calendar counts it: 1 is Sunday, 7 Saturday.
	 */
	public void setWeekday(int calendarDayOfWeek, boolean on)
	{
		set(1L << (calendarDayOfWeek - 1), on);
	}
	
	public boolean isWeekdayOn(int calendarDayOfWeek)
	{
		// Sunday (1) is bit 0 and Saturday (7) is bit 6.
		return (bits & (1L << (calendarDayOfWeek - 1))) != 0;
	}
	
	/**
	 * A weekly schedule with no weekday fires once, on the first day that its time comes.
	 */
	public boolean noDaysSelectedInWeeklySchedule()
	{
		return (bits & WEEKDAY_BITS) == 0;
	}
	
	public void setMonth(int month0, boolean on)
	{
		setMonths(month0, month0, on);
	}
	
	public void setMonths(int fromMonth0, int toMonth0, boolean on)
	{
		for (int month0 = fromMonth0; month0 <= toMonth0; ++month0)
			set(1L << (MONTHS + month0), on);
	}
	
	public void setDayOfMonth(int day, boolean on)
	{
		setDaysOfMonth(day, day, on);
	}
	
	public void setDaysOfMonth(int fromDay, int toDay, boolean on)
	{
		for (int day = fromDay; day <= toDay; ++day)
			set(1L << (DAYS + day - 1), on);
	}
	
	/**
	 * Bit i is month i, as the multi-choice dialog packs its checkboxes.
	 */
	public int activeMonthsAsBits()
	{
		return (int) ((bits & MONTH_BITS) >>> MONTHS);
	}
	
	public void setMonthsFromBits(int months)
	{
		// Masked to 12 bits so that stray high bits cannot reach the day bits.
		bits = (bits & ~MONTH_BITS) | ((months & 0xFFFL) << MONTHS);
	}
	
	/**
	 * Bit i is day i+1.
	 */
	public int activeDaysOfMonthAsBits()
	{
		return (int) ((bits & DAY_BITS) >>> DAYS);
	}
	
	public void setDaysOfMonthFromBits(int days)
	{
		bits = (bits & ~DAY_BITS) | ((days & 0x7FFFFFFFL) << DAYS);
	}
	
	/**
	 * The first Gregorian date on or after the given one (month 0-based) that the schedule allows.
	 * Hijri schedules convert each day with adjustDays. A schedule that allows no day in four
	 * years gives the day four years on.
	 */
	public Hijri.Date nextActiveDayInSchedule(int year, int month0, int day, int adjustDays)
	{
		Hijri.Date date = Hijri.gregorianAddNDays(year, month0, day, 0);
		
		// Stops at the first allowed day, after at most SEARCH_DAYS steps.
		for (int n = 0; n < SEARCH_DAYS && !isActiveOn(date, adjustDays); ++n)
			date = Hijri.gregorianNextDay(date.year, date.month, date.day);
		
		return date;
	}
	
	private boolean isActiveOn(Hijri.Date date, int adjustDays)
	{
		if (isWeeklySchedule())
			return noDaysSelectedInWeeklySchedule() ||
			       isWeekdayOn(new GregorianCalendar(date.year, date.month, date.day).get(Calendar.DAY_OF_WEEK));
		
		Hijri.Date inCalendar = isYearlyHijriSchedule() ?
				Hijri.GregorianToHijri(date.year, date.month, date.day, adjustDays) : date;
		
		// Bit m is month m, and day d is bit d-1.
		return (activeMonthsAsBits() & (1 << inCalendar.month)) != 0 &&
		       (activeDaysOfMonthAsBits() & (1 << (inCalendar.day - 1))) != 0;
	}
	
	/**
	 * Weekly: the weekdays from the user's first day of the week. Yearly: the months, then the
	 * days. No weekday gives "", and Alarm.summary shows the on/off word instead.
	 */
	public String summary(MyApplication app)
	{
		if (isYearlySchedule())
			return summaryMonths(app) + ": " + summaryDaysOfMonth(app);
		
		// WeekStartDay counts as Calendar does, so 7 (Saturday) gives 6 and names[0] is Saturday.
		final int weekStart = Options.getInstance().WeekStartDay() - 1;
		String[] names = new String[7];
		int days = 0;
		for (int i = 0; i < 7; ++i)
		{
			int weekday = (i + weekStart) % 7;
			names[i] = app.shortWeekdayNames[weekday];
			if ((bits & (1L << weekday)) != 0)
				days |= 1 << i;
		}
		return list(app, names, days);
	}
	
	public String summaryMonths(MyApplication app)
	{
		return list(app, isYearlyHijriSchedule() ? app.hijriMonthNames : app.gregorianMonthNames, activeMonthsAsBits());
	}
	
	public String summaryDaysOfMonth(MyApplication app)
	{
		return list(app, DAY_NAMES, activeDaysOfMonthAsBits());
	}
	
	/**
	 * The names of the set bits, a run of three or more as "first - last". Example: days 9, 10 and
	 * 13 to 15 give "9, 10, 13 - 15".
	 */
	private static String list(MyApplication app, String[] names, int mask)
	{
		StringBuilder str = new StringBuilder();
		
		for (int i = 0; i < names.length; ++i)
		{
			if ((mask & (1 << i)) == 0)
				continue;
			
			int last = i;
			while (last + 1 < names.length && (mask & (1 << (last + 1))) != 0)
				++last;
			
			if (str.length() > 0)
				str.append(app.commaStr).append(' ');
			str.append(names[i]);
			
			// A run of two is listed as two names, e.g. "9, 10".
			if (last - i >= 2)
			{
				str.append(" - ").append(names[last]);
				// The loop's ++i then moves past the run.
				i = last;
			}
		}
		
		return str.toString();
	}
}
