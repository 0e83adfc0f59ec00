/*
 * Provides the editor page for a single alarm, drawn in a web view through the Page helpers set,
 * bind*, unbind and setVisible. setVisible(true) calls build, which loads the alarm whose reserved
 * ID is activity.currentPageID into mAlarm. build then fills the header, the time-choice picker,
 * the weekly or yearly schedule controls, and either the volume, sound, silence, vibrate and
 * snooze rows or the mute mode and mute period rows. Last, it binds the close and clear
 * navigation. Callbacks bound by build send user choices to updateAlarmTime, which records event
 * and minutesEorR and rebinds the time control through setupClickableTime, and to
 * updateAlarmEnable, which enables, disables or saves the alarm and refreshes the summary and
 * note. The requestingNotificationPermission flag carries a deferred enable across a
 * notification-permission request until the next build.
 */
package com.seldatec.pages;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.seldatec.Clock;
import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.alarm.Alarm;
import com.seldatec.alarm.AlarmBuzzer;
import com.seldatec.ringtone.RingtonePickerActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Editor page whose state (mAlarm and the yearly-schedule labels) is filled by build and then read
 * by the callbacks it binds; the helper methods return early while mAlarm is still null.
 */
public class AlarmEditor extends Page {
    /**
     * Page that the close and clear buttons return to; it defaults to the alarms page and is
     * public so a caller can point it elsewhere before showing the editor.
     */
    public int pageCallingAlarmEditor = alarmsPgId;
    /**
     * The alarm being edited; null until build succeeds, and replaced on every build from
     * activity.currentPageID.
     */
    Alarm mAlarm;
    /**
     * Labels for the yearly-schedule multi-choice dialogs, assigned in build only when the alarm
     * has a yearly schedule.
     */
    String[] daysStr, monthNames;
    /**
     * True while a volume preview is playing, so that slider moves during the preview only store
     * the volume and do not start another sound.
     */
    private boolean mPreviewPlaying;
    /**
     * Set when enabling had to wait for a notification-permission request; the next build enables
     * the alarm if permission is now granted, then clears the flag.
     */
    public boolean requestingNotificationPermission = false;

    /**
     * Sentinel choice codes that are negative, so they never collide with the period indexes 0 to
     * 9 that choiceString maps through app.periodNames.
     */
    private static final int at_exact_time = -1;
    private static final int at_azan = -2;
    private static final int for_duration = -3;

    public AlarmEditor(MyActivity activity, MyApplication app, Options options) {
        super(activity, app, options);
    }

