/*
 * Acts as the launcher and Android's widget host. place binds a widget id to a provider and calls
 * its onReceive with an update, then reads the host's view back. The widget's text is compared
 * with prayer times and dates computed directly through Prayers, Clock and Hijri. tick finds a
 * receiver's minute registration in AlarmManager; tests fire it to drive a redraw and then check
 * when the next one is set. The cases cover the five widgets' content and ticks, the settings
 * activity, a tick late in the evening after a process restart, and removing the last widget.
 */
package com.seldatec.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.seldatec.AppHost;
import com.seldatec.Clock;
import com.seldatec.MaintenanceService;
import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.Prayers;
import com.seldatec.R;
import com.seldatec.lunar.Hijri;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The five home-screen widgets as the launcher adds them and Android updates them, and their configuration screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenWidgetsTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager host = shadowOf(manager);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void freshProcess() {
        AppHost.forgetEarlierApp(); // a process that the widget host starts: nothing has read the options yet
    }

    /** The launcher places widget id of the receiver: Android reads its provider xml and sends it APPWIDGET_UPDATE. */
    private View place(Class<? extends AppWidgetProvider> receiver, int id) throws Exception {
        ComponentName component = new ComponentName(app, receiver);
        // The receiver's manifest meta-data names the provider XML resource; it is parsed to read
        // the widget's initialLayout.
        XmlResourceParser xml = app.getResources().getXml(app.getPackageManager().getReceiverInfo(component,
                PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // Skips to the first start tag, the provider element whose attributes are read.
        while (xml.next() != XmlResourceParser.START_TAG) { }
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = component;
        // Reads the attribute in the Android namespace, falling back to 0 when it is absent.
        info.initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        host.addInstalledProvider(info);
        host.bindAppWidgetId(id, component);
        // Android hands an explicit broadcast to that receiver alone (Robolectric's sendBroadcast to every one with the action)
        receiver.getDeclaredConstructor().newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // The view the host now holds for this id, as the provider's update drew it.
        return host.getViewFor(id);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first registration whose intent targets the receiver, and checks that its action
     * is the per-minute update; returns null when there is none, which the removal test relies on.
     */
    private ScheduledAlarm tick(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())) {
                assertEquals(Widget.PER_MINUTE_UPDATE, intent.getAction());
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void eachWidgetShowsTheDayItsTimesAndTheNextPrayerAndUpdatesEveryMinute() throws Exception {
        Class<?>[] receivers = {ClassicWidget.class, WideWidget.class, TallWidget.class, ShortWidget.class, SmallWidget.class};
        // which of them show the prayer list, the time left to the next prayer, location and dates
        String[] shows = {"111", "100", "111", "100", "010"};
        for (int w = 0; w < receivers.length; w++) {
            Calendar now;
            View widget;
            // Places the widget again whenever the minute changed during placement, so now matches
            // the minute the widget drew.
            do {
                now = new GregorianCalendar();
                widget = place(receivers[w].asSubclass(AppWidgetProvider.class), w + 1);
            } while (now.get(Calendar.MINUTE) != new GregorianCalendar().get(Calendar.MINUTE));
            assertNotNull(receivers[w].getSimpleName(), widget);
            Options options = Options.getInstance();
            int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH), d = now.get(Calendar.DATE);
            int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            // Times are computed from yesterday. Each of the three rows is one day, yesterday to
            // tomorrow. next[3] picks the row and next[2] the prayer, as used below.
            Hijri.Date yesterday = Hijri.gregorianPreviousDay(y, m, d);
            int[][] times = new int[3][10];
            Prayers.getTimes(options, yesterday.year, yesterday.month, yesterday.day, times, null);
            int[] next = Prayers.findCurrentAndNextPrayer(minute, times);
            // A newly placed widget's background image has alpha 153.
            assertEquals(153, ((ImageView) widget.findViewById(R.id.background)).getImageAlpha());
            if (shows[w].charAt(0) == '1') {
                int[] labels = {R.id.fajrlabel, R.id.sunriselabel, 0, R.id.duhrlabel, R.id.asrlabel, R.id.maghriblabel, R.id.ishalabel};
                int[] shown = {R.id.fajrtime, R.id.sunrisetime, 0, R.id.duhrtime, R.id.asrtime, R.id.maghribtime, R.id.ishatime};
                // Index 2 is skipped; its label and time entries are 0.
                for (int p : new int[] {0, 1, 3, 4, 5, 6}) {
                    assertEquals(app.periodNames[p], text(widget, labels[p]));
                    // yesterday's, today's or tomorrow's time of that prayer, as the current period sets
                    String time = text(widget, shown[p]);
                    assertTrue(time, Arrays.asList(Clock.formatClockNS(times[0][p], false),
                            Clock.formatClockNS(times[1][p], false), Clock.formatClockNS(times[2][p], false)).contains(time));
                }
                // The next prayer's cell shows its time from the row of the day it falls on.
                assertEquals(Clock.formatClockNS(times[next[3]][next[2]], false), text(widget, shown[next[2]]));
            }
            if (shows[w].charAt(1) == '1') {
                int left = Clock.minutesMinusLess(times[next[3]][next[2]], minute);
                // Hours show only from 60 minutes up: 75 minutes left gives "1 " and " 15 ", while
                // 45 gives "" and "45 ".
                assertEquals(left >= 60 ? left / 60 + " " : "", text(widget, R.id.hour));
                assertEquals((left >= 60 ? " " : "") + left % 60 + " ", text(widget, R.id.minute));
                assertEquals("to " + app.periodNames[next[2]] + " @ " + Clock.formatClockNS(times[next[3]][next[2]], false),
                        text(widget, R.id.nextprayer));
            }
            if (shows[w].charAt(2) == '1') {
                Hijri.Date hijri = Hijri.GregorianToHijri(y, m, d, 0);
                assertEquals(options.SelectedLoc(), text(widget, R.id.location));
                // DAY_OF_WEEK counts from 1 on Sunday, so 1 is subtracted to index the short
                // weekday names.
                assertEquals(app.shortWeekdayNames[now.get(Calendar.DAY_OF_WEEK) - 1] + ", " + hijri.day + " "
                        + app.hijriMonthNames[hijri.month] + " " + hijri.year, text(widget, R.id.hijri));
                // Only the start is checked; more text may follow the Gregorian date.
                assertTrue(text(widget, R.id.gregorian).startsWith(d + " " + app.gregorianMonthNames[m] + " " + y));
            }
            assertTrue(text(widget, R.id.statusbar).length() > 0);
            widget.performClick(); // a tap opens the app
            assertEquals(MyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // the next update at the start of the next minute
            long at = tick(receivers[w]).getTriggerAtMs(), millis = System.currentTimeMillis();
            // The next tick falls on a whole-minute boundary, after now and at most 60 s ahead.
            assertTrue(at % 60000 == 0 && at > millis && at <= millis + 60000);
        }
        // the tick comes: it redraws from the cached day and sets the next one
        shadowOf(alarms).fireAlarm(tick(ClassicWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(tick(ClassicWidget.class));
        // "notify everything" updates the widgets while the screen is off, and they wait longer for their next tick
        Widget.forceUpdateAll(app, Widget.MAINTENANCE_UPDATE, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen-off wait is updateIntervalWhenScreenOff plus 2 minutes, and the SmallWidget
        // tick lands on a multiple of that length.
        long interval = (MaintenanceService.updateIntervalWhenScreenOff + 2) * 60000L;
        assertTrue(tick(SmallWidget.class).getTriggerAtMs() % interval == 0);
    }

    @Test
    public void configurationScreenSetsFontTransparencyAndNotificationsAndRedrawsTheWidgetOnDone() throws Exception {
        TextView before = (TextView) place(TallWidget.class, 5).findViewById(R.id.location);
        // The text size before configuration; Done should scale it by 1.4.
        float size = before.getTextSize();
        WidgetConfig config = Robolectric.buildActivity(WidgetConfig.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)).setup().get();
        // The result intent already carries widget id 5, before any setting is changed.
        assertEquals(5, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals("Widget - Settings", config.getTitle().toString());
        config.findViewById(R.id.widget_font_size).performClick();
        // Font-size item 8 is the one that later shows as 1.4 times the size; transparency item 0
        // is shown as 100% and gives alpha 0.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 8, 0);
        config.findViewById(R.id.widget_transparency).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals("Transparency\n100%", ((TextView) config.findViewById(R.id.widget_transparency)).getText().toString());
        // notify everything: asks for the permission first, and starts the service once it is granted
        Switch notify = config.findViewById(R.id.notify_everything);
        notify.setChecked(true);
        // Checking the switch asks for the notification permission first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(config).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The grant is set on the app before the result callback, so the option stays on and
        // MaintenanceService starts.
        config.onRequestPermissionsResult(MyApplication.NotificationsRequestCode,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(notify.isChecked() && Options.getInstance().NotifyEverything());
        assertEquals(MaintenanceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        config.findViewById(R.id.done).performClick();
        // Done redraws widget 5 through the main looper and finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(config.isFinishing());
        View widget = host.getViewFor(5);
        assertEquals(0, ((ImageView) widget.findViewById(R.id.background)).getImageAlpha());
        assertEquals(size * 1.4f, ((TextView) widget.findViewById(R.id.location)).getTextSize(), 0.01);
    }

    @Test
    public void afterIshaTheTickOfANewProcessShowsTomorrowsFajrAndSunriseFromTheCache() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Milliseconds from the current UTC time of day to 23:30. Used as the zone offset, this
        // makes the local clock read 23:30.
        long late = (23 * 60 + 30) * 60000L - System.currentTimeMillis() % 86400000L; // a clock at 23:30
        // Above 12 hours, one day is taken off to keep the offset within half a day. For example,
        // at 10:00 UTC late is 13.5 h, so the offset becomes -10.5 h and the local time is 23:30
        // of the previous day.
        TimeZone.setDefault(new SimpleTimeZone((int) (late > 43200000L ? late - 86400000L : late), "late"));
        try {
            place(ClassicWidget.class, 6);
            // Only after placement, so the tick runs in a process that has to rely on the saved
            // day.
            AppHost.forgetEarlierApp(); // the process restarts; the cache stays
            shadowOf(alarms).fireAlarm(tick(ClassicWidget.class));
            shadowOf(Looper.getMainLooper()).idle();
            Calendar now = new GregorianCalendar();
            Hijri.Date yesterday = Hijri.gregorianPreviousDay(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
            int[][] times = new int[3][10];
            Prayers.getTimes(Options.getInstance(), yesterday.year, yesterday.month, yesterday.day, times, null);
            // The local time is after Isha, so the Fajr and sunrise cells show tomorrow's times
            // from row 2.
            assertEquals(Clock.formatClockNS(times[2][0], false), text(host.getViewFor(6), R.id.fajrtime));
            assertEquals(Clock.formatClockNS(times[2][1], false), text(host.getViewFor(6), R.id.sunrisetime));
        } finally {
            // Restores the real zone, even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void removingTheLastWidgetCancelsItsTick() throws Exception {
        place(WideWidget.class, 3);
        assertNotNull(tick(WideWidget.class));
        // Disabling the last WideWidget removes its per-minute registration from AlarmManager.
        new WideWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(null, tick(WideWidget.class));
    }
}
