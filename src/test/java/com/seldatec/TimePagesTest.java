package com.seldatec;

import static com.seldatec.AppHost.sent;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.seldatec.alarm.Alarm;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The modern, detailed and iqama pages from the menu, and the minute tick that the four time pages
 * share. The app reads the device's clock: the device is put in a zone where it has just turned
 * 10:00, between Dhuha and Dhuhr at the default place, so that a test's minute is known.
 */
@RunWith(RobolectricTestRunner.class)
public class TimePagesTest {
    /**
     * The default zone is shared across the JVM, so it is saved here and restored after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static MyActivity startAtTen() {
        // Offset is 10:00 minus the current UTC time, wrapped into one day, e.g. at 07:30 UTC it
        // is 2.5 h; floorMod keeps it in 0 to 24 h.
        TimeZone.setDefault(new SimpleTimeZone((int) Math.floorMod(10 * 3600000L - System.currentTimeMillis(), 86400000L), "AtTen"));
        return AppHost.start().get();
    }

    @Test
    public void modernDetailedAndIqamaPagesCountDownToDhuhr() throws Exception {
        MyActivity activity = startAtTen();
        MyApplication app = (MyApplication) activity.getApplication();
        Calendar today = new GregorianCalendar();
        assertTrue(sent("gregorianDateMD.innerHTML='" + today.get(Calendar.DATE) + " "
                + app.gregorianMonthNames[today.get(Calendar.MONTH)] + " " + today.get(Calendar.YEAR) + "';"));
        int[] times = app.timesInMinutes[1];
        // Minutes from 10:00 to Dhuhr, e.g. Dhuhr at 12:35 (755) gives 155, shown as 2 hr 35.
        int till = times[3] - 600;
        for (String[] page : new String[][] {{"modern", "MD"}, {"detailed", "DT"}, {"iqama", "IQ"}}) {
            AppHost.scripts.setLength(0);
            AppHost.tap(activity, page[0] + "MN");
            assertTrue(sent(page[0] + "Page.style.display = '';"));
            assertTrue(sent("remainingTime" + page[1] + ".innerHTML='" + till / 60 + "<font style=font-size:0.5em;> hr </font>" + till % 60 + "<font"));
            assertTrue(sent("nextPrayer" + page[1] + ".innerHTML='" + app.toStr + " " + app.prayerAzanName(3) + "';"));
        }
        // the detailed page's Dhuha and thirds of the night
        for (int p : new int[] {2, 7, 8, 9}) assertTrue(sent("timeDT" + p + ".innerHTML='" + Clock.formatClockNS(times[p], activity.format24) + "';"));
    }

    @Test
    public void theTickBeforeAPrayerPlaysItsDuaaAndATapTellsTheMinutesLeft() throws Exception {
        MyActivity activity = startAtTen();
        MyApplication app = (MyApplication) activity.getApplication();
        // Dhuhr is tuned to 10:01 (a tune of 2000 and more is a fixed time), its duaa a minute before it
        Options.getInstance().setTune(3, 2000 + 601);
        Options.getInstance().saveToXMLFileNOW();
        Alarm duaa = Alarm.getAlarm(5003);
        duaa.useDefaultsForID(app, 5003);
        duaa.enabled = true;
        duaa.minutesEorR = -1;
        duaa.save();
        // back from the settings, the time pages are rebuilt and ticked
        AppHost.tap(activity, "settingsMN");
        // A cancelled result still makes the time pages rebuild and tick.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // The "000" in duaaTimeStr stands for the prayer's name.
        assertTrue(sent("st0.innerHTML='" + app.get("duaaTimeStr").replace("000", app.periodNames[3]) + ". " + app.get("tabToStopStr") + ".';"));

        AppHost.tap(activity, "timeMD3");
        Matcher toast = Pattern.compile("Toast\\('([\\d.]+) " + app.minStr + " " + app.toStr + " " + app.prayerAzanName(3)).matcher(AppHost.scripts);
        assertTrue(toast.find());
        double left = Double.parseDouble(toast.group(1));
        // Dhuhr is at 10:01 and the clock is just past 10:00, so less than a minute, but more than
        // none, is left.
        assertTrue("" + left, left > 0 && left <= 1);
    }
}
