/*
 * Drives the four clock pages (modern, classic, detailed, iqama) of a web view by writing HTML,
 * class names, colors and tap bindings through the Page set and bind helpers. build refreshes date
 * labels, location and the three-day prayer and iqama tables held in app, but only when the date
 * or language changes or a rebuild is forced. onTimeTick reads those tables on each tick to pick
 * the current and next prayers, fill and color their times, show the remaining time and fire azan,
 * iqama and duaa alerts. Both return at once until the activity reports that the web view has
 * loaded. Rows 0, 1 and 2 of the time tables stand for yesterday, today and tomorrow.
 */
package com.seldatec.pages;

import com.seldatec.Clock;
import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.Prayers;
import com.seldatec.alarm.Alarm;
import com.seldatec.alarm.AlarmBuzzer;
import com.seldatec.lunar.Hijri;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimePages extends Page
{
	/**
	 * Language the labels were last built for; it starts empty so the first build fills them, and
	 * it is compared with app.languageAbbr to detect a language switch.
	 */
	private String labelsLanguage = "";
	/**
	 * Date key of the last completed build, -1 until then so the first build always runs; see
	 * build for how the key is formed.
	 */
	private int dayOfMillennia = -1;
	private int minutesOfDay = -1;
	private int secondsOfMinute = -1;

	public void scheduleTimeTick() { }
	public void stopTimeTick() { }

	public TimePages(MyActivity activity, MyApplication app, Options options)
	{
		super(activity, app, options);
	}
	
	@Override
	public boolean handles(int pageID)
	{
		return pageID == modernPgId || pageID == classicPgId || pageID == detailedPgId || pageID == iqamaPgId;
	}

	@Override
	public void setVisible(int visiblePage, boolean visible)
	{
		// Rebuilds only if needed (build(false)) and then ticks, so a page is already current when
		// it becomes visible.
		if (visible)
		{
			build(false);
			onTimeTick(false);
		}
		
		if (visiblePage == modernPgId)
			setVisible("modernPage", visible);
		else if (visiblePage == classicPgId)
			setVisible("classicPage", visible);
		else if (visiblePage == detailedPgId)
			setVisible("detailedPage", visible);
		else if (visiblePage == iqamaPgId)
			setVisible("iqamaPage", visible);
	}

	@Override
	public void build(boolean force)
	{
		// Returning before dayOfMillennia is stored means a later call or tick retries the whole
		// build once the web view has loaded.
		if (!activity.webViewFinishedLoading)
			return;
		
		// get current time/date
		GregorianCalendar calendar = new GregorianCalendar();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		// DAY_OF_WEEK runs 1 to 7 starting with Sunday, so this gives 0 to 6 as the index into the
		// weekday name arrays.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		
		// Runs before the date block because it resets prayerDT2 and dhuhaNoteDT, which the block
		// below may then overwrite with the approximate Dhuha label and note.
		fillLabels(force);

		// Gives each date its own key because month stays below 12 and day at most 31, and the key
		// rises from day to day: 31 December 2024 (month 11) gives 2024*372+341+31 = 753300, and 1
		// January 2025 gives 753301.
		int newDayOfMillennia = year * 12 * 31 + month * 31 + day;

		if (dayOfMillennia != newDayOfMillennia || // date changed
			!labelsLanguage.equals(app.languageAbbr) || // language changed
			force) // forced to rebuild
		{
		 	boolean showLocation = options.ShowLocation();
			String loc = showLocation ? activity.ellipsize(options.SelectedLoc(), 27) : "";
			
			set("cityAndCountryMD.innerHTML", loc);
			set("cityAndCountryKL.innerHTML", loc);
			set("cityAndCountryIQ.innerHTML", loc);
			
			setVisible("cityAndCountryMD", showLocation);
			setVisible("cityAndCountryKL", showLocation);
			setVisible("cityAndCountryIQ", showLocation);
			setVisible("spaceMD", !showLocation);
			setVisible("spaceKL", !showLocation);
			setVisible("spaceIQ", !showLocation);
			
			// Tapping the location starts auto detection only when a detection method is set;
			// otherwise the binding is removed so no earlier handler stays attached.
			if (showLocation && !options.DetectMethod().equals("disabled"))
			{
				bind("cityAndCountryMD", "callAutoDetectLocation()");
				bind("cityAndCountryKL", "callAutoDetectLocation()");
				bind("cityAndCountryIQ", "callAutoDetectLocation()");
			}
			else
			{
				unbind("cityAndCountryMD");
				unbind("cityAndCountryKL");
				unbind("cityAndCountryIQ");
			}
		
			// With the 4.5 angle the Dhuha name gets an approximation suffix and a note; any other
			// setting clears the note again.
			if (options.DhuhaAngle().equals("4.5"))
			{
				set("prayerDT2.innerHTML", app.periodNames[2] + " " + app.get("approxStr"));
				set("dhuhaNoteDT.innerHTML", app.get("noteStr") + ": " + app.get("rakaaInstructions5") + ".");
			}
			else
			{
				set("prayerDT2.innerHTML", app.periodNames[2]);
				set("dhuhaNoteDT.innerHTML", "");
			}
			
			// Set before the conversion so GregorianToHijri uses the chosen method; the user's
			// Hijri adjustment option is passed along with the date.
			Hijri.setCalculationMethod(options.HijriCalendarMethod());
			
			Hijri.Date hijri = Hijri.GregorianToHijri(year, month, day, options.AdjustHijri());
			int hyear = hijri.year;
			int hmonth = hijri.month;
			int hday = hijri.day;
			
			// day of week, day, hijri month name, year
			String hijriDateAndDay = app.languageAbbr.equals("ar") ? app.longWeekdayNames[dayOfWeek] : app.shortWeekdayNames[dayOfWeek];
			hijriDateAndDay = hijriDateAndDay + app.commaStr + " " + hday + " " + app.hijriMonthNames[hmonth] + " " + hyear;

			set("hijriDateAndDayMD.innerHTML", hijriDateAndDay);
			set("hijriDateAndDayKL.innerHTML", hijriDateAndDay);
			set("hijriDateAndDayDT.innerHTML", hijriDateAndDay);
			set("hijriDateAndDayIQ.innerHTML", hijriDateAndDay);
			
			set("dayOfWeekMD.innerHTML", app.longWeekdayNames[dayOfWeek]);
			set("dayOfWeekIQ.innerHTML", app.longWeekdayNames[dayOfWeek]);
			
			set("hijriDateMD.innerHTML", hday + " " + app.hijriMonthNames[hmonth] + " " + hyear);
			set("hijriDateIQ.innerHTML", hday + " " + app.hijriMonthNames[hmonth] + " " + hyear);

			String gregorianDate = day + " " + app.gregorianMonthNames[month] + " " + year;

			set("gregorianDateMD.innerHTML", gregorianDate);
			set("gregorianDateKL.innerHTML", gregorianDate);
			set("gregorianDateDT.innerHTML", gregorianDate);
			set("gregorianDateIQ.innerHTML", gregorianDate);

			// get prayer times for yesterday, today, tomorrow
			Hijri.Date yesterday = Hijri.gregorianPreviousDay(year, month, day);
			// Given yesterday's date, this fills app.timesInMinutes and app.timesInSeconds; the
			// rest of the class reads their rows 0, 1 and 2 as yesterday, today and tomorrow.
			Prayers.getTimes(options, yesterday.year, yesterday.month, yesterday.day, app.timesInMinutes, app.timesInSeconds);
			
			Hijri.Date tomorrow = Hijri.gregorianNextDay(year, month, day);

			// get jammah time relative to each prayer
			app.iqamaRelativeTimes[0] = Prayers.relativeIqamaTimes(options, yesterday.month, yesterday.day, app.timesInMinutes[0]);
			app.iqamaRelativeTimes[1] = Prayers.relativeIqamaTimes(options, month, day, app.timesInMinutes[1]);
			app.iqamaRelativeTimes[2] = Prayers.relativeIqamaTimes(options, tomorrow.month, tomorrow.day, app.timesInMinutes[2]);

			// remember the built day
			dayOfMillennia = newDayOfMillennia;
			
			// Stored last, so a language change keeps fillLabels and this block running until a
			// full build completes.
			labelsLanguage = app.languageAbbr;
		}
	}

	@Override
	public void onTimeTick(boolean force)
	{
		if (!activity.webViewFinishedLoading)
			return;

		activity.controlPanel.displayStatusBarMenuStatement();

		// get current time
		Calendar calendar = new GregorianCalendar();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		
		int minutes = hour * 60 + minute;
		
		// show normal digital clock times
		String clock = Clock.formatClockHTML(hour, minute, activity.format24, app.amStr, app.pmStr);

		set("clockTimeMD.innerHTML", clock);
		set("clockTimeDT.innerHTML", clock);
		set("clockTimeIQ.innerHTML", clock);
		set("clockTimeKL.innerHTML", Clock.formatClockLZNS(hour, minute, activity.format24));
		
		if (activity.format24)
			set("ampmKL.innerHTML", "");
		else
		{
			set("ampmKL.innerHTML", hour < 12 ? app.amStr : app.pmStr);
		}
		
		// The hour hand turns 30 degrees per hour plus half a degree per minute, e.g. 15:40 gives
		// 450+20 = 470, pointing the same way as 110; the minute hand turns 6 degrees per minute
		// plus one per ten seconds, e.g. 40:30 gives 243. Integer division drops remainders.
		rotateImage("hKL", hour * 30 + minute / 2);
		rotateImage("mKL", minute * 6 + second / 10);
		
		// Rebuilds before anything reads the tables, so after midnight the times below already
		// belong to the new day.
		if (dayOfMillennia != year * 12 * 31 + month * 31 + day)
			build(force);

		// find current and next prayers and days
		int[] prayers = Prayers.findCurrentAndNextPrayer(minutes, app.timesInMinutes);
		app.currentPrayerIndex = prayers[0];
		app.currentPrayerDay = prayers[1];
		app.nextPrayerIndex = prayers[2];
		app.nextPrayerDay = prayers[3];

		// if next day Fajr, show tomorrow Fajr+Shrouq, otherwise show today
		if (app.nextPrayerIndex == 0 && app.nextPrayerDay == 2)
		{
			for (int p = 0; p <= 1; p++)
				fillPrayer(p, 2);
			
			for (int p = 2; p < 10; p++)
				fillPrayer(p, 1);
		}
		else if (app.currentPrayerDay == 0)
		{
			for (int p = 0; p < app.currentPrayerIndex; p++)
				fillPrayer(p, 1);

			for (int p = app.currentPrayerIndex; p < 10; p++)
				fillPrayer(p, 0);
		}
		else
		{
			for (int p = 0; p < 10; p++)
				fillPrayer(p, 1);
		}
		
		Alarm alarm;
		int timeout = 15; // default when no active reminder

		// Index 1 never gets an alarm-based timeout; for it the default 15 minutes leads to the
		// plain status message further down.
		if (app.nextPrayerIndex != 1)
		{
			alarm = Alarm.getAlarm(app.nextPrayerIndex + Alarm.DUAA_TYPE);
			
			if (alarm.isActive())
			{
				// A negative event means a time of day, otherwise minutesEorR is an offset from the
				// prayer, negative before it. Either way the timeout is compared below with the
				// minutes remaining until the next prayer.
				if (alarm.event < 0) // before this
					timeout = Clock.minutesMinusLess(app.timesInMinutes[app.nextPrayerDay][app.nextPrayerIndex], alarm.minutesEorR);
				else
					timeout = -alarm.minutesEorR;
			}
		}
		
		// Minutes after the current prayer's time at which the iqama alert fires; indices 1 and 2
		// keep 20, and a zero offset from the table also becomes 20, so with offset 0 the reminder
		// comes 20 minutes after the azan.
		int jammahTimeout = 20;
		
		if (app.currentPrayerIndex != 1 &&
			app.currentPrayerIndex != 2)
			jammahTimeout = app.iqamaRelativeTimes[app.currentPrayerDay][app.currentPrayerIndex];
		
		if (jammahTimeout == 0)
			jammahTimeout = 20;

		// Minutes left until the next prayer; fromJammahTime below is treated as 0 exactly in the
		// minute of the current prayer.
		int tillNextPrayer = Clock.minutesMinusLess(app.timesInMinutes[app.nextPrayerDay][app.nextPrayerIndex], minutes);
		
		// Splits the minutes into hours and minutes, e.g. 135 gives 2 hr and 15 min; the hour part
		// is shown only when above zero.
		int tillNextPrayer_hr = (int)(Math.floor(tillNextPrayer / 60) % 24);
		int tillNextPrayer_mn = (int)Math.ceil((tillNextPrayer - tillNextPrayer_hr * 60) % 60);

		int fromJammahTime = Clock.minutesMinusLess(minutes, app.timesInMinutes[app.currentPrayerDay][app.currentPrayerIndex]);

		String rt;

		// In the current prayer's own minute the text reads 0 min and is colored green; within 45
		// minutes of the next prayer it turns orange, otherwise yellow.
		if (fromJammahTime == 0)
			rt = "0 <font style=font-size:0.5em;> " + app.minStr + "</font>";
		else if (tillNextPrayer_hr > 0)
			rt = tillNextPrayer_hr + "<font style=font-size:0.5em;> " + app.hrStr + " </font>" +
				 tillNextPrayer_mn + "<font style=font-size:0.5em;> " + app.minStr + "</font>";
		else
			rt = tillNextPrayer_mn + "<font style=font-size:0.5em;> " + app.minStr + "</font>";

		set("remainingTimeMD.innerHTML", rt);
		set("remainingTimeKL.innerHTML", rt);
		set("remainingTimeDT.innerHTML", rt);
		set("remainingTimeIQ.innerHTML", rt);
		
		if (fromJammahTime == 0)
		{
			set("remainingTimeMD.style.color", app.green);
			set("remainingTimeKL.style.color", app.green);
			set("remainingTimeDT.style.color", app.green);
			set("remainingTimeIQ.style.color", app.green);
		}
		else if (tillNextPrayer <= 45)
		{
			set("remainingTimeMD.style.color", app.orange);
			set("remainingTimeKL.style.color", app.orange);
			set("remainingTimeDT.style.color", app.orange);
			set("remainingTimeIQ.style.color", app.orange);
		}
		else
		{
			set("remainingTimeMD.style.color", app.yellow);
			set("remainingTimeKL.style.color", app.yellow);
			set("remainingTimeDT.style.color", app.yellow);
			set("remainingTimeIQ.style.color", app.yellow);
		}

		// if it is exactly prayer time, show current prayer, otherwise next
		int prayer = fromJammahTime == 0 ? app.currentPrayerIndex : app.nextPrayerIndex;

		// name of prayer
		rt = app.toStr + " " + app.prayerAzanName(prayer);

		set("nextPrayerMD.innerHTML", rt);
		set("nextPrayerKL.innerHTML", rt);
		set("nextPrayerDT.innerHTML", rt);
		set("nextPrayerIQ.innerHTML", rt);
		
		Clock.formatClockHTML(app.timesInMinutes[1][prayer], activity.format24, app.amStr, app.pmStr);
		
		// At most one alert per tick: azan in the prayer's minute, iqama when the minutes since
		// reach jammahTimeout, or the duaa reminder when the minutes left equal timeout; index 1
		// gets only a status bar message instead of audio.
		if (fromJammahTime == 0)
		{
			if (app.currentPrayerIndex != 1)
				playAzan();
			else
				activity.controlPanel.displayStatusBarMessage(app.prayerAzanName(1), 60000, app.green);
		}
		else if (fromJammahTime == jammahTimeout &&
				 app.currentPrayerIndex != 1)
			playIqama();
		else if (tillNextPrayer == timeout)
		{
			if (app.nextPrayerIndex != 1)
				playDuaa();
			else
				activity.controlPanel.displayStatusBarMessage(app.get("duaaTimeStr").replace("000", app.periodNames[1]), 60000, app.orange);
		}
		
		colorPrayers(tillNextPrayer, fromJammahTime);
		
		// The navigation line is only written while one of these four pages is shown.
		if (handles(activity.currentPageID))
		{
			// Counts down to the iqama while it is pending, e.g. an offset of 15 and 6 minutes
			// since the azan shows 9 minutes.
			if (app.currentPrayerIndex != 1 &&
				fromJammahTime < jammahTimeout &&
				app.iqamaRelativeTimes[app.currentPrayerDay][app.currentPrayerIndex] != 0)
			{
				set("nav0.innerHTML", "" + (jammahTimeout - fromJammahTime) + " " + app.minStr + " " + app.toStr + " " + app.iqamaStr);
			}
			else
			{
				boolean soonAfterTime = fromJammahTime <= 50;
				
				// Tasbeeh shows only after the first 50 minutes of a period and during the first
				// two minutes of each tasbeehFreq interval; a frequency of 0 turns it off.
				int tasbeehFreq = (options.TasbeehTime());
				
				if (!soonAfterTime &&
					tasbeehFreq != 0 &&
					(minutes % tasbeehFreq) <= 1)
				{
					String padding = "";
					
					// Cycles through nine phrases, one per interval: freq 10 at minute 601 gives
					// 601 % 90 = 61 and index 6. MyApplication.tasbeehValues must hold at least
					// nine entries, and indices 0 to 5 get padding on both sides.
					int tasbeehIndex = (int)(Math.floor(minutes % (9 * tasbeehFreq) / tasbeehFreq));
					
					if (tasbeehIndex < 6)
						padding = "&nbsp;&nbsp;&nbsp;&nbsp;";
					
					activity.controlPanel.displayNavigationMessage(padding + MyApplication.tasbeehValues[tasbeehIndex] + padding);
				}
				else if (fromJammahTime <= 59)
					activity.controlPanel.displayNavigationMessage("" + fromJammahTime + " " + app.minStr + " " + app.sinceStr + " " + app.periodNames[app.currentPrayerIndex]);
				else
					activity.controlPanel.displayNavigationShortcut(app.appStr, aboutPgId);
			}
		}
	}
	
	private void fillLabels(boolean force)
	{
		// Labels are rewritten only on a language change or a forced build; build, not this
		// method, updates labelsLanguage.
		if (labelsLanguage.equals(app.languageAbbr) && !force)
			return;

		String style;

		// Non-Arabic labels get the itext class, Arabic ones none.
		if (!app.languageAbbr.equals("ar"))
			style = "itext";
		else
			style = "";

		set("nextPrayerMD.className", style);
		set("nextPrayerKL.className", style);
		set("nextPrayerDT.className", style);
		set("nextPrayerIQ.className", style);
		set("dayOfWeekMD.className", style);
		set("dayOfWeekIQ.className", style);
		set("hijriDateMD.className", style);
		set("hijriDateIQ.className", style);
		set("hijriDateAndDayMD.className", style);
		set("hijriDateAndDayKL.className", style);
		set("hijriDateAndDayIQ.className", style);
		set("hijriDateAndDayDT.className", style);
		
		// #0 ~ #6, #7 ~ #9
		for (int t = 0; t < 10; t++)
		{
			// Dhuha and indices 7 to 9 appear only on the detailed page, so only their DT labels
			// are set; the other indices appear on all four pages.
			if (t == 2) // Dhuha
			{
				// prayer time name
				set("prayerDT" + t + ".innerHTML", app.periodNames[t]);			
				// dhuha note
				set("dhuhaNoteDT.innerHTML", "");
			}
			else if (t >= 7)
			{
				// prayer time name
				set("prayerDT" + t + ".innerHTML", app.periodNames[t]);			
			}
			else // #0,1,3,4,5,6
			{
				set("prayerMD" + t + ".innerHTML", app.periodNames[t]);
				set("prayerKL" + t + ".innerHTML", app.periodNames[t]);
				set("prayerDT" + t + ".innerHTML", app.periodNames[t]);
				set("prayerIQ" + t + ".innerHTML", app.periodNames[t]);
			}
		}

		// iqama page
		set("prayerTitleIQ.innerHTML", app.prayerStr);
		set("timeTitleIQ.innerHTML", app.azanStr);
		set("iqamaTitleIQ.innerHTML", app.iqamaStr);			
		bind("iqamaTitleIQ", "callGotoPageDelayed(5, 1)");
	}
	
	/**
	 * Writes one prayer's time from the given day row (0 yesterday, 1 today, 2 tomorrow) into each
	 * page that shows it, binds taps to showRemainingTime with the same index and day, and gives
	 * the name the class for that day. Iqama cells are filled for indices 0 and 3 to 6 and blanked
	 * for 1.
	 */
	private void fillPrayer(int index, int day)
	{
		String rt = Clock.formatClockNS(app.timesInMinutes[day][index], activity.format24);

		String tapAction = "showRemainingTime(" + index + "," + day + ")";

		if (index != 2 &&
			index < 7)
		{
			set("timeMD" + index + ".innerHTML", rt);
			set("timeKL" + index + ".innerHTML", rt);
			set("timeDT" + index + ".innerHTML", rt);
			set("timeIQ" + index + ".innerHTML", rt);
			
			bind("timeMD" + index, tapAction);
			bind("timeKL" + index, tapAction);
			bind("timeDT" + index, tapAction);
			bind("timeIQ" + index, tapAction);
			bind("prayerMD" + index, tapAction);
			bind("prayerKL" + index, tapAction);
			bind("prayerDT" + index, tapAction);
			bind("prayerIQ" + index, tapAction);
			
			if (day == 0)
			{
				set("prayerMD" + index + ".className", "yesterdayPrayerC");
				set("prayerKL" + index + ".className", "yesterdayPrayerC");
				set("prayerDT" + index + ".className", "yesterdayPrayerC");
				set("prayerIQ" + index + ".className", "yesterdayPrayerC");
			}
			else if (day == 2)
			{
				set("prayerMD" + index + ".className", "tomorrowPrayerC");
				set("prayerKL" + index + ".className", "tomorrowPrayerC");
				set("prayerDT" + index + ".className", "tomorrowPrayerC");
				set("prayerIQ" + index + ".className", "tomorrowPrayerC");
			}
			else
			{
				set("prayerMD" + index + ".className", "todayPrayerC");
				set("prayerKL" + index + ".className", "todayPrayerC");
				set("prayerDT" + index + ".className", "todayPrayerC");
				set("prayerIQ" + index + ".className", "todayPrayerC");
			}

		}
		else
		{
			set("timeDT" + index + ".innerHTML", rt);
			bind("timeDT" + index, tapAction);
			bind("prayerDT" + index, tapAction);

			if (day == 0)
				set("prayerDT" + index + ".className", "yesterdayPrayerC");
			else if (day == 2)
				set("prayerDT" + index + ".className", "tomorrowPrayerC");
			else
				set("prayerDT" + index + ".className", "todayPrayerC");
		}
		
		// skip Shuruq
		if (index == 0 ||
			(index >= 3 &&
			 index <= 6))
		{
			// A zero offset means no iqama time for this prayer, so a non-breaking space keeps the
			// row height; otherwise the shown time is the prayer's minutes advanced by the offset
			// through minutesPlusMore.
			if (app.iqamaRelativeTimes[day][index] == 0)
				set("iqamaIQ" + index + ".innerHTML", "&nbsp;"); // empty label with correct height
			else
				set("iqamaIQ" + index + ".innerHTML", Clock.formatClockNS(Clock.minutesPlusMore(app.timesInMinutes[day][index], app.iqamaRelativeTimes[day][index]), activity.format24));

			bind("iqamaIQ" + index, "callGotoPageDelayed(5, 1)"); // iqama
		}
		else if (index == 1)
		{
			set("iqamaIQ1.innerHTML", "&nbsp;"); // empty label with correct height
			unbind("iqamaIQ1"); // iqama
		}
	}
	
	/**
	 * Colors times 0 to 6 except Dhuha. The next prayer is checked before the current one, so it
	 * wins if both indices match; it is white in the current prayer's own minute, orange within 45
	 * minutes, and yellow otherwise. The current prayer is green and the rest use the small class.
	 */
	private void colorPrayers(int tillNextPrayer, int fromJammahTime)
	{
		// color prayer times, no colors in Duha
		for (int t = 0; t <= 6; t++)
		{
			if (t == 2)
			{
				// never show
			}
			else if (t == app.nextPrayerIndex)
			{
				if (fromJammahTime == 0)
				{
					set("timeMD" + t + ".className", "nextPrayerWhiteC");
					set("timeKL" + t + ".className", "nextPrayerWhiteC");
					set("timeIQ" + t + ".className", "nextPrayerWhiteC");
					set("timeDT" + t + ".className", "nextPrayerWhiteC");
				}
				else if (tillNextPrayer <= 45)
				{
					set("timeMD" + t + ".className", "nextPrayerOrangeC");
					set("timeKL" + t + ".className", "nextPrayerOrangeC");
					set("timeIQ" + t + ".className", "nextPrayerOrangeC");
					set("timeDT" + t + ".className", "nextPrayerOrangeC");
				}
				else
				{
					set("timeMD" + t + ".className", "nextPrayerYellowC");
					set("timeKL" + t + ".className", "nextPrayerYellowC");
					set("timeIQ" + t + ".className", "nextPrayerYellowC");
					set("timeDT" + t + ".className", "nextPrayerYellowC");
				}
			}
			else if (t == app.currentPrayerIndex)
			{
				set("timeMD" + t + ".className", "currentPrayerGreenC");
				set("timeKL" + t + ".className", "currentPrayerGreenC");
				set("timeIQ" + t + ".className", "currentPrayerGreenC");
				set("timeDT" + t + ".className", "currentPrayerGreenC");
			}
			else
			{
				set("timeMD" + t + ".className", "otherPrayerSmallC");
				set("timeKL" + t + ".className", "otherPrayerSmallC");
				set("timeIQ" + t + ".className", "otherPrayerSmallC");
				set("timeDT" + t + ".className", "otherPrayerSmallC");
			}
		}
	}

	/**
	 * An active duaa alarm gives a three-minute status message with the tap-to-stop hint plus its
	 * audio; otherwise a one-minute message is shown alone. The "000" in the text is replaced by
	 * the period name.
	 */
	private void playDuaa()
	{
		int index = app.nextPrayerIndex;

		Alarm alarm = Alarm.getAlarm(index + Alarm.DUAA_TYPE);
		
		if (alarm.isActive()) // stay longer
		{
			String msg = app.get("duaaTimeStr").replace("000", app.periodNames[index]) + ". " + app.get("tabToStopStr") + ".";

			activity.controlPanel.displayStatusBarMessage(msg, 180000, app.orange);

			AlarmBuzzer.playAudio(app, alarm, 1);
		}
		else
			activity.controlPanel.displayStatusBarMessage(app.get("duaaTimeStr").replace("000", app.periodNames[index]), 60000, app.orange);
	}

	private void playAzan()
	{
		// Same pattern for the azan: an active alarm gives a three-minute message and audio,
		// otherwise a one-minute message, shown full screen when that option is on.
		Alarm alarm = Alarm.getAlarm(app.currentPrayerIndex + Alarm.AZAN_TYPE);
		
		if (alarm.isActive()) // stay longer
		{
			// message or tab
			if (options.ShowFullScreen())
				activity.controlPanel.showBigMessage(app.prayerAzanName(app.currentPrayerIndex), 180000, app.green);
			else
			{
				String msg = app.prayerAzanName(app.currentPrayerIndex) + ". " + app.get("tabToStopStr") + ".";				
				activity.controlPanel.displayStatusBarMessage(msg, 180000, app.green);
			}

			// sound
			AlarmBuzzer.playAudio(app, alarm, 1);
		}
		else
		{
			// message
			if (options.ShowFullScreen())
				activity.controlPanel.showBigMessage(app.prayerAzanName(app.currentPrayerIndex), 60000, app.green);
			else
				activity.controlPanel.displayStatusBarMessage(app.prayerAzanName(app.currentPrayerIndex), 60000, app.green);
		}
	}

	private void playIqama()
	{
		// The current prayer's own day row, as the tick's jammahTimeout reads it.
		int jammahWaitRelative = app.iqamaRelativeTimes[app.currentPrayerDay][app.currentPrayerIndex];

		// A nonzero offset gets a one-minute message and the iqama audio; a zero offset gets a
		// two-minute reminder not to delay instead.
		if (jammahWaitRelative != 0)
		{
			String msg = app.get("prayerIqamaStr").replace("000", app.periodNames[app.currentPrayerIndex]);

			if (options.ShowFullScreen())
				activity.controlPanel.showBigMessage(msg, 60000, app.yellow);
			else
			{
				msg += ". " + app.get("tabToStopStr") + ".";
				activity.controlPanel.displayStatusBarMessage(msg, 60000, app.yellow);
			}

			// play the iqama alarm
			Alarm alarm = Alarm.getAlarm(app.currentPrayerIndex + Alarm.IQAMA_TYPE);

			AlarmBuzzer.playAudio(app, alarm, 1);
		}
		else
			activity.controlPanel.displayStatusBarMessage(app.get("dontDelayStr").replace("000", app.periodNames[app.currentPrayerIndex]), 120000, app.yellow);
	}
	
	// called on touch of front page prayer names and times
	public void hoverRemainingTime(int index, int day)
	{
		// Uses findCurrentPeriod on the same tables to decide whether the touched prayer is still
		// ahead or has already started, then builds a toast with the time to it or since it.
		Calendar calendar = new GregorianCalendar();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		
		int minutes = hour * 60 + minute;

		int since = Clock.minutesMinusLess(minutes, app.timesInMinutes[day][index]);

		int[] prayers = Prayers.findCurrentPeriod(minutes, app.timesInMinutes);
		int currentIndex = prayers[0];
		int currentDay = prayers[1];

		String rt;

		// The prayer counts as upcoming when its day row is later than the current one, or the
		// same row with a later index.
		if (day >= currentDay &&
		   (day != currentDay ||
			index > currentIndex)) // upcoming prayer
		{
			int tillNextPrayer = Clock.minutesMinusLess(app.timesInMinutes[day][index], minutes);

			int tillNextPrayer_hr = (int)(Math.floor(tillNextPrayer / 60) % 24);
			int tillNextPrayer_mn = (int)Math.ceil((tillNextPrayer - tillNextPrayer_hr * 60) % 60);

			if (since == 0)
				rt = "0 " + app.minStr;
			else if (tillNextPrayer_hr > 0)
				rt = tillNextPrayer_hr + " " + app.hrStr + " " + tillNextPrayer_mn + " " + app.minStr;
			else if (tillNextPrayer_mn < 5) // less than 5 minutes, show fractional minutes
				rt = String.format(Locale.US, "%.1f", (double)(tillNextPrayer_mn - 1) + (double)(60 - second) / 60.0) + " " + app.minStr;
			else
				rt = tillNextPrayer_mn + " " + app.minStr;

			rt = rt + " " + app.toStr + " " + app.prayerAzanName(index);
		}
		else // current or past prayer
		{
			int sinceElapsed_hr = (int)(Math.floor(since / 60) % 24);
			int sinceElapsed_mn = (int)Math.ceil((since - sinceElapsed_hr * 60) % 60);

			if (sinceElapsed_hr > 0)
				rt = sinceElapsed_hr + " " + app.hrStr + " " + sinceElapsed_mn + " " + app.minStr;
			else
				rt = sinceElapsed_mn + " " + app.minStr;

			rt = rt + " " + app.sinceStr + " " + app.prayerAzanName(index);
		}
		
		// Yesterday's and tomorrow's prayers get their Gregorian date appended, taken from the day
		// before or after today; the month is zero-based, as from Calendar.MONTH.
		if (day == 0)
		{
			int dDate = calendar.get(Calendar.DATE);
			int dMon = calendar.get(Calendar.MONTH);
			int dYear = calendar.get(Calendar.YEAR);
			
			Hijri.Date corrected = Hijri.gregorianPreviousDay(dYear, dMon, dDate);
			
			rt += " [" + corrected.day + " " + app.gregorianMonthNames[corrected.month] + "]";
		}
		else if (day == 2)
		{
			int dDate = calendar.get(Calendar.DATE);
			int dMon = calendar.get(Calendar.MONTH);
			int dYear = calendar.get(Calendar.YEAR);
			
			Hijri.Date corrected = Hijri.gregorianNextDay(dYear, dMon, dDate);

			rt += " [" + corrected.day + " " + app.gregorianMonthNames[corrected.month] + "]";
		}
		
		String msg = Clock.formatClockNS(app.timesInMinutes[day][index], activity.format24);
		String secWithClock = Clock.formatClockSecNS(app.timesInSeconds[day][index], activity.format24);
		
		// The atStr text is lowercased and its "000" is replaced by the time with seconds,
		// followed by ≈ and the minute-precision time.
		msg = app.get("atStr").toLowerCase().replace("000", secWithClock + " &asymp; " + msg);

		displayToast(rt + "<br>" + msg);
	}
}