    /**
     * Showing rebuilds the whole page from the current alarm and fills the clock right away
     * instead of waiting for the next tick; hiding only hides the element.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            build();
            onTimeTick();
        }
        setVisible("alarmEditor", visible);
    }

    private void build() {
        // The set and bind calls target elements of the loaded page, so nothing is built before
        // the web view has finished loading.
        if (!activity.webViewFinishedLoading) return;
        int reservedID = activity.currentPageID;
        // Only reserved alarm IDs have an editor; any other current page ID leaves mAlarm and the
        // page unchanged.
        if (!Alarm.isReservedID(reservedID)) return;
        mAlarm = Alarm.getAlarm(reservedID);
        // A negative ID means no stored alarm exists for this slot yet, so defaults are filled in
        // for the reserved ID.
        if (mAlarm.ID < 0) mAlarm.useDefaultsForID(app, reservedID);

        // set header of alarm editor page
        int type = mAlarm.type();
        String header;
        // Mute alarms with an ID at or above MUTE_REMINDER_PAGE_BEGIN_ID are treated as user
        // alarms here and in every later type check; the others are headed with their period and
        // name.
        if (type == Alarm.ALARM_TYPE) {
            header = app.get("addAlarmStr");
        } else if (type == Alarm.FASTING_TYPE) {
            header = app.get("addAlarmStr") + " - " + app.get("suhoorStr");
        } else if (type == Alarm.MUTE_TYPE && mAlarm.ID >= Alarm.MUTE_REMINDER_PAGE_BEGIN_ID) {
            header = app.get("muteDeviceStr");
        } else {
            header = mAlarm.periodName(app) + " - " +  mAlarm.name(app);
        }
        set("headerAE.innerHTML", header);

        // adjust text colors
        String alarmColor = Alarm.color(app, mAlarm.ID);
        set("headerAE.style.borderBottomColor", alarmColor);
        set("periodSA.style.color", alarmColor);
        set("timeSA.style.color", alarmColor);
        set("weekdaysSA.style.color", alarmColor);
        set("yeardaysSA.style.color", alarmColor);
        set("activateSA.style.color", alarmColor);
        set("volumeSA.style.color", alarmColor);

        // Arabic text clears the class on the two labels, and all other languages get the italic
        // class.
        if (app.languageAbbr.equals("ar")) {
            set("whenSA.className", ""); // no italic
            set("durationLabelSA.className", ""); // no italic
        } else {
            set("whenSA.className", "itext");
            set("durationLabelSA.className", "itext");
        }

        // show specific time option (choice) based on the alarm
        int[] timePeriodPickerOptions;
        // Because && binds tighter than ||, this reads as alarm type or (mute type and
        // reminder-page ID). Such alarms get exact time, a duration and all ten periods; fasting
        // gets exact time or periods 5 to 9 and 0; azan alarms only "at azan"; all other types get
        // "at azan" or exact time.
        if (type == Alarm.ALARM_TYPE || type == Alarm.MUTE_TYPE && mAlarm.ID >= Alarm.MUTE_REMINDER_PAGE_BEGIN_ID) {
            timePeriodPickerOptions = new int[] {at_exact_time, for_duration, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        } else if (type == Alarm.FASTING_TYPE) {
            timePeriodPickerOptions = new int[] {at_exact_time, 5, 6, 7, 8, 9, 0};
        } else if (type == Alarm.AZAN_TYPE) {
            timePeriodPickerOptions = new int[] {at_azan};
        } else {
            timePeriodPickerOptions = new int[] {at_azan, at_exact_time};
        }

        // if the alarm was turned on after requesting notification permission, display alarm remaining time toast
        if (requestingNotificationPermission && app.isNotificationsAllowed()) {
            mAlarm.enabled = true;
            mAlarm.updateInstance(app);
            displayAlarmToast();
        }
        // Cleared in every case, so a deferred enable is tried only once, on the first build after
        // the request.
        requestingNotificationPermission = false;

        // initialize dynamic UI elements based on the alarm
        updateAlarmTime(mAlarm.event, mAlarm.minutesEorR);
        updateAlarmEnable(mAlarm.enabled, false);
        // Lists of fewer than 8 choices use one column; for example, the fasting list of 7 gets 1
        // column and the 12 user-alarm choices get 2.
        int timePeriodPickerColumnCount = timePeriodPickerOptions.length < 8 ? 1 : 2;
        // Picking a period does not change the alarm yet: it relabels the row, rebinds timeSA for
        // that choice and clicks it, so the alarm changes only when that picker is confirmed.
        bindGridDialog("periodSA", timePeriodPickerColumnCount, choicesStrings(app, timePeriodPickerOptions), (which, picker, values) -> {
            int choice = timePeriodPickerOptions[which];
            set("periodSA.innerHTML", choiceString(app, choice));
            setupClickableTime(choice);
            performElementClick("timeSA");
        });

        set("activateSA.checked", mAlarm.enabled);
        // Turning on unchecks the box first; updateAlarmEnable checks it again once the alarm is
        // enabled, and leaves it unchecked if enabling waits for permission.
        bindChecked("activateSA", (which, checked, values) -> {
            boolean enable = checked != 0;
            if (enable != mAlarm.enabled) {
                set("activateSA.checked", false);
                updateAlarmEnable(enable, true);
            }
        });

        if (mAlarm.days.isWeeklySchedule()) {
            setVisible("weekdaysSA", true);
            setVisible("yeardaysSA", false);
            int weekStart = options.WeekStartDay();
            for (int i = 0; i < 7; i++) {
                // A copy of i that the lambda can capture, since the loop variable is not
                // effectively final.
                int finalI = i;
                // Rotates the display columns by the week start; with weekStart 2, column 0 gets
                // index 1 and column 6 gets index 0. The days API takes the 1-based value index +
                // 1.
                int weekdayIndex = (i + weekStart - 1) % 7;
                String weekdayName = app.shortestWeekdayNames[weekdayIndex];
                set("rdl" + i + ".innerHTML", weekdayName); // radio days S M T W T F S
                set("rd" + i + ".checked", mAlarm.days.isWeekdayOn(weekdayIndex + 1));
                bindChecked("rd" + i, (which, checked, values) -> {
                    boolean active = (checked != 0);
                    mAlarm.days.setWeekday(weekdayIndex + 1, active);
                    boolean refresh = true;
                    // Unchecking the last selected day of an alarm shown in an audio page is
                    // undone: the day and its box are turned back on, and refresh is cleared so
                    // the alarm is not turned on below.
                    if (!active && mAlarm.days.noDaysSelectedInWeeklySchedule()) {
                        if (mAlarm.isInAudioPage()) {
                            mAlarm.days.setWeekday(weekdayIndex + 1, true);
                            set("rd" + finalI + ".checked", true);
                            refresh = false;
                        }
                    }
                    // alarm turned on automatically after selecting at least one day
                    // checkbox & date & summary must be updated inside updateAlarmEnable
                    if (!mAlarm.enabled && refresh) {
                        updateAlarmEnable(true, false);
                    } else {
                        mAlarm.updateInstance(app);
                        set("activateLabelSA.innerHTML", mAlarm.summary(app, activity.format24));
                    }
                });
            }
        } else if (mAlarm.days.isYearlySchedule()) {
            setVisible("weekdaysSA", false);
            setVisible("yeardaysSA", true);
            int numberOfDaysInMonth;
            // Hijri schedules offer 30 day-of-month choices with Hijri month names; Gregorian
            // schedules offer 31 with Gregorian names.
            if (mAlarm.days.isYearlyHijriSchedule()) {
                numberOfDaysInMonth = 30;
                monthNames = app.hijriMonthNames;
            } else {
                numberOfDaysInMonth = 31;
                monthNames = app.gregorianMonthNames;
            }
            daysStr = new String[numberOfDaysInMonth];
            // Day labels are the plain numbers "1" to numberOfDaysInMonth, in dialog order.
            for (int i=0; i < numberOfDaysInMonth; ++i) daysStr[i] = Integer.toString(i+1);
            setupClickableMonth();
            setupClickableDayOfMonth();
        }

        // All non-mute types get a volume slider and a sound row; mute alarms get a mode and a
        // period instead.
        if (type != Alarm.MUTE_TYPE) {
            // clamp alarm volume to the stream volume limits
            int[] volBounds = app.getAlarmStreamVolumeLimits();
            // The stored volume is pulled into the stream's bounds; for example, bounds [1, 7] and
            // volume 9 give 7.
            if (mAlarm.volume < volBounds[0]) mAlarm.volume = volBounds[0];
            else if (mAlarm.volume > volBounds[1]) mAlarm.volume = volBounds[1];
            setVisible("volumeSA", true);
            // Clears any earlier handler on the slider before bindRangeSlider binds it again
            // below.
            unbind("volumeSA");
            setVisible("durationLabelSA", false);
            setVisible("durationSA", false);
            mPreviewPlaying = false;
            double minVolume = volBounds[0];
            double maxVolume = volBounds[1];
            double currentVolume = mAlarm.volume;
            String[] volumeIcons = new String[] {"images/volume0.svg", "images/volume1.svg", "images/volume2.svg", "images/volume3.svg"};
            // Each slider change rounds the value, stores it through updateInstance and, unless a
            // preview is already playing or the value is 0, plays the alarm audio. A main-looper
            // handler stops it 2500 ms later and allows the next preview.
            MyActivity.JavaScriptCallback callback = (which, rangeSlider, volume) -> {
                mAlarm.volume = (int) Math.round(volume);
                mAlarm.updateInstance(app);
                if (!mPreviewPlaying) {
                    if (volume != 0) {
                        AlarmBuzzer.playAudio(activity, mAlarm, 1);
                        mPreviewPlaying = true;
                        long millis = 2500;
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            AlarmBuzzer.stopAudio(activity);
                            mPreviewPlaying = false;
                        }, millis);
                    }
                }
            };
            // init alarm volume range slider
            bindRangeSlider("volumeSA", minVolume, maxVolume, 1, currentVolume, 0, "", volumeIcons, callback);

            // init alarm audio
            set("soundLabelAE.innerHTML", app.get("soundStr").replace("000", "").trim() + ": ");
            set("soundAE.innerHTML", mAlarm.audioTitle);
            // Opens the ringtone picker with this alarm's ID as an extra and request code 200; the
            // chosen sound is returned through the activity's result callback.
            bindClick("soundAE", 0, 0, 0, (which, clockPicker, values) -> {
                Intent i = new Intent(app, RingtonePickerActivity.class)
                        .putExtra("com.seldatec.ringtone_picker_extra_alarm_id", mAlarm.ID);
                activity.startActivityForResult(i, 200);
            });
            // Only alarm and fasting types get the silence, vibrate and snooze rows; other audio
            // types hide and unbind them.
            if (type == Alarm.ALARM_TYPE || type == Alarm.FASTING_TYPE) {
                setVisible("silenceLabelAE", true);
                setVisible("silenceAE", true);
                setVisible("vibrateLabelAE", true);
                setVisible("vibrateAE", true);
                setVisible("snoozeLabelAE", true);
                setVisible("snoozeAE", true);
                // silence after setup
                String silenceAfterStr = app.get("silenceAfterStr");
                set("silenceLabelAE.innerHTML", silenceAfterStr + ": ");
                String[] silenceAfterOptions = new String[] {
                        app.get("repeatNumberOptions0"), app.get("repeatNumberOptions1"),
                        app.get("repeatNumberOptions2"), app.get("repeatNumberOptions3"),
                        app.get("repeatNumberOptions4"), app.neverStr, "1 " + app.get("minutesStr"),
                        "5 " + app.get("minutesStr"), "10 " + app.get("minutesStr"), "20 "  + app.get("minutesStr"),
                        "30 " + app.get("minutesStr"), "60 " + app.get("minutesStr"), "120 " + app.get("minutesStr")};
                // Parallel to silenceAfterOptions: -1 to -5 match repeatNumberOptions0 to 4, 0
                // matches never, and positive values are minutes.
                int[] repeatValues = new int[] {-1, -2, -3, -4, -5, 0, 1, 5, 10, 20, 30, 60, 120};
                int current = 0;
                // Finds the index of the stored repeat value. An unknown value such as 7 runs off
                // the end and shows the last option, 120 minutes, but mAlarm.repeat keeps its
                // value until the user picks one.
                while (current < repeatValues.length && repeatValues[current] != mAlarm.repeat)
                    current++;
                if (current >= repeatValues.length) current = repeatValues.length - 1;
                set("silenceAE.innerHTML", silenceAfterOptions[current]);
                bindGridDialog("silenceAE", 1, silenceAfterOptions, (which, picker, values) -> {
                    set("silenceAE.innerHTML", silenceAfterOptions[which]);
                    mAlarm.repeat = repeatValues[which];
                    mAlarm.save();
                });

                // vibrate duration
                set("vibrateLabelAE.innerHTML", app.get("muteOptions1") + ": ");
                String[] vibrateOptions = new String[] {app.neverStr, app.get("lengthOptions0"), app.get("lengthOptions1")};
                // vibrate indexes the three options directly, so any out-of-range stored value is
                // reset to 0, the first option.
                if (mAlarm.vibrate < 0 || mAlarm.vibrate > 2) mAlarm.vibrate = 0;
                set("vibrateAE.innerHTML", vibrateOptions[mAlarm.vibrate]);
                bindGridDialog("vibrateAE", 1, vibrateOptions, (which, picker, values) -> {
                    set("vibrateAE.innerHTML", vibrateOptions[which]);
                    mAlarm.vibrate = which;
                    mAlarm.save();
                });
                // snooze alarm duration
                set("snoozeLabelAE.innerHTML", app.get("snoozeLengthStr") + ": ");
                // Snooze lengths in minutes, parallel to snoozeOptionsStr; index 0 is shown as
                // noneStr instead of "0".
                int[] snoozeOptions = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 20, 22, 25, 27, 30};
                String[] snoozeOptionsStr = new String[snoozeOptions.length];
                snoozeOptionsStr[0] = app.get("noneStr");
                for (int i = 1; i < snoozeOptionsStr.length; ++i)
                    snoozeOptionsStr[i] = snoozeOptions[i] + " " + app.get("minutesStr");
                current = 0;
                while (current < snoozeOptions.length && snoozeOptions[current] != mAlarm.snoozeInterval)
                    current++;
                // An unmatched stored interval shows index 7, that is 7 minutes, without changing
                // the stored value.
                if (current >= snoozeOptions.length) current = 7;
                set("snoozeAE.innerHTML", snoozeOptionsStr[current]);
                bindGridDialog("snoozeAE", 2, snoozeOptionsStr, (which, picker, values) -> {
                    set("snoozeAE.innerHTML", snoozeOptionsStr[which]);
                    mAlarm.snoozeInterval = snoozeOptions[which];
                    mAlarm.save();
                });
            } else {
                setVisible("silenceLabelAE", false);
                setVisible("silenceAE", false);
                unbind("silenceAE");
                setVisible("vibrateLabelAE", false);
                setVisible("vibrateAE", false);
                unbind("vibrateAE");
                setVisible("snoozeLabelAE", false);
                setVisible("snoozeAE", false);
                unbind("snoozeAE");
            }
        } else {
            // mute mode choice and mute period for mute alarms
            String[] muteOptions, muteValues;
            // The DoNotDisturb mode is offered only from API level 24 (Android N) on. The chosen
            // mode's key is stored in audioTitle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                muteOptions = new String[] {app.get("muteOptions0"), app.get("muteOptions1"), app.get("muteOptions2")};
                muteValues = new String[] {"Silent", "Vibrate", "DoNotDisturb"};
            } else {
                muteOptions = new String[] {app.get("muteOptions0"), app.get("muteOptions1")};
                muteValues = new String[] {"Silent", "Vibrate"};
            }
            int selected = 0;
            while (selected < muteValues.length && !muteValues[selected].equals(mAlarm.audioTitle))
                selected++;
            // A stored audioTitle that matches no mode key shows the first mode, Silent.
            if (selected >= muteValues.length) selected = 0;
            set("soundLabelAE.innerHTML", app.get("modeStr") + ": ");
            set("soundAE.innerHTML", muteOptions[selected]);
            bindGridDialog("soundAE", 1, muteOptions, (which, picker, values) -> {
                set("soundAE.innerHTML", muteOptions[which]);
                mAlarm.audioTitle = muteValues[which];
                mAlarm.save();
            });
            setVisible("volumeSA", false);
            unbind("volumeSA");
            set("durationLabelSA.style.color", alarmColor);
            set("durationSA.style.color", alarmColor);
            setVisible("durationLabelSA", true);
            setVisible("durationSA", true);
            set("durationLabelSA.innerHTML", app.get("mutePeriodStr"));
            // For mute alarms the mute period is held in snoozeInterval and edited through the
            // duration row.
            setupClickableDuration();
            setVisible("silenceLabelAE", false);
            setVisible("silenceAE", false);
            unbind("silenceAE");
            setVisible("vibrateLabelAE", false);
            setVisible("vibrateAE", false);
            unbind("vibrateAE");
            setVisible("snoozeLabelAE", false);
            setVisible("snoozeAE", false);
            unbind("snoozeAE");
        }

        // Close refreshes the page for this alarm's ID and returns to pageCallingAlarmEditor;
        // clear deletes the alarm first and then does the same. The &nbsp; strings with null
        // callbacks are spacers.
        activity.controlPanel.displayNavigation(
                app.get("closeStr"), (which, rangeSlider, values) -> {
                    activity.updateAlarmOrAzanOrReminderPage(reservedID);
                    activity.gotoPage(pageCallingAlarmEditor);
                },
                "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;", null,
                app.get("clearStr"), (which, rangeSlider, values) -> {
                    mAlarm.delete(app);
                    activity.updateAlarmOrAzanOrReminderPage(reservedID);
                    activity.gotoPage(pageCallingAlarmEditor);
                },
                "&nbsp;&nbsp;", null);
    }

    /**
     * Clicks navigation slot 0, the close button bound in build, so closing from code refreshes
     * and returns exactly as a tap would.
     */
    public void close() {
        activity.controlPanel.performNavigationClick(0);
    }

