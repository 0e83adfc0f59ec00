/*
 * Three tests drive the app through AppHost: they start MyActivity, tap page elements by their
 * ids, answer the dialogs it opens through Robolectric's latest-dialog shadows, then read the
 * saved Alarm records back and check the script lines the activity sent to its page. The helpers
 * pick, toggle and ok always act on whichever alert dialog was shown last, so each must follow the
 * tap that opens its dialog.
 */
package com.seldatec;

import static com.seldatec.AppHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.GridView;

import com.seldatec.alarm.Alarm;
import com.seldatec.lunar.Hijri;
import com.seldatec.valuepicker.ValuePicker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

/** The alarm editor (pages/AlarmEditor) as a slot opens it; the dialogs are the ones MyActivity shows. */
@RunWith(RobolectricTestRunner.class)
public class AlarmEditorTest {

    /**
     * Clicks a cell of the grid the dialog shows as its view, then runs the main looper's queue so
     * that work the click posts there has finished before the test reads any state.
     */
    private static void pick(int row) {
        ((GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks an item of the dialog's own list without idling, so several items can be ticked
     * before ok confirms them.
     */
    private static void toggle(int row) {
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, row, row);
    }

    /**
     * Confirms the latest dialog and idles the main looper, so its result is applied before the
     * next tap or assert.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmBeforeDhuhrOnChosenWeekdaysWithItsSoundOptions() throws Exception {
        MyActivity activity = AppHost.start().get();
        MyApplication app = (MyApplication) activity.getApplication();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppHost.tap(activity, "alarmMN");
        AppHost.tap(activity, "AL1001");
        AppHost.tap(activity, "periodSA");
        pick(5); // Time, Mute period, Fajr, Sunrise, Dhuha, Dhuhr
        AppHost.tap(activity, "timeSA");
        ((ValuePicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setValue(-20);
        ok();
        activity.boundCallbacks.get("rd3").run(1, 0, 0); // Wednesday unticked

        Alarm alarm = Alarm.getAlarm(1001);
        assertTrue(alarm.enabled);
        assertEquals(3, alarm.event);
        assertEquals(-20, alarm.minutesEorR);
        assertTrue(sent(" to " + app.get("alarmStr") + "');")); // the remaining-time toast
        Calendar at = alarm.getInstanceTime();
        assertNotEquals(Calendar.WEDNESDAY, at.get(Calendar.DAY_OF_WEEK));
        Hijri.Date dayBefore = Hijri.gregorianPreviousDay(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DATE));
        // Fills the times for the Hijri day before the instance's date; the expected minute of the
        // day is times[1][3] minus the 20 set above, e.g. 745 gives 725, which must equal hour *
        // 60 + minute of the instance.
        int[][] times = new int[3][10];
        Prayers.getTimes(Options.getInstance(), dayBefore.year, dayBefore.month, dayBefore.day, times, null);
        assertEquals(times[1][3] - 20, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

        AppHost.tap(activity, "silenceAE");
        pick(2); // 3 times
        AppHost.tap(activity, "vibrateAE");
        pick(2); // long
        AppHost.tap(activity, "snoozeAE");
        pick(3); // 3 minutes
        activity.boundCallbacks.get("volumeSA").run(0, 0, 2); // the slider moved to 2
        alarm = Alarm.getAlarm(1001);
        // Three times is kept as a negative repeat, which the alarm service plays that many times;
        // vibrate 2 keeps vibrating while the alarm fires.
        assertEquals(-3, alarm.repeat);
        assertEquals(2, alarm.vibrate);
        assertEquals(3, alarm.snoozeInterval);
        assertEquals(2, alarm.volume);
    }

    @Test
    public void fastingReminderKeepsToItsHijriMonthsAndDaysAndBackReturnsToTheReminders() throws Exception {
        MyActivity activity = AppHost.start().get();
        MyApplication app = (MyApplication) activity.getApplication();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppHost.tap(activity, "reminderMN");
        AppHost.tap(activity, "fastRM0"); // Ramadan, days 1 - 30
        AppHost.tap(activity, "monthsSA");
        toggle(9); // Shawwal too
        ok();
        AppHost.tap(activity, "daysSA");
        toggle(0); // not the first day
        ok();

        Alarm alarm = Alarm.getAlarm(3000);
        assertTrue(alarm.enabled);
        assertTrue(sent("monthsSA.innerHTML='" + app.hijriMonthNames[8] + app.commaStr + " " + app.hijriMonthNames[9] + "';"));
        Calendar at = alarm.getInstanceTime();
        // The month indexes are zero based, as in hijriMonthNames[8] and [9] in the label checked
        // above, so the instance must fall in one of the two ticked months and not on the unticked
        // day 1.
        Hijri.Date day = Hijri.GregorianToHijri(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DATE), 0);
        assertTrue(day.month == 8 || day.month == 9);
        assertNotEquals(1, day.day);

        // Back does not leave the editor at once: it sends the page the editor's Close action, and
        // tapping nav0 then shows the reminders page again.
        AppHost.back(activity);
        assertTrue(sent("nav0.onclick.apply(nav0)")); // the editor's Close, which the page runs
        AppHost.tap(activity, "nav0");
        assertEquals(12, activity.currentPageID);
        assertTrue(sent("fastRM0.innerHTML='" + alarm.summary(app, activity.format24) + "';"));
    }

    @Test
    public void activatingWithoutNotificationsAsksAndEnablesOnceAllowed() throws Exception {
        MyActivity activity = AppHost.start().get();
        AppHost.tap(activity, "alarmMN");
        AppHost.tap(activity, "AL1002");
        // Without the notification permission, ticking the box asks first, so the alarm stays
        // disabled until the permission result arrives.
        activity.boundCallbacks.get("activateSA").run(1, 1, 0); // the checkbox ticked
        assertFalse(Alarm.getAlarm(1002).enabled);
        ok(); // Yes
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The granted result finishes the pending activation: the alarm is saved as enabled and
        // the page's checkbox is set to match.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(Alarm.getAlarm(1002).enabled);
        assertTrue(sent("activateSA.checked=true;"));
    }
}
