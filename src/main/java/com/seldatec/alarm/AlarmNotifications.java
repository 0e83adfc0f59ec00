/*
 * Builds and posts the app's notifications: a summary of upcoming events, a notice when the device
 * blocked an action, and the ongoing notification of a firing alarm, which also keeps the calling
 * Service in the foreground. The summary and the error notice share one notification ID, one
 * content request code and one channel, so posting either replaces the other. The firing alarm
 * uses its own ID and a high-importance channel. Each builder reloads AlarmLabels from Options. On
 * Android O and later the channel is created before the builder uses its ID.
 * notifyAboutActiveAlarms calls buildUpcomingNotification and clears the slot when it returns
 * null.
 */
package com.seldatec.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;

import com.seldatec.MaintenanceService;
import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.R;

/**
 * Updates the upcoming notifications.
 */
public final class AlarmNotifications {
    private static final boolean DEBUG = false;

    private static final String TAG = "PG::AlarmNotifications";

    // Intent action being broadcast when the next alarm changes
    public static final String SYSTEM_ALARM_CHANGE_ACTION = "android.intent.action.ALARM_CHANGED";
    // Notification ID of the upcoming events notification.
    public static final int NOTIFICATION_ID_UPCOMING = 2020;

    /**
     * Channel shared by the upcoming summary and the error notice; both create it with default
     * importance and with lights, vibration and sound turned off.
     */
    private static final String CHANNEL_ID_UPCOMING = "com.seldatec.upcoming";
    private static final String CHANNEL_NAME_UPCOMING = "Upcoming Events";
    /**
     * Channel for firing alarms, created with high importance; sound and vibration are also off on
     * this channel.
     */
    private static final String CHANNEL_ID_ALARM = "com.seldatec.alarm";
    private static final String CHANNEL_NAME_ALARM = "Azan, Duaa, Iqama and Alarms";

    // Notification ID of the firing alarm notification.
    private static final int NOTIFICATION_ID_ALARM = 2021;

    /**
     * The broadcast carries only the boolean extra "alarmSet", which is true whenever an alarm is
     * passed; no field of the alarm itself is sent.
     */
    public static void broadcastNextAlarm(Context context, Alarm alarm) {
        boolean anyActive = (alarm != null);
        Intent alarmChanged = new Intent(SYSTEM_ALARM_CHANGE_ACTION);
        alarmChanged.putExtra("alarmSet", anyActive);

        context.sendBroadcast(alarmChanged);
    }