    /**
     * A negative event stores the exact-time code and shows minutesEorR as a clock time. Otherwise
     * the event is a period with a signed offset; for example, event 2 and -15 show "before" and
     * "15 min".
     */
    private void updateAlarmTime(int event, int minutesEorR) {
        if (mAlarm == null) return;
        if (event < 0) {
            // Any negative event, including for_duration, is stored as at_exact_time.
            mAlarm.event = at_exact_time; // any negative number represents at_exact_time (custom time)
            mAlarm.minutesEorR = minutesEorR;
            String when = app.get("atStr").replace("000", "").trim();
            set("periodSA.innerHTML", choiceString(app, at_exact_time));
            set("whenSA.innerHTML", when);
            set("timeSA.innerHTML", Clock.formatClockText(minutesEorR, activity.format24, app.amStr, app.pmStr));
            setupClickableTime(at_exact_time);
        } else {
            mAlarm.event = event;
            mAlarm.minutesEorR = minutesEorR;
            String when;
            if (mAlarm.minutesEorR < 0) when = app.get("beforeStr").replace("000", "").trim();
            else if (mAlarm.minutesEorR == 0) when = app.get("atStr").replace("000", "").trim();
            else when = app.get("afterStr").replace("000", "").trim();
            int type = mAlarm.type();
            // User alarm types show the chosen period's name; other types always show "at azan".
            if (type == Alarm.ALARM_TYPE || type == Alarm.FASTING_TYPE || type == Alarm.MUTE_TYPE && mAlarm.ID >= Alarm.MUTE_REMINDER_PAGE_BEGIN_ID) {
                set("periodSA.innerHTML", choiceString(app, mAlarm.event));
            } else {
                set("periodSA.innerHTML", choiceString(app, at_azan));
            }
            set("whenSA.innerHTML", when);
            set("timeSA.innerHTML", ((minutesEorR < 0) ? minutesEorR * -1 : minutesEorR) + " " + app.minStr);
            setupClickableTime(mAlarm.event);
        }
    }

