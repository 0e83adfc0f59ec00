/*
 * Fills the audio page with one row for each entry of app.periodNames from index 0 to 6, skipping
 * indices 1 and 2. Each row has a name and four cells, for the DUAA, AZAN, IQAMA and MUTE offsets.
 * The alarm id for a cell is the offset plus the period index. Labels are rebuilt only after the
 * web view has loaded and only when the language has changed. updateNavigation counts active duaa,
 * azan and iqama alarms separately from active mute alarms over the same five periods, and shows
 * both counts in the control panel.
 */
package com.seldatec.pages;

import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.alarm.Alarm;

public class AudioPage extends Page {
  public AudioPage(MyActivity act, MyApplication app, Options options) {
    super(act, app, options);
  }

  private String labelsLanguage = "";
  public void setVisible(boolean visible)
  {
    build();
    updateNavigation();
    setVisible("audioPage", visible);
    checkNotificationsEnabledAsync(Page.audioPgId);
  }

  private void build()
  {
    if (!activity.webViewFinishedLoading)
      return;

    if (labelsLanguage.equals(app.languageAbbr)) // already built
        return;

    // The order must match the four-step j loop below, which reads one entry per step.
    final int[] offsets = {
        Alarm.DUAA_TYPE
      , Alarm.AZAN_TYPE
      , Alarm.IQAMA_TYPE
      , Alarm.MUTE_TYPE
    };

    // i is both the index into app.periodNames and the amount added to each offset; for example,
    // AZAN_TYPE + 3 is the azan alarm of period 3.
    for (int i = 0; i < 7; ++i) {
      if (i == 1 || i == 2) // periods 1 and 2 have no audio alarms
        continue;
      set("prayerAD" + i + ".innerHTML", app.periodNames[i]);
      for (int j = 0; j < 4; ++j)
        fillDuaaAzanIqamaMuteInfo(offsets[j], i);
    }

    labelsLanguage = app.languageAbbr;
  }

  public void fillDuaaAzanIqamaMuteInfo(int offset, int which) {
    // Example: offset AZAN_TYPE with which 4 gives id AZAN_TYPE + 4 and the element "azanAD4".
    int id = offset + which;
    Alarm alarm = Alarm.getAlarm(id);

    String name;
    String objId;
    String objLabel;
    // objLabel is shown only while the alarm is inactive. The "000" in the before/after strings is
    // replaced by app.azanStr, and any offset other than the first three takes the mute branch.
    if (offset == Alarm.DUAA_TYPE) {
      name = "duaa";
      objId = name + "AD" + which;
      objLabel = app.get("duaaStr") + " " + app.get("beforeStr").replace("000", app.azanStr);
    } else if (offset == Alarm.AZAN_TYPE) {
      name = "azan";
      objId = name + "AD" + which;
      objLabel = app.azanStr;
    } else if (offset == Alarm.IQAMA_TYPE) {
      name = "iqama";
      objId = name + "AD" + which;
      objLabel = app.iqamaStr + " " + app.get("afterStr").replace("000", app.azanStr);
    } else {
      name = "mute";
      objId = name + "AD" + which;
      objLabel = app.get("muteDeviceStr");
    }

    // An active alarm shows its summary in its own colour; otherwise the cell shows the label
    // followed by the off string, in grey.
    if (alarm.isActive()) {
      set(objId + ".innerHTML", alarm.summary(app, activity.format24));
      set(objId + ".style.color", Alarm.color(app, alarm.ID));
    } else {
      set(objId + ".innerHTML", objLabel + "<br>" + app.get("offStr"));
      set(objId + ".style.color", app.grey);
    }
    // The click target uses the full alarm id, not the period index.
    bind(objId, "callGotoPageDelayed(" + id + ", 1)");
  }

  // update control panel tool bar
  public void updateNavigation() {
    int alarmsCount = 0;
    Alarm alarm;
    int[] offsets = {
        Alarm.DUAA_TYPE
      , Alarm.AZAN_TYPE
      , Alarm.IQAMA_TYPE
    };
    // The same five period indices that build fills.
    int[] prayers = {
        0
      , 3
      , 4
      , 5
      , 6
    };
    for (int i = 0; i < 3; ++i) {
      for (int j = 0; j < 5; ++j) {
        alarm = Alarm.getAlarm(offsets[i] + prayers[j]);
        if (alarm.isActive())
          alarmsCount++;
      }
    }
    // Mute alarms are counted separately and shown after the muteOptions0 string.
    int silenceDeviceCount = 0;
    for (int j = 0; j < 5; ++j) {
      alarm = Alarm.getAlarm(Alarm.MUTE_TYPE + prayers[j]);
      if (alarm.isActive())
        silenceDeviceCount++;
    }
    activity.controlPanel.displayNavigationMessage(app.get("audioStr") + " " + alarmsCount + app.commaStr + " " + app.get("muteOptions0") + " " + silenceDeviceCount);
  }
} // AudioPage
