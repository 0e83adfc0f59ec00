/*
 * Fills the alarms page with one cell per alarm id, from Alarm.ALARM_TYPE through
 * Alarm.ALARM_TYPE_LAST_ID inclusive, and binds each cell to callGotoPageDelayed. setVisible first
 * rebuilds the labels, then puts a count of active alarms in the control panel, and then shows or
 * hides the page. The rebuild happens only after the web view has loaded and only when the
 * language has changed since the last build.
 */
package com.seldatec.pages;

import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.alarm.Alarm;

public class AlarmsPage extends Page {
  public AlarmsPage(MyActivity act, MyApplication app, Options options) {
    super(act, app, options);
  }

  /**
   * Language of the last complete build; build skips its work while this equals app.languageAbbr.
   */
  private String labelsLanguage = "";
  public void setVisible(boolean visible)
  {
    build();
    updateNavigation();
    setVisible("alarmsPage", visible);
    checkNotificationsEnabledAsync(Page.alarmsPgId);
  }

  private void build()
  {
    // Returns without recording the language, so a later call builds again.
    if (!activity.webViewFinishedLoading)
      return;

    if (labelsLanguage.equals(app.languageAbbr)) // already built
        return;

    set("headerAL.innerHTML", app.get("alarmStr"));
    set("setAL0.innerHTML", app.get("alarmStr") + " 1 " + app.toStr + " 10");
    set("setAL1.innerHTML", app.get("alarmStr") + " 11 " + app.toStr + " 20");
    set("setAL2.innerHTML", app.get("alarmStr") + " 21 " + app.toStr + " 30");

    int start;
    int end;
    // Each id in the inclusive range writes to its own element, named "AL" + id.
    for (start = Alarm.ALARM_TYPE, end = Alarm.ALARM_TYPE_LAST_ID; start <= end; ++start) {
      fillAlarmInfo(start);
    }

    // Recorded only after every cell has been filled.
    labelsLanguage = app.languageAbbr;
  }

  public void fillAlarmInfo(int id) {

    Alarm alarm;
    alarm = Alarm.getAlarm(id);
    // A negative ID marks an empty slot. It shows the add prompt in the slot's colour; a set alarm
    // shows its summary, coloured by alarm.ID, or grey when disabled.
    if (alarm.ID < 0) {
      set("AL" + id + ".innerHTML", app.get("addAlarmStr") + "<br>&nbsp;<br>");
      set("AL" + id + ".style.color", Alarm.color(app, id));
    } else {
      set("AL" + id + ".innerHTML", alarm.summary(app, activity.format24));
      if (alarm.enabled)
        set("AL" + id + ".style.color", Alarm.color(app, alarm.ID));
      else
        set("AL" + id + ".style.color", app.grey);
    }
    // Clicking a cell calls callGotoPageDelayed(id, 1).
    bind("AL" + id, "callGotoPageDelayed(" + id + ", 1)");
  }


  // update control panel tool bar
  public void updateNavigation() {
    // Counts active alarms over the same id range that build fills.
    int alarmsCount = 0;
    Alarm alarm;
    for (int id = Alarm.ALARM_TYPE; id <= Alarm.ALARM_TYPE_LAST_ID; ++id) {
      alarm = Alarm.getAlarm(id);
      if (alarm.isActive())
        alarmsCount++;
    }
    activity.controlPanel.displayNavigationMessage(app.get("onStr") + ": " + alarmsCount);
  }
} // AlarmsPage