    /**
     * Binds timeSA to the editor that fits the choice: a time picker for exact time, a plain click
     * for azan alarms, or a minutes value picker with per-type bounds.
     */
    private void setupClickableTime(int choice) {
        if (mAlarm == null) return;
        int type = mAlarm.type();
        if (choice == at_exact_time) {
            String title;
            if (type == Alarm.ALARM_TYPE || type == Alarm.FASTING_TYPE || type == Alarm.MUTE_TYPE && mAlarm.ID >= Alarm.MUTE_REMINDER_PAGE_BEGIN_ID) {
                title = mAlarm.name(app) + " @ " + app.timeStr;
            } else {
                title = mAlarm.periodName(app) + " - " +  mAlarm.name(app) + " @ " + app.timeStr;
            }
            bindTimePickerDialog("timeSA", title, mAlarm.minutesEorR, (which, minutesOfTheDay, values) -> {
                // which == 1 is the confirming button; any other result leaves the alarm
                // unchanged.
                if (which == 1) {
                    updateAlarmTime(at_exact_time, minutesOfTheDay);
                    updateAlarmEnable(true, true);
                }
            });
        } else if (type == Alarm.AZAN_TYPE) {
            // Azan alarms have no offset, so a click resets them to their own event at offset 0
            // and enables them.
            bindClick("timeSA", 0, 0, 0, (which, clockPicker, values) -> {
                updateAlarmTime(mAlarm.eventFromID(), 0);
                updateAlarmEnable(true, true);
            });
        } else {
            String title;
            int min, max;
            if (choice == for_duration) {
                title = mAlarm.name(app) + " - " + choiceString(app, choice);
                // A mute duration may run from 1 minute to 12 hours (720 minutes).
                min = 1; max = 60 * 12;
            } else if (type == Alarm.ALARM_TYPE || type == Alarm.FASTING_TYPE || type == Alarm.MUTE_TYPE && mAlarm.ID >= Alarm.MUTE_REMINDER_PAGE_BEGIN_ID) {
                title = mAlarm.name(app) + " @ " + choiceString(app, choice);
                // User alarms may sit up to three hours before or after the chosen period.
                min = -180; max = 180;
            } else if (type == Alarm.DUAA_TYPE) {
                title = mAlarm.periodName(app) + " - " + mAlarm.name(app)
                        + " - " + app.get("beforeStr").replace("000", app.azanStr);
                // Dua reminders fall 1 to 120 minutes before the azan, iqama reminders 1 to 120
                // after it, and other types from 60 before to 120 after.
                min = -120; max = -1;
            } else if (type == Alarm.IQAMA_TYPE) {
                title = mAlarm.periodName(app) + " - " + mAlarm.name(app)
                        + " - " + app.get("afterStr").replace("000", app.azanStr);
                min = 1; max = 120;
            } else {
                title = mAlarm.periodName(app) + " - " + mAlarm.name(app)
                        + " - " + app.get("atStr").replace("000", app.azanStr);
                min = -60; max = 120;
            }
            bindValuePickerDialog("timeSA", title, mAlarm.minutesEorR, min, max, app.minStr, (which, value, values) -> {
                if (which == 1) {
                    int newEvent, newEorR;
                    if (choice == for_duration) {
                        // mute for a duration starting now: convert to an exact end time
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        int currentMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                        newEvent = at_exact_time;
                        newEorR = Clock.minutesPlusMore(currentMinutes, value + 1);
                    } else {
                        // User alarm types keep the picked period; other types always stay on the
                        // event derived from their ID.
                        newEvent = (type == Alarm.ALARM_TYPE || type == Alarm.FASTING_TYPE || type == Alarm.MUTE_TYPE && mAlarm.ID >= Alarm.MUTE_REMINDER_PAGE_BEGIN_ID) ?
                                choice : mAlarm.eventFromID();
                        newEorR = value;
                    }
                    updateAlarmTime(newEvent, newEorR);
                    updateAlarmEnable(true, true);
                }
            });
        }
    }