    public static void clearUpcomingNotification(Context context) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Cancelling an ID that is not showing is harmless; any exception is only logged, so
            // callers never see a failure.
            nm.cancel(NOTIFICATION_ID_UPCOMING);
        } catch (Exception e) {
            Log.w(TAG, "Could not cancel Upcoming notification");
        }
    }

    /**
     * Returns null when Alarm reports no active instances; otherwise the first instance's text
     * goes into the title and the others into the body. The order in which the instances are
     * returned decides which event becomes the title.
     */
    public static Notification buildUpcomingNotification(Context ctx, Alarm nextAlarm) {
        Notification noti = null;

        // prayer name and time of upcoming events
        // find up to 3 next active events
        final Options opt = Options.getInstance();
        final boolean use24Hour = opt.Use24Hrs();

        // build the composite notification
        Alarm[] instances = Alarm.getNextActiveAlarms(3, nextAlarm);
        Alarm instance;

        if (instances.length == 0) {
            return null;
        }

        final AlarmLabels labels = new AlarmLabels();
        labels.loadFrom(opt);

        // concat first alarm with others
        StringBuilder sb = new StringBuilder(60 * 4);
        // Holds the text of instance 0 only; it is used in the title and never appended to the
        // body.
        String first = "";
        for (int i = 0; i < instances.length; i++) {
            instance = instances[i];
            int tp = instance.type();
            int ev = instance.eventFromID();

            // An ID of -1 marks a period entry, whose label is picked by indexing periodNames with
            // instance.event. Otherwise the type picks the label. Azan and iqama templates get
            // their "000" placeholder replaced by the period name at eventFromID(). A mute entry
            // shows silentStr unless it is in the snooze state, where it shows silentOffStr. Any
            // other type falls back to alarmStr.
            String desc = ((instance.ID == -1) ? labels.periodNames[instance.event] : //period notification
                    ((tp == Alarm.ALARM_TYPE) ? labels.alarmStr :  // 1000 - alarm
                            (tp == Alarm.DUAA_TYPE) ? labels.duaaStr : // 5000 - duaa
                                    (tp == Alarm.AZAN_TYPE) ? // 6000 - azan
                                            labels.prayerAzanStr.replace("000", labels.periodNames[ev]) :
                                            (tp == Alarm.IQAMA_TYPE) ? // 7000 - iqama
                                                    labels.prayerIqamaStr.replace("000", labels.periodNames[ev]) :
                                                    (tp == Alarm.FASTING_TYPE) ? // 3000 - suhoor
                                                            labels.suhoorStr :
                                                            (tp == Alarm.MUTE_TYPE) ? // 9000 - silent
                                                                    (instance.instanceState != Alarm.SNOOZE_STATE) ? labels.silentStr : labels.silentOffStr :
                                                                    labels.alarmStr // any other type
                    ));

            // Snoozed entries get " (snoozeStr) " before the time, except mute entries, whose
            // snooze state is already reflected in the label. Each entry ends with "; ", so a
            // label L gives "L <time>; " or "L (snoozeStr) <time>; ".
            desc += ((instance.instanceState == Alarm.SNOOZE_STATE) && instance.type() != Alarm.MUTE_TYPE ?
                    " (" + labels.snoozeStr + ") " : " ") + instance.
                    getInstanceTimeHMDoW(use24Hour, labels.amStr, labels.pmStr, labels.weekdayNames) + "; ";

            // With three instances A, B and C, first is A and msg becomes thenStr + " " + B +
            // thenStr + " " + C. With only one instance, msg stays empty.
            if (i == 0)
                first = desc;
            else {
                // more than one alarm
                sb.append(labels.thenStr);
                sb.append(" ");
                sb.append(desc);
            }
        }

        String msg = sb.toString();

        // When a next alarm was passed, the title counts down to instance 0's time using the day,
        // hour, minute and "to" labels; otherwise it is the upcoming label, ": " and the first
        // entry.
        final String title = (nextAlarm != null) ?
                MyApplication.remainingTime(instances[0].getInstanceTime().getTimeInMillis(), first, false,
                        labels.dayStr, labels.hrStr, labels.minStr, labels.toStr, "") :
                labels.upcomingStr + ": " + first;

        String tasbeeh = "";
        // An empty body (a single instance) is filled with a tasbeeh phrase instead.
        if (msg.isEmpty()) {
            // tasbeeh changes every minute
            final int tasbeehInterval = (int) (System.currentTimeMillis() / 60000);
            tasbeeh = MyApplication.tasbeehValues[tasbeehInterval % 9];
        }

        // Create the Pending Intents to be displayed with the Notification utilizing the current context.
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // notifyAboutError uses the same request code and the same target intent, so with
        // FLAG_UPDATE_CURRENT both reuse one PendingIntent that opens MyActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, NOTIFICATION_ID_UPCOMING,
                new Intent(ctx, MyActivity.class), // pending show main act
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        {
            // Create the notification by building the Notification.Builder & extra on the context.
            Notification.Builder b;

            // Creating a channel whose ID already exists only updates its name and description, so
            // the importance and silence set here apply only the first time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_UPCOMING, CHANNEL_NAME_UPCOMING, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription(CHANNEL_NAME_UPCOMING);  // Configure the notification channel.
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                mChannel.setSound(null, null);

                try {
                    nm.createNotificationChannel(mChannel);
                } catch (Exception e) {
                    Log.w(TAG, "Could not create notification channel");
                }

                // setWhen(0) with setShowWhen(false) hides the timestamp, and autoCancel false
                // keeps the summary in place after it is tapped.
                b = new Notification.Builder(ctx, mChannel.getId())
                        .setShowWhen(false)
                        .setContentTitle(title)
                        .setContentText(tasbeeh + msg)
                        .setContentIntent(contentIntent) // pending show main act
                        .setSmallIcon(R.drawable.notify_alarm)
                        .setAutoCancel(false)
                        .setCategory(Notification.CATEGORY_ALARM)
                        .setLocalOnly(true)
                        .setWhen(0)
                        .setStyle(new Notification.BigTextStyle().bigText(tasbeeh + msg));

            } else {
                // Before O there is no channel, so setDefaults(0) turns off default sound,
                // vibration and lights on the notification itself, matching the silent channel.
                b = new Notification.Builder(ctx)
                        .setShowWhen(false)
                        .setContentTitle(title)
                        .setContentText(tasbeeh + msg)
                        .setContentIntent(contentIntent) // pending show main act
                        .setSmallIcon(R.drawable.notify_alarm)
                        .setAutoCancel(false)
                        .setDefaults(0)
                        .setWhen(0)
                        .setStyle(new Notification.BigTextStyle().bigText(tasbeeh + msg));

                // setCategory only exists from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    b.setCategory(Notification.CATEGORY_ALARM);
            }

            noti = b.build();
        }

        return noti;
    }

    // Show upcoming notifications using the Notification Manager.
    public static void notifyAboutActiveAlarms(Context ctx, Alarm nextAlarm) {
        // The alarm passed in is replaced by MaintenanceService.nextPrayer only when it is null,
        // the service is running and nextPrayer is set; otherwise it stays as given, possibly
        // null.
        final Context appCtx = ctx.getApplicationContext();
        // fall back to the maintenance service's next prayer when no alarm is given
        nextAlarm = (nextAlarm != null || !MaintenanceService.isServiceRunning(appCtx, MaintenanceService.class) ||
                MaintenanceService.nextPrayer == null) ? nextAlarm : MaintenanceService.nextPrayer;

        Notification noti = buildUpcomingNotification(ctx.getApplicationContext(), nextAlarm);
        // A null build means no active instances, so any summary left over from before is removed
        // rather than left stale.
        if (noti == null) {
            // Nothing upcoming: clear the notification.
            clearUpcomingNotification(ctx);
            return;
        }

        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // Posting under the shared ID replaces whatever summary or error notice is showing.
            nm.notify(NOTIFICATION_ID_UPCOMING, noti);
        } catch (Exception e) {
            Log.w(TAG, "Could not notify for upcoming events");
        }
    }

    /**
     * A null event posts nothing. Otherwise the text is Arabic when the language option is "ar"
     * and English for any other value, with the "000" placeholder replaced by the event name.
     */
    public static void notifyAboutError(Context ctx, String event) {
        if (event == null) return;

        String msg;

        // Create the Pending Intents to be displayed with the Notification utilizing the current context.
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        final String lang = com.seldatec.Options.getInstance().Language();
        if (lang.equals("ar")) {
            msg = "جهازك قام بمنع التطبيق من تنفيذ 000. ";
            msg = msg.replace("000", event);
            msg += "\nربما يرجع السبب لبرنامج حماية أو حفظ للبطارية. \n" +
                    "الرجاء وضع أداة الصلاة ضمن القائمة البيضاء في الإعدادات.";
        } else {
            msg = "Your device prevented App from performing: 000. ";
            msg = msg.replace("000", event);
            msg += "\nIt might be due to security software or battery optimization. \n" +
                    "Please white list Prayers Gadget in your settings.";
        }

        // Shares the request code and target intent with the summary's content intent, so tapping
        // either opens MyActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, NOTIFICATION_ID_UPCOMING,
                new Intent(ctx, MyActivity.class), // pending show main act
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n;
        {
            // Create the notification by building the Notification.Builder & extra on the context.
            Notification.Builder nb;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_UPCOMING, CHANNEL_NAME_UPCOMING, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription(CHANNEL_NAME_UPCOMING);  // Configure the notification channel.
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                mChannel.setSound(null, null);

                try {
                    nm.createNotificationChannel(mChannel);
                } catch (Exception e) {
                    Log.w(TAG, "Could not create notification channel");
                }

                // Unlike the summary, the title is always the app name from resources.
                nb = new Notification.Builder(ctx, mChannel.getId())
                        .setShowWhen(false)
                        .setContentTitle(ctx.getResources().getString(R.string.app_name))
                        .setContentText(msg)
                        .setContentIntent(contentIntent) // pending show main act
                        .setSmallIcon(R.drawable.notify_alarm)
                        .setAutoCancel(false)
                        .setCategory(Notification.CATEGORY_ALARM)
                        .setLocalOnly(true)
                        .setWhen(0)
                        .setStyle(new Notification.BigTextStyle().bigText(msg));

            } else {
                nb = new Notification.Builder(ctx)
                        .setShowWhen(false)
                        .setContentTitle(ctx.getResources().getString(R.string.app_name))
                        .setContentText(msg)
                        .setContentIntent(contentIntent) // pending show main act
                        .setSmallIcon(R.drawable.notify_alarm)
                        .setAutoCancel(false)
                        .setDefaults(0)
                        .setWhen(0)
                        .setStyle(new Notification.BigTextStyle().bigText(msg));
            }

            n = nb.build();
        }

        try {
            // The same ID as the upcoming summary, so this notice replaces the summary and is
            // itself replaced by the next summary that is posted. This log call passes a literal
            // tag instead of TAG.
            nm.notify(NOTIFICATION_ID_UPCOMING, n);
        } catch (Exception e) {
            Log.w("AlarmNotifications", "Could not notify for upcoming events");
        }
    }

    // Show the ongoing notification of a firing alarm
    static synchronized void notifyAboutFiringAlarm(final Service ctx, Alarm alarm) {
        // The method is synchronized on the class, so concurrent calls cannot interleave the
        // cancel, the action setup and startForeground.
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        final Options opt = Options.getInstance();
        // Set the alarm text
        final AlarmLabels labels = new AlarmLabels();
        labels.loadFrom(opt);

        String alarmText = alarm.summaryFromLabels(labels, opt.Use24Hrs(), true);

        // Notify the user that an alarm has gone off
        // Notification: app name, alarm summary, snooze button, close button

        // Build the notification using the settings from the alarm.
        Notification.Builder b;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets the firing alarm appear as a heads-up; sound is turned off on
            // the channel as well, so the channel plays none.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_ALARM, CHANNEL_NAME_ALARM, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(CHANNEL_NAME_ALARM);  // Configure the notification channel.
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            try {
                nm.createNotificationChannel(mChannel);
            } catch (Exception e) {
                Log.w("AlarmNotifications", "Could not create notification channel");
            }
            // Ongoing keeps the user from swiping it away. Public visibility shows the full text
            // on the lock screen.
            b = new Notification.Builder(ctx.getApplicationContext(), mChannel.getId())
                    .setShowWhen(true)
                    .setContentTitle(labels.appStr)
                    .setContentText(alarmText)
                    .setSmallIcon(R.drawable.notify_alarm)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setLocalOnly(true)
                    .setWhen(0);

        } else {
            b = new Notification.Builder(ctx)
                    .setShowWhen(true)
                    .setContentTitle(labels.appStr)
                    .setContentText(alarmText)
                    .setSmallIcon(R.drawable.notify_alarm)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setDefaults(0)
                    .setWhen(0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                b.setCategory(Notification.CATEGORY_ALARM);
        }

        // Dismiss current notification if any
        try {
            // Removes any earlier firing notification before startForeground posts the new one
            // under the same ID.
            nm.cancel(NOTIFICATION_ID_ALARM);
        } catch (Exception e) {
            Log.w(TAG, "Could not cancel alarm notification");
        }

        // Snooze action for snoozable alarm (1000) and suhoor (3000); dismiss action for all but type 9000.
        int tp = alarm.type();
        // A snooze button is added only for alarm and suhoor types, and only when snoozeInterval
        // is nonzero.
        if ((tp == Alarm.ALARM_TYPE || tp == Alarm.FASTING_TYPE) && alarm.snoozeInterval != 0) {
            Intent snooze = AlarmStateManager.createStateChangeIntent(ctx.getApplicationContext(),
                    "NotificationSnoozePressed", alarm, Alarm.SNOOZE_STATE);
            // The PendingIntent targets a service and carries the snooze state through the intent
            // from AlarmStateManager.
            PendingIntent snoozePI = PendingIntent.getService(ctx.getApplicationContext(), NOTIFICATION_ID_ALARM,
                    snooze, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Action.Builder with an Icon needs API 23; older versions use the resource-ID
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                b.addAction(new Notification.Action.Builder(Icon.createWithResource(ctx, R.drawable.ic_empty),
                        labels.snoozeStr, snoozePI).build());

            else // old stuff
                b.addAction(R.drawable.ic_empty, labels.snoozeStr, snoozePI);
        }

        // Every type except mute gets a close button, which requests the dismissed state the same
        // way the snooze button requests the snooze state.
        if (tp != Alarm.MUTE_TYPE) {
            Intent close = AlarmStateManager.createStateChangeIntent(ctx.getApplicationContext(),
                    "NotificationDismissPressed", alarm, Alarm.DISMISSED_STATE);
            PendingIntent closePI = PendingIntent.getService(ctx.getApplicationContext(), NOTIFICATION_ID_ALARM,
                    close, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                b.addAction(new Notification.Action.Builder(Icon.createWithResource(ctx.getApplicationContext(),
                        R.drawable.ic_empty), labels.closeStr, closePI).build());
            else // old stuff
                b.addAction(R.drawable.ic_empty, labels.closeStr, closePI);
        }


        // Set the content intent
        Intent viewAlarm = Alarm.buildIntent(ctx.getApplicationContext(), AlarmAlert.class, alarm.ID);
        // Tapping the notification opens AlarmAlert for this alarm's ID.
        b.setContentIntent(PendingIntent.getActivity(ctx.getApplicationContext(), NOTIFICATION_ID_ALARM,
                viewAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Full screen intent
        Intent fullScreen = Alarm.buildIntent(ctx.getApplicationContext(), AlarmAlert.class, alarm.ID);
        // The action makes this intent differ from the content intent, so the two PendingIntents,
        // which share a request code, are not merged into one.
        fullScreen.setAction("fullscreen_activity");
        fullScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // The flag passed as true marks the full-screen intent as high priority, so AlarmAlert can
        // launch directly over the lock screen.
        b.setFullScreenIntent(PendingIntent.getActivity(ctx.getApplicationContext(), NOTIFICATION_ID_ALARM,
                fullScreen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), true);

        // Bump priority
        b.setPriority(Notification.PRIORITY_MAX);

        // Posts the notification under the firing-alarm ID and moves the calling service to the
        // foreground.
        ctx.startForeground(NOTIFICATION_ID_ALARM, b.build());
    }

    // Clear a specific alarm notification
    public static void clearNotification(Context context, Alarm alarm) {
        Log.v("AlarmNotifications", "Clearing notifications for alarm " + alarm.ID);

        final NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // The alarm's hashCode() is used as the notification ID here, not the firing-alarm ID
            // used above.
            nm.cancel(alarm.hashCode());
        } catch (Exception e) {
            Log.w("AlarmNotifications", "Could not cancel alarm " + alarm.ID + " notification");
        }
    }

}
