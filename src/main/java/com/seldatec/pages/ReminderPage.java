/*
 * Shows the reminder page, which lists one tile per fasting alarm id and per mute alarm id in the
 * reminder ranges. Each showing writes the tiles (only when the language changed), puts counts of
 * active alarms in the navigation message, shows the page and checks notification permission for
 * the fasting and mute types. Every tile is bound to open that alarm by id.
 */
package com.seldatec.pages;

import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.alarm.Alarm;

public class ReminderPage  extends Page {
	
	private String labelsLanguage = "";
	
	public ReminderPage(MyActivity activity, MyApplication app, Options options){
		super(activity, app, options);		
	}
	
	public void setVisible(boolean value){
		build();
		updateNavigation();
		setVisible("reminderPage", value);
		
		checkNotificationsEnabledAsync(Page.reminderPgId);
	}
	
	/**
	 * Tiles are written only on the first load or after a language change.
	 */
	private void build(){
		if(!activity.webViewFinishedLoading) return;
		if(labelsLanguage.equals(app.languageAbbr)) return;
		set("fastRM.innerHTML", app.get("fastingStr") + " / " + app.get("suhoorStr"));
		set("muteRM.innerHTML", app.get("muteDeviceStr"));
		for(int id=Alarm.FASTING_TYPE; id<=Alarm.FASTING_TYPE_LAST_ID; id++) fillAlarmInfo(id);
		for(int id=Alarm.MUTE_REMINDER_PAGE_BEGIN_ID; id<=Alarm.MUTE_REMINDER_PAGE_END_ID; id++) fillAlarmInfo(id);
		labelsLanguage = app.languageAbbr;
	}
	
	
	/**
	 * For each of these twelve ids, an alarm whose ID is negative receives the defaults for that
	 * id.
	 */
	public static void buildAlarmExamplesOnce(MyApplication app, Options options){
		int defaultAlarmsShow[] = {3000, 3001, 3002, 3003, 3004, 3006, 
				9500, 9501, 9502, 9503, 9504, 9505};
		for(int id : defaultAlarmsShow){
			Alarm alarm = Alarm.getAlarm(id);
			if(alarm.ID < 0) alarm.useDefaultsForID(app, id);
		}
	}
	
	/**
	 * The element id comes from the alarm id's offset within its range; ids of any other type
	 * leave elemId as "unknown". An alarm with a negative ID shows the add text, while a set alarm
	 * shows its summary, in its type colour when enabled or in grey when disabled.
	 */
	public void fillAlarmInfo(int id){
		String elemId = "unknown", addStr = app.get("addAlarmStr");
		int type = Alarm.typeForID(id);
		if(type==Alarm.FASTING_TYPE ){
			elemId = "fastRM" + (id - Alarm.FASTING_TYPE); // 0 to 7
			addStr = app.get("addAlarmStr");
		}else if(type==Alarm.MUTE_TYPE ){
			elemId = "muteRM" + (id - Alarm.MUTE_REMINDER_PAGE_BEGIN_ID); // 0 to 7
			addStr = app.get("muteOptions0");
		}
		Alarm alarm = Alarm.getAlarm(id);
		if(alarm.ID < 0){
			set(elemId + ".innerHTML", addStr + "<br>&nbsp;<br>");
			set(elemId + ".style.color", Alarm.color(app, id));
		}
		else {
			set(elemId + ".innerHTML", alarm.summary(app,activity.format24));
			if(alarm.enabled) set(elemId + ".style.color", Alarm.color(app, alarm.ID));
			else set(elemId + ".style.color", app.grey);
		}
		bind(elemId, "callGotoPageDelayed(" + id + ", 1)");
	}
	
	/**
	 * Only alarms whose isActive returns true are counted, in both ranges.
	 */
	private void updateNavigation(){
		int fastCount = 0, muteCount = 0;
		for(int id=Alarm.FASTING_TYPE; id<=Alarm.FASTING_TYPE_LAST_ID; id++)
			if(Alarm.getAlarm(id).isActive()) fastCount++;
		for(int id=Alarm.MUTE_REMINDER_PAGE_BEGIN_ID; id<=Alarm.MUTE_REMINDER_PAGE_END_ID; id++)
			if(Alarm.getAlarm(id).isActive()) muteCount++;
		activity.controlPanel.displayNavigationMessage( app.get("suhoorStr") + " " + fastCount + app.commaStr + " " +  app.get("muteOptions0") + " " + muteCount);

	}
	
}