    /**
     * Shows the mute period and binds a 5 to 240 minute picker. On confirm it stores the value and
     * calls itself to redraw the label and rebind with the new value.
     */
    private void setupClickableDuration() {
        if (mAlarm == null) return;
        set("durationSA.innerHTML", mAlarm.snoozeInterval + " " + app.minStr);
        bindValuePickerDialog("durationSA", mAlarm.name(app) + " - " + app.get("mutePeriodStr"),
                mAlarm.snoozeInterval, 5, 240, app.minStr, (which, value, values) -> {
                    if (which == 1) {
                        mAlarm.snoozeInterval = value;
                        setupClickableDuration();
                        // A disabled alarm is enabled by a new period; an enabled one only gets
                        // its instance and summary refreshed.
                        if (!mAlarm.enabled) updateAlarmEnable(true, false);
                        else {
                            mAlarm.updateInstance(app);
                            set("activateLabelSA.innerHTML", mAlarm.summary(app, activity.format24));
                        }
                    }
                });
    }

    /**
     * enable is the requested enabled state; save forces an update even if the alarm is already in
     * that state. Does nothing unless the editor still shows this alarm.
     */
    public void updateAlarmEnable(boolean enable, boolean save) {
        if (!activity.webViewFinishedLoading) return;
        if (mAlarm == null || mAlarm.ID != activity.currentPageID) return;
        boolean notify = app.isNotificationsAllowed();
        if (enable) {
            if (!mAlarm.enabled || save) {
                // Without notification permission the alarm is saved with its enabled state
                // unchanged and permission is requested. The early return skips the checkbox and
                // note, and the next build finishes the enable.
                if (!notify) {
                    mAlarm.save();
                    requestingNotificationPermission = true;
                    app.requestNotificationsPermission(activity, mAlarm);
                    return;
                } else {
                    requestingNotificationPermission = false;
                    mAlarm.enabled = true;
                    mAlarm.updateInstance(app);
                    displayAlarmToast();
                }
            }
            set("activateSA.checked", true);
            set("activateLabelSA.innerHTML", mAlarm.summary(app, activity.format24));
            set("activateLabelSA.style.color", "#ffffff");
            set("timeSA.style.fontWeight", "normal");
        } else {
            requestingNotificationPermission = false;
            // With save true the instance is rewritten even when the alarm is already disabled.
            if (mAlarm.enabled || save) {
                mAlarm.enabled = false;
                mAlarm.updateInstance(app);
            }
            set("activateSA.checked", false);
            set("activateLabelSA.innerHTML", mAlarm.summary(app, activity.format24));
            set("activateLabelSA.style.color", "#aaaaaa");
        }

        // custom alarm notes
        String note;
        // Only the first matching note is shown: suhoor instructions for fasting, the rakaa note
        // for event 2 when the Dhuha angle is "4.5", then a tappable permission note for an
        // enabled alarm without permission, else an empty note.
        if (mAlarm.type() == Alarm.FASTING_TYPE) {
            note = app.get("suhoorInstructions");
            unbind("noteSA");
        } else if (mAlarm.event == 2 && options.DhuhaAngle().equals("4.5")) {
            note = app.get("rakaaInstructions5");
            unbind("noteSA");
        } else if (mAlarm.enabled && !notify) {
            note = mAlarm.permissionStr(app);
            bindClick("noteSA", 0, 0, 0, (which, picker, values) -> {
                app.requestNotificationsPermission(activity, mAlarm);
            });
        } else {
            unbind("noteSA");
            note = "";
        }
        // A non-empty note gets the localized prefix; if the result is over 150 characters it is
        // cut to 150 and "..." is added, otherwise a period is added.
        if (!note.isEmpty()) {
            note = app.get("noteStr") + ": " + note;
            // limit note string to a maximum of 150 character
            if (note.length() > 150) note = note.substring(0, 150) + "...";
            else note += ".";
        }
        set("noteSA.innerHTML", note);
    }

