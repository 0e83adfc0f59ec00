package com.seldatec;

import static com.seldatec.AppHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.seldatec.alarm.Alarm;
import com.seldatec.lunar.Hijri;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pages as MyActivity joins them, from the app's start on fresh preferences (AlQuds). */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    private final Calendar today = new GregorianCalendar();

    @Test
    public void classicPageShowsTodaysTimesCurrentAndNextPrayerAndTheHijriDate() {
        MyActivity activity = AppHost.start().get();
        MyApplication app = (MyApplication) activity.getApplication();
        Options options = Options.getInstance();
        assertEquals(1, options.CurrentPageIndex());
        Hijri.Date yesterday = Hijri.gregorianPreviousDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        int[][] times = new int[3][10];
        Prayers.getTimes(options, yesterday.year, yesterday.month, yesterday.day, times, null);
        for (int p : new int[] {0, 1, 3, 4, 5, 6}) {
            assertTrue(sent("prayerKL" + p + ".innerHTML='" + app.periodNames[p] + "';"));
            // a prayer that has passed shows tomorrow's time, and a tap on it that day's remaining time
            int day = sent("showRemainingTime(" + p + ",2)") ? 2 : 1;
            assertTrue(sent("timeKL" + p + ".innerHTML='" + Clock.formatClockNS(times[day][p], false) + "';"));
        }
        int[] now = Prayers.findCurrentAndNextPrayer(today.get(Calendar.HOUR_OF_DAY) * 60 + today.get(Calendar.MINUTE), times);
        assertTrue(sent("timeKL" + now[0] + ".className='currentPrayerGreenC';"));
        assertTrue(sent("timeKL" + now[2] + ".className='nextPrayerYellowC';"));
        Hijri.Date hijri = Hijri.GregorianToHijri(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0);
        assertTrue(sent("hijriDateAndDayKL.innerHTML='" + app.shortWeekdayNames[today.get(Calendar.DAY_OF_WEEK) - 1]
                + ", " + hijri.day + " " + app.hijriMonthNames[hijri.month] + " " + hijri.year + "';"));
        assertTrue(sent("classicPage.style.display = '';"));
    }

    @Test
    public void monthPageListsEveryDayAndMovesToTheNextMonth() throws Exception {
        MyActivity activity = AppHost.start().get();
        AppHost.tap(activity, "monthMN");
        String month = AppHost.scripts.substring(AppHost.scripts.lastIndexOf("monthDetails1.innerHTML"));
        int days = today.getActualMaximum(Calendar.DAY_OF_MONTH);
        assertEquals(days, month.split("<div><span").length - 1);
        AppHost.tap(activity, "nav2");
        Calendar next = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, 1);
        assertTrue(sent("nav1.innerHTML='&nbsp;&nbsp;" + Clock.twoDigitsFormat(next.get(Calendar.MONTH) + 1) + " / " + next.get(Calendar.YEAR)));
    }

    @Test
    public void alarmSlotOpensTheEditorAndAnEnabledAlarmIsRegistered() throws Exception {
        MyActivity activity = AppHost.start().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppHost.tap(activity, "alarmMN");
        AppHost.tap(activity, "AL1000");
        assertEquals(1000, activity.currentPageID);
        assertTrue(sent("alarmEditor.style.display = '';"));
        activity.boundCallbacks.get("activateSA").run(1, 1, 0); // the checkbox ticked
        Alarm alarm = Alarm.getAlarm(1000);
        assertTrue(alarm.enabled);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(alarm.getInstanceTime().getTimeInMillis(), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void calendarAndEventsShowTheHijriDates() throws Exception {
        MyActivity activity = AppHost.start().get();
        MyApplication app = (MyApplication) activity.getApplication();
        AppHost.tap(activity, "calendarMN");
        Hijri.Date hijri = Hijri.GregorianToHijri(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0);
        assertTrue(sent("<div id=majorMonth>" + app.hijriMonthNames[hijri.month] + " " + hijri.year + "</div>"));
        AppHost.tap(activity, "eventsMN");
        // the first of Ramadan (event 4) next to come
        int year = hijri.month < 8 ? hijri.year : hijri.year + 1;
        Hijri.Date ramadan = Hijri.HijriToGregorian(year, 8, 1, 0);
        assertTrue(sent("evd4.innerHTML='" + ramadan.day + " " + app.gregorianMonthNames[ramadan.month] + " " + ramadan.year + "';"));
    }

    @Test
    public void settingsOpenFromTheMenuAndReturn() throws Exception {
        MyActivity activity = AppHost.start().get();
        AppHost.tap(activity, "settingsMN");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyPreferences.class.getName(), settings.getComponent().getClassName());
        MyPreferences screen = Robolectric.buildActivity(MyPreferences.class, settings).setup().get();
        assertNotNull(screen.findPreference("Language"));
        screen.finish();
        AppHost.scripts.setLength(0);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(sent("timeKL0.innerHTML="));
    }
}
