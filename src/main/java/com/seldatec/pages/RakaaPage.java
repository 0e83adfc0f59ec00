package com.seldatec.pages;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;

import com.seldatec.Clock;
import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.Prayers;
import com.seldatec.lunar.Hijri;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RakaaPage extends Page {

  // variables for the proximity sensor and rakaa counter
  private final SensorManager mSensorManager;
  private final Sensor proximity;
  private static PowerManager.WakeLock proximityWakeLock = null;
  private int sujoodCount = 0;
  private int maxSujood = 8;
  private long prayerStartTime = 0;
  private int firstRakaaEndTime = 0;
  private Timer nextActionTimer = null;
  private int prayerStorageDay = 0;         // could be yesterday or today, but will be 0 or 1 depending on log content;
  private int prayerStorageIndex = 0;

  public RakaaPage(MyActivity activityContext, MyApplication appContext, Options optionsContext) {
    super(activityContext, appContext, optionsContext);
    mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    proximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
  }

  public void setVisible(boolean isVisible) {
    if (isVisible) {
      startRakaaCounter(4);
    } else {
      stopRakaaCounter();
    }
    setVisible("rakaaPage", isVisible);
  }

  /**
   * Runs only after the web view has finished loading, because every display call here writes into
   * it.
   */
  public void startRakaaCounter(int maxRakaat) {
    if (!activity.webViewFinishedLoading) return;

    // ignore values outside 1..4 rak'aat
    if (maxRakaat < 1 || maxRakaat > 4) {
      return;
    }

    // load the prayer times of the previous day
    Calendar rightNow = new GregorianCalendar();
    // The previous day's times are loaded into the shared arrays that saveRakaaCount and
    // fillRakaaLog read.
    Hijri.Date d = Hijri.gregorianPreviousDay(rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH), rightNow.get(Calendar.DAY_OF_MONTH));
    Prayers.getTimes(options, d.year, d.month, d.day, app.timesInMinutes, app.timesInSeconds);

    // set initial values
    if (nextActionTimer != null) {
      nextActionTimer.cancel();
      nextActionTimer = null;
    }
    sujoodCount = 0;
    maxSujood = maxRakaat * 2;
    prayerStartTime = System.currentTimeMillis();
    setVisible("currentActionRK", true);
    setVisible("actionNumberRK", true);
    setVisible("rakaaChoices", true);
    setVisible("rakaaLog", false);
    setVisible("rakaaInstruction", false);

    // The option index counts down from 4 rak'aat: 4 maps to 0 and 1 maps to 3.
    activity.controlPanel.displayNavigationMessage(app.get("rakaaOptions" + (4 - maxRakaat)));
    displayRakaaOrSit();
    displayRakaaOptions();

    // enable proximity event
    mSensorManager.registerListener(onProximitySensor, proximity, SensorManager.SENSOR_DELAY_FASTEST);

    // Keep screen off as long as the phone is close to the user's face.
    // Setting this will prevent the screen from coming on until the phone is far away from the body
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !options.ScreenOnDuringSujood()) {
      PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
      if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
        // The lock is held for 24 hours at most and is released in stopRakaaCounter when the page
        // is hidden, or here when the counter starts again.
        if (proximityWakeLock != null) {
          proximityWakeLock.release();
        }
        proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "PrayersGadget:Proximity");
        proximityWakeLock.acquire(60 * 60 * 24 * 1000L /*24 hours*/);
      }
    }
  }

  /**
   * Undoes all three things startRakaaCounter sets up: the sensor listener, the wake lock and the
   * timer.
   */
  private void stopRakaaCounter() {
    mSensorManager.unregisterListener(onProximitySensor);
    if (proximityWakeLock != null) {
      proximityWakeLock.release();
      proximityWakeLock = null;
    }
    if (nextActionTimer != null) {
      nextActionTimer.cancel();
      nextActionTimer = null;
    }
  }

  SensorEventListener onProximitySensor = new SensorEventListener() {
    int mLastProximityState = 1;
    long sujoodStartTime = 0;

    // Counts a sujood only on a near-to-far transition, so holding the phone near does not add
    // more counts.
    public void onSensorChanged(SensorEvent event) {

      if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

        // near threshold: 4, or a third of the maximum range when that range is 4 or less
        double threshold = (proximity.getMaximumRange() > 4.0d) ? 4.0d : (proximity.getMaximumRange() / 3.0d);

        if (event.values[0] <= threshold) {
          if (mLastProximityState == 1) {
            mLastProximityState = 0;
            sujoodStartTime = System.currentTimeMillis();  // measure sujood duration to reduce bouncing.
            setVisible("currentActionRK", false);
            setVisible("actionNumberRK", false);
          }
        } else {
          if (mLastProximityState == 0) {
            mLastProximityState = 1;
            setVisible("currentActionRK", true);
            setVisible("actionNumberRK", true);
            // Near phases shorter than 2.1 s are ignored, so sensor bounce or a brief pass of the
            // hand does not count as a sujood.
            if (Math.abs(System.currentTimeMillis() - sujoodStartTime) >= 2100) {  // count new action only when performed with at least 2.1 seconds in between
              countSujood();
            }
          }
        }
      }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
      // called when the accuracy of the registered sensor has changed
    }
  };

  /**
   * Odd counts mark the end of a sujood, which is followed by sitting; even counts mark the end of
   * a sitting. Two counts make one rak'a, so maxSujood is twice the rak'aat count.
   */
  public void countSujood() {
    sujoodCount++;

    // Any pending tashahud timer is cancelled so a delayed display cannot overwrite the sitting
    // prompt.
    if (sujoodCount % 2 == 1) {
      // this click is after a sujood. Therefore, display sitting until the next click
      if (nextActionTimer != null) {
        nextActionTimer.cancel();
        nextActionTimer = null;
      }
      displayRakaaOrSit();
      displayRakaaOptions();

    } else {

      if (sujoodCount == maxSujood) {
        // last tashahud; the options are displayed again after 20 seconds
        set("currentActionRK.innerHTML", app.get("lastTashahudStr"));
        set("actionNumberRK.innerHTML", "");

        // save rak'aat data
        saveRakaaCount();

        nextActionTimer = new Timer();
        nextActionTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            activity.runOnUiThread(() -> {
              displayRakaaOptions();
              activity.controlPanel.displayNavigationShortcut(app.get("azkarStr"), azkarPgId);
            });
          }
        }, 20000);

      } else if (sujoodCount > maxSujood) {
        // sujood as-sahw
        set("currentActionRK.innerHTML", app.get("sujoodSahwStr"));
        set("actionNumberRK.innerHTML", "" + (sujoodCount - maxSujood));
        saveRakaaCount();
        displayRakaaOptions();

      } else if (sujoodCount == 4) {
        // first tashahud; the next rak'a is displayed after 15 seconds
        set("currentActionRK.innerHTML", app.get("firstTashahudStr"));
        set("actionNumberRK.innerHTML", "");
        saveRakaaCount();

        nextActionTimer = new Timer();
        nextActionTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            activity.runOnUiThread(RakaaPage.this::displayRakaaOrSit);
          }
        }, 15000);

      } else {
        // this click is after a sitting. Therefore, display raka'a positions until the next click
        displayRakaaOrSit();
        displayRakaaOptions();
        saveRakaaCount();
      }
    }
  }

  private void displayRakaaOrSit() {

    // Example: sujoodCount 5 gives rak'a position 3.
    int rakaaPosition = (int) Math.floor(sujoodCount / 2D) + 1;
    String rakaaPositionColor;  // colour per rak'a position

    if (sujoodCount <= maxSujood) {
      // display raka'a number before next prostrate
      if (rakaaPosition == 1) {
        rakaaPositionColor = app.white;
      } else if (rakaaPosition == 2) {
        rakaaPositionColor = app.yellow;
      } else if (rakaaPosition == 3) {
        rakaaPositionColor = app.orange;
      } else if (rakaaPosition == 4) {
        rakaaPositionColor = app.lightgreen;
      } else {
        rakaaPositionColor = app.grey;
      }
    } else {
      // sujood as-sahw beyond the last rak'a
      rakaaPositionColor = app.grey;
    }

    // change color
    set("currentActionRK.style.color", rakaaPositionColor);
    set("actionNumberRK.style.color", rakaaPositionColor);

    // Change text and set color
    if (sujoodCount % 2 == 1) {
      set("currentActionRK.innerHTML", app.get("sitStr"));
      set("actionNumberRK.innerHTML", "");

    } else if (sujoodCount <= maxSujood) {
      set("currentActionRK.innerHTML", app.get("rakaaStr"));
      set("actionNumberRK.innerHTML", "" + rakaaPosition);
    }
  }

  private void displayRakaaOptions() {
    String[] colors = {app.lightgreen, app.orange, app.yellow, app.white};
    String[] commands = {"callRakaaCommand(4)", "callRakaaCommand(3)", "callRakaaCommand(2)", "callRakaaCommand(1)"};
    for (int i = 0; i < 4; i++) {
      set("rc" + i + ".innerHTML", app.get("rakaaOptions" + i) + "&nbsp;");
      bind("rc" + i, commands[i]);

      // Only the option matching the chosen count is coloured, and only before the first sujood;
      // every other case is grey.
      if ((i == 0 && maxSujood == 8 && sujoodCount == 0) || (i == 1 && maxSujood == 6 && sujoodCount == 0) ||
              (i == 2 && maxSujood == 4 && sujoodCount == 0) || (i == 3 && maxSujood == 2 && sujoodCount == 0)) {
        set("rc" + i + ".style.color", colors[i]);
      } else {
        set("rc" + i + ".style.color", app.grey);
      }
    }
    set("rc4.innerHTML", app.get("instructionsStr"));
    set("rc4.style.color", app.white);
    bind("rc4", "callRakaaCommand(5)");

    set("rc5.innerHTML", app.get("logStr"));
    set("rc5.style.color", app.white);
    bind("rc5", "callRakaaCommand(6)");

    // hide the choices while a prayer is in progress
    setVisible("rakaaChoices", (sujoodCount == 0 || sujoodCount >= maxSujood));
  }

  /**
   * Keeps two day slots; each is 11 ';'-separated fields: column 0 is the date "yyyy/m/d" with a
   * 0-based month, and columns 1..10 each begin with a period start time in minutes, followed by
   * zero or more "/rak'aat/sahw/timeOfDay/duration" groups.
   */
  private void saveRakaaCount() {

    // The period used for this entry is fixed by the end time of the first rak'a, so later rak'aat
    // of a prayer that runs past a period boundary still update the same column.
    if (sujoodCount == 2) {
      Calendar currentTime = new GregorianCalendar();
      firstRakaaEndTime = currentTime.get(Calendar.HOUR_OF_DAY) * 60 + currentTime.get(Calendar.MINUTE);  // time in minutes
    }

    // prepare array to fill data into
    String[][] rakaaData = new String[2][11];
    // A stored string with fewer than 11 fields is padded with "", so every column can be read
    // without a null check.
    for (int i = 0; i <= 1; i++) {
      if (options.RakaaData(i).contains(";")) {
        String[] temp = options.RakaaData(i).split(";");
        for (int j = 0; j < temp.length; j++) {
          rakaaData[i][j] = temp[j];
        }
        for (int j = temp.length; j < 11; j++) {
          rakaaData[i][j] = "";
        }
      } else {
        for (int j = 0; j < 11; j++) {
          rakaaData[i][j] = "";
        }
      }
    }

    // extract year, month, and date
    int yyyy0 = 1, m0 = 1, d0 = 1, yyyy1 = 1, m1 = 1, d1 = 1;
    // A date that fails to parse leaves year, month and day at 1, which matches no real date here
    // and sends the slot down the different-day branch.
    try {
      String[] tempDate0 = rakaaData[0][0].split("/");
      if (tempDate0.length >= 3) {
        yyyy0 = Integer.parseInt(tempDate0[0]);
        m0 = Integer.parseInt(tempDate0[1]);
        d0 = Integer.parseInt(tempDate0[2]);
      }
      String[] tempDate1 = rakaaData[1][0].split("/");
      if (tempDate1.length >= 3) {
        yyyy1 = Integer.parseInt(tempDate1[0]);
        m1 = Integer.parseInt(tempDate1[1]);
        d1 = Integer.parseInt(tempDate1[2]);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // get what should be the logging date (today or yesterday). Before the first period of the day, yesterday is used.
    GregorianCalendar currentTime = new GregorianCalendar();
    int rakaaTimeOfDay = currentTime.get(Calendar.HOUR_OF_DAY) * 60 + currentTime.get(Calendar.MINUTE);
    // Before the start time held in timesInMinutes[1][0], the prayer is logged under the previous
    // calendar day, so a late-night prayer stays with the day it belongs to.
    if (rakaaTimeOfDay < app.timesInMinutes[1][0])
      currentTime.add(Calendar.DAY_OF_YEAR, -1);     // add -1 day.

    int yyyy = currentTime.get(Calendar.YEAR);
    int m = currentTime.get(Calendar.MONTH);       // 0-11
    int d = currentTime.get(Calendar.DAY_OF_MONTH);

    // sujoodCount is 2 only when the first rak'a ends; that call opens a new entry, and every
    // later call rewrites that same entry in place.
    if (sujoodCount <= 2) {
      // this is the first rak'a, shift days if needed
      prayerStorageDay = 1;

      // A date shorter than 5 characters is treated as no data, because the shortest stored date,
      // such as "2024/0/1", is longer than that.
      if (rakaaData[0][0].isEmpty() || rakaaData[0][0].length() < 5) {
        // no previous data exists. Reset storage array.
        prayerStorageDay = 0;
        for (int i = 0; i < 11; i++) {
          rakaaData[1][i] = "";
        }

      } else if (rakaaData[1][0].isEmpty() || rakaaData[1][0].length() < 5) {
        // first slot is used, second slot is empty
        if ((yyyy0 == yyyy) && (m0 == m) && (d0 == d)) {
          prayerStorageDay = 0;               // same day as the first slot
          for (int i = 0; i < 11; i++) {
            rakaaData[1][i] = "";
          }
        } else {
          prayerStorageDay = 1;               // new day goes into the second slot
        }

      } else if (yyyy1 != yyyy || m1 != m || d1 != d) {
        // the second slot holds a different date. Shift content.
        for (int i = 0; i < 11; i++) {
          rakaaData[0][i] = rakaaData[1][i];
          rakaaData[1][i] = "";
        }
      }
      // The month is stored 0-based as Calendar returns it; fillRakaaLog reads it back as a
      // 0-based index into the month names.
      rakaaData[prayerStorageDay][0] = yyyy + "/" + m + "/" + d;

      // fill up empty time slots with the period start times
      int[] firstRakaaPeriod = Prayers.findCurrentPeriod(firstRakaaEndTime, app.timesInMinutes);
      prayerStorageIndex = firstRakaaPeriod[0] + 1; // column 0 holds the date
      int periodDay = firstRakaaPeriod[1];
      // Empty columns are filled with that period's start times, so fillRakaaLog can show a time
      // even for prayers that have no entry.
      for (int j = 0; j < 10; j++) {
        if (rakaaData[prayerStorageDay][j + 1].isEmpty()) {
          rakaaData[prayerStorageDay][j + 1] = "" + app.timesInMinutes[periodDay][j];
        }
      }

      // start new entry (rak'aat count, sahw count, time stamp, duration)
      double timeToFirstRakaa = ((double) (System.currentTimeMillis() - prayerStartTime) / 60D / 1000D) + 0.3333333333333333D;
      String timeToFirstRakaaStr = "~";
      try {
        timeToFirstRakaaStr = String.format(Locale.US, "%.1f", timeToFirstRakaa);
      } catch (Exception ignored) {
      }
      // This appends a new group to the column, so several prayers in one period stay as separate
      // groups, for example "300/1/0/305/3.0/2/0/312/4.5".
      rakaaData[prayerStorageDay][prayerStorageIndex] += ("/1/0/" + rakaaTimeOfDay + "/" + timeToFirstRakaaStr);

    } else {
      // this is not the first rak'a, replace the last entry with the current status
      String[] lastEntry = rakaaData[prayerStorageDay][prayerStorageIndex].split("/");
      rakaaData[prayerStorageDay][prayerStorageIndex] = "";  // reset

      for (int k = 0; k < (lastEntry.length - 4); k++) {
        rakaaData[prayerStorageDay][prayerStorageIndex] += (lastEntry[k] + "/");
      }

      int rakaatCount = sujoodCount / 2;
      int sahwCount = 0;
      // Any sujood beyond the chosen count are counted as sahw, and the rak'aat count stays at its
      // maximum.
      if (sujoodCount > maxSujood) {
        sahwCount = sujoodCount - maxSujood;
        rakaatCount = maxSujood / 2;
      }
      double timeToNextRakaa = ((double) (System.currentTimeMillis() - prayerStartTime) / 60D / 1000D) + 0.3333333333333333D;
      String timeStampStr = "~";
      String timeTONextRakaaStr = "~";
      try {
        // The time of day from the group's first write is kept, so each entry shows when the
        // prayer began, not when it was last updated.
        timeStampStr = lastEntry[lastEntry.length - 2];    // keep the time stamp of the previous entry
        timeTONextRakaaStr = String.format(Locale.US, "%.1f", timeToNextRakaa);
      } catch (Exception ignored) {
      }
      rakaaData[prayerStorageDay][prayerStorageIndex] += (rakaatCount + "/" + sahwCount + "/" + timeStampStr + "/" + timeTONextRakaaStr);
    }

    // now save the data to options and storage.
    for (int i = 0; i <= 1; i++) {
      StringBuilder temp = new StringBuilder();
      for (int j = 0; j < 11; j++) {
        temp.append(rakaaData[i][j]).append(";");
      }
      options.setRakaaData(i, temp.toString());
    }
    options.saveToXMLFileAsync();
  }


  /**
   * Unregisters the sensor first so no count arrives while the log is on screen.
   */
  public void fillRakaaLog() {

    try {
      mSensorManager.unregisterListener(onProximitySensor);
    } catch (Exception ignored) {
    }

    StringBuilder longStr = new StringBuilder("");
    String startsAtStr = app.get("startsAtStr");
    String[] prayerNameAt = {(app.periodNames[0] + " " + startsAtStr), (app.periodNames[1]), (app.periodNames[2] + " " + startsAtStr + " " + app.get("approxStr")), (app.periodNames[3] + " " + startsAtStr), (app.periodNames[4] + " " + startsAtStr), (app.periodNames[5] + " " + startsAtStr), (app.periodNames[6] + " " + startsAtStr), (app.periodNames[7]), (app.periodNames[8]), (app.periodNames[9])};

    // prepare array to fill data into
    String[][] rakaaData = new String[2][11];
    for (int i = 0; i <= 1; i++) {
      if (options.RakaaData(i).contains(";")) {
        String[] temp = options.RakaaData(i).split(";");
        for (int j = 0; j < temp.length; j++) {
          rakaaData[i][j] = temp[j];
        }
        for (int j = temp.length; j < 11; j++) {
          rakaaData[i][j] = "";
        }
      } else {
        for (int j = 0; j < 11; j++) {
          rakaaData[i][j] = "";
        }
      }
    }

    // format all timestamps in rakaa log
    for (int z = 1; z >= 0; z--) {
      // if yesterday is empty, don't fill it up, just display today
      if (rakaaData[1][0].length() < 5) z = 0;

      // if the date is missing, use today's date
      if (rakaaData[z][0].length() < 5) {
        Calendar today = new GregorianCalendar();
        int dayNameIndex = (today.get(Calendar.DAY_OF_WEEK) - 1);
        rakaaData[z][0] = app.longWeekdayNames[dayNameIndex] + ", " + today.get(Calendar.DAY_OF_MONTH) + " " + app.gregorianMonthNames[today.get(Calendar.MONTH)] + " " + today.get(Calendar.YEAR);

      } else {
        try {
          String[] temp;
          temp = rakaaData[z][0].split("/");
          int y = Integer.parseInt(temp[0]);
          int m = Integer.parseInt(temp[1]);
          int d = Integer.parseInt(temp[2]);
          Calendar today = new GregorianCalendar(y, m, d);
          int dayNameIndex = (today.get(Calendar.DAY_OF_WEEK) - 1);
          rakaaData[z][0] = app.longWeekdayNames[dayNameIndex] + app.commaStr + " " + d + " " + app.gregorianMonthNames[m] + " " + y;
        } catch (Exception ignored) {
        }
      }

      // first append the day's title
      longStr.append("<div class=rakaaHeader>").append(rakaaData[z][0]).append("</div>");

      // then add the rak'aat divs
      for (int i = 0; i < 10; i++) {
        if (rakaaData[z][i + 1].isEmpty()) {
          longStr.append("<div class=rakaaSubHeader>").append(prayerNameAt[i]).append(" @ ").append(Clock.formatClockHTML(app.timesInMinutes[1][i], activity.format24, app.amStr, app.pmStr)).append("</div>");
          longStr.append("<div><span class=rakaaWideColumn>").append(app.get("noneStr")).append("</span></div>");
          continue;
        }
        if (!rakaaData[z][i + 1].contains("/")) {
          try {
            int utimestamp = Integer.parseInt(rakaaData[z][i + 1]);
            longStr.append("<div class=rakaaSubHeader>" + prayerNameAt[i]).append(" @ ").append(Clock.formatClockHTML(utimestamp, activity.format24, app.amStr, app.pmStr)).append("</div>");
            longStr.append("<div><span class=rakaaWideColumn>").append(app.get("noneStr")).append("</span></div>");
          } catch (Exception ignored) {
          }
          continue;
        }

        String[] status = new String[0];
        try {
          status = rakaaData[z][i + 1].split("/");
          int utimestamp = Integer.parseInt(status[0]);
          longStr.append("<div class=rakaaSubHeader>" + prayerNameAt[i]).append(" @ ").append(Clock.formatClockHTML(utimestamp, activity.format24, app.amStr, app.pmStr)).append("</div>");
        } catch (Exception ignored) {
        }
        if (status.length < 5) {
          longStr.append("<div><span class=rakaaWideColumn>").append(app.get("noneStr")).append("</span></div>");
          continue;
        }

        // iterate through all entries of (rak'aat, sujud sahw count, time stamp, duration)
        for (int k = 1; k < status.length; k += 4) {
          if ((k + 3) > status.length) break;
          try {
            int timeOfDayinMin = Integer.parseInt(status[k + 2]);
            int sujudSahw = Integer.parseInt(status[k + 1]);
            int numberOfRakaat = Integer.parseInt(status[k]);
            String timeStamp = Clock.formatClockHTML(timeOfDayinMin, activity.format24, app.amStr, app.pmStr);
            String duration = status[k + 3];   // already formatted
            longStr.append("<div><span class=rakaaWideColumn>").append(app.get("rakaaOptions" + (4 - numberOfRakaat)));
            String sujudSahwStr = (sujudSahw > 0) ? ("<br> + " + sujudSahw + " " + app.get("sujoodSahwStr")) : "";
            longStr.append(sujudSahwStr).append("</span>").append("<span class=rakaaNarrowColumn>").append(timeStamp).append("</span>").append("<span class=rakaaNarrowColumn>").append(duration).append(" ").append(app.minStr).append("</span></div>");
          } catch (Exception ignored) {
          }
        }
      }
    }

    // lastly, add button to count.
    longStr.append("<div class=rakaaHeader>&nbsp;</div><div><span id=rakaaCounterButtonL class=rakaaHalfColumn>").append(app.get("rakaatStr")).append("</span><span id=clearLogButtonL class=rakaaHalfColumn>").append(app.get("clearStr")).append("</span></div>");

    // show a note when the Dhuha angle is set to 4.5
    if (options.DhuhaAngle().equals("4.5")) {
      longStr.append("<div class=dimtext_s>").append(app.get("noteStr")).append(": ").append(app.get("rakaaInstructions5")).append("</div>");
    }

    // display the html string
    set("rakaaLog.innerHTML", longStr.toString());
    // Reopens the counter with the rak'aat count last chosen.
    bind("rakaaCounterButtonL", "callRakaaCommand(" + (maxSujood / 2) + ")");
    bind("clearLogButtonL", "callRakaaCommand(7)");

    setVisible("currentActionRK", false);
    setVisible("actionNumberRK", false);
    setVisible("rakaaChoices", false);
    setVisible("rakaaLog", true);
    setVisible("rakaaInstruction", false);
  }

  public void clearRakaaLog() {
    options.setRakaaData(0, "");
    options.setRakaaData(1, "");
    options.saveToXMLFileAsync();
    fillRakaaLog();
  }

  // display the rakaa counter instructions
  public void fillRakaaInstruction() {
    try {
      mSensorManager.unregisterListener(onProximitySensor);
    } catch (Exception ignored) {
    }

    StringBuilder longStr = new StringBuilder("<hr>");
    for (int i = 0; i < 5; i++) {
      longStr.append("<div>").append(app.get("rakaaInstructions" + i)).append(".</div>");
    }
    longStr.append("<hr><br>").append("<div id=rakaaCounterButtonI>").append(app.get("rakaatStr")).append("</div><br>");

    // display the html string
    set("rakaaInstruction.innerHTML", longStr.toString());

    setVisible("currentActionRK", false);
    setVisible("actionNumberRK", false);
    setVisible("rakaaChoices", false);
    setVisible("rakaaLog", false);
    setVisible("rakaaInstruction", true);
    bind("rakaaCounterButtonI", "callRakaaCommand(" + (maxSujood / 2) + ")");
  }

}