    /**
     * Shows the month summary and binds a month multi-choice dialog. A confirmed selection is
     * stored from its bits, the row is redrawn by this same method, and the alarm is enabled and
     * saved.
     */
    private void setupClickableMonth() {
        if (mAlarm == null) return;
        set("monthsSA.innerHTML", mAlarm.days.summaryMonths(app));
        int checked = mAlarm.days.activeMonthsAsBits();
        bindMultiChoiceDialog("monthsSA", monthNames, checked, (which, bits, values) -> {
            if (which == 1) {
                mAlarm.days.setMonthsFromBits(bits);
                setupClickableMonth();
                updateAlarmEnable(true, true);
            }
        });
    }

    /**
     * Same flow as setupClickableMonth, but for days of the month, using the daysStr labels built
     * in build.
     */
    private void setupClickableDayOfMonth() {
        if (mAlarm == null) return;
        set("daysSA.innerHTML", mAlarm.days.summaryDaysOfMonth(app));
        int checked = mAlarm.days.activeDaysOfMonthAsBits();
        bindMultiChoiceDialog("daysSA", daysStr, checked, (which, bits, values) -> {
            if (which == 1) {
                mAlarm.days.setDaysOfMonthFromBits(bits);
                setupClickableDayOfMonth();
                updateAlarmEnable(true, true);
            }
        });
    }

