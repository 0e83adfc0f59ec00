package com.seldatec;

import static com.seldatec.AppHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.seldatec.alarm.Alarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The reminders page (12): the first run's example slots, and a mute slot that needs Do Not Disturb access. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSlotsTest {

    @Test
    public void remindersListTheExamplesAndAMuteSlotOpensItsEditorOnceDoNotDisturbIsAllowed() throws Exception {
        MyActivity activity = AppHost.start().get();
        MyApplication app = (MyApplication) activity.getApplication();
        AppHost.tap(activity, "reminderMN");
        assertTrue(sent("fastRM0.innerHTML='" + Alarm.getAlarm(3000).summary(app, activity.format24) + "';"));
        assertTrue(sent("fastRM5.innerHTML='" + app.get("addAlarmStr") + "<br>&nbsp;<br>';"));
        assertTrue(sent("muteRM1.innerHTML='" + Alarm.getAlarm(9501).summary(app, activity.format24) + "';"));

        AppHost.tap(activity, "muteRM1");
        assertEquals(12, activity.currentPageID);
        assertEquals(app.get("muteDeviceStr"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true); // the user allowed it in the settings
        AppHost.tap(activity, "muteRM1");
        assertEquals(9501, activity.currentPageID);
        assertTrue(sent("headerAE.innerHTML='" + app.get("muteDeviceStr") + "';"));
        assertTrue(sent("durationSA.innerHTML='60 " + app.minStr + "';"));
        AppHost.tap(activity, "nav0"); // Close
        assertEquals(12, activity.currentPageID);
    }
}