    /**
     * Shows the remaining time until the alarm's current instance, labelled with the alarm's name.
     */
    public void displayAlarmToast() {
        if (mAlarm == null) return;
        displayRemainingTimeToast(mAlarm.getInstanceTime().getTimeInMillis(), mAlarm.name(app));
    }

    /**
     * Maps each choice code to its label through choiceString, keeping order, so a picked dialog
     * index maps back through the same array.
     */
    String[] choicesStrings(MyApplication app, int[] options) {
        String[] result = new String[options.length];
        for (int i = 0; i < options.length; ++i) result[i] = choiceString(app, options[i]);
        return result;
    }

    /**
     * Period indexes 0 to 9 map to period names, and the three negative sentinels map to their
     * labels; any other code gives the literal "Unknown".
     */
    String choiceString(MyApplication app, int option) {
        if (option >= 0 && option <= 9) {
            return app.periodNames[option];
        } else if (option == at_exact_time) {
            return app.timeStr;
        } else if (option == at_azan) {
            return app.get("atStr").replace("000", app.azanStr);
        } else if (option == for_duration) {
            return app.get("mutePeriodStr");
        } else {
            return "Unknown";
        }
    }

    /**
     * Redraws the page clock from the current local time, in 12- or 24-hour form as the activity
     * is set, once the web view has loaded.
     */
    public void onTimeTick() {
        if (!activity.webViewFinishedLoading) return;
        Calendar calendar = new GregorianCalendar();
        int hours = calendar.get(Calendar.HOUR_OF_DAY),
                minutes = calendar.get(Calendar.MINUTE),
                seconds = calendar.get(Calendar.SECOND);
        String html = Clock.formatClockHTML(hours, minutes, activity.format24, app.amStr, app.pmStr);
        set("clockTimeAE.innerHTML", html);
    }
}
