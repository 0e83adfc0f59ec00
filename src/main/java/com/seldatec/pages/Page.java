/*
 * Base class for pages drawn in the activity's JavaScript view. Each helper builds one JavaScript
 * statement as a string and passes it to activity.runJavaScript, so all element ids, property
 * names and values are pasted into code text. The bind helpers set an element's onclick handler
 * and store the Java callback in activity.boundCallbacks under that element's id. Each unbind
 * helper clears the handler and removes that entry, so bind and unbind calls should be paired per
 * id. Subclasses override the page hooks and use these helpers to fill and wire their own
 * elements.
 */
package com.seldatec.pages;

import com.seldatec.MyActivity;
import com.seldatec.MyActivity.JavaScriptCallback;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.alarm.Alarm;

public class Page {

	/**
	 * Set once by the constructor. Every JavaScript statement goes through this activity, and its
	 * boundCallbacks map holds the callbacks registered by the bind helpers.
	 */
	protected MyActivity activity;
	protected MyApplication app;
	protected Options options;
	
	/**
	 * Page ids run consecutively from 0 to 17, and MaxPages (18) is their count.
	 * checkNotificationsEnabledAsync compares a menu id against alarmsPgId and audioPgId.
	 */
	public static final int modernPgId = 0;
	public static final int classicPgId = 1;
	public static final int detailedPgId = 2;
	public static final int monthPgId = 3;
	public static final int iqamaPgId = 4;
	public static final int audioPgId = 5;
	public static final int mosquesPgId = 6;
	public static final int qiblaPgId = 7;
	public static final int rakaaPgId = 8;
	public static final int azkarPgId = 9;
	public static final int namesPgId = 10;
	public static final int alarmsPgId = 11;
	public static final int reminderPgId = 12;
	public static final int calendarPgId = 13;
	public static final int eventsPgId = 14;
	public static final int settingsPgId = 15;
	public static final int aboutPgId = 16;
	public static final int closePgId = 17;
	public static final int MaxPages = 18;

	/**
	 * The constructor is package-private, so only classes in this package, such as QiblaPage and
	 * ReminderPage, can create pages.
	 */
	Page(MyActivity activity, MyApplication app, Options options){
		this.activity = activity;
		this.app = app;
		this.options = options;
	}

	/**
	 * For a class that draws several pages (TimePages): whether it draws this page id, and showing,
	 * building and ticking it. A page of its own has nothing of this to do.
	 */
	public boolean handles(int pageID){
		return false;
	}
	public void setVisible(int pageID, boolean visible){
	}
	public void build(boolean force){
	}
	public void onTimeTick(boolean force){
	}
	
	/**
	 * Puts each item in single quotes with commas only between items, so {"a","b"} becomes
	 * ['a','b'] and an empty array becomes []. A null array throws NullPointerException at
	 * items.length.
	 */
	public String toJavaScriptArray( String[] items ){
		StringBuilder arrString = new StringBuilder();
		arrString.append("[");
		for(int i=0; i<items.length; i++){
			arrString.append("'").append(items[i]).append("'");
			if(i<items.length-1) arrString.append(",");
		}
		arrString.append("]");
		return arrString.toString();
	}
	
	/**
	 * The value goes out as a quoted string literal: set("x.innerHTML","Hi") sends
	 * x.innerHTML='Hi';.
	 */
	public void set(final String propName, final String value){
		activity.runJavaScript(propName + "='" + value + "';");
	}
	/**
	 * The boolean is written as a bare JavaScript literal without quotes, so the property receives
	 * a real boolean rather than the string 'true'.
	 */
	public void set(final String propName, boolean value){
		activity.runJavaScript(propName + "=" + (value ? "true" : "false") + ";");
	}
	/**
	 * Sends elemId.style.setProperty('--name','value'). Despite the parameter name, any name not
	 * starting with "--" is dropped silently and no statement is sent.
	 */
	public void setStyleProperty(final String elemId, final String propNameWithOptionalDash, final String value){
		// only CSS custom properties are accepted
		if(!propNameWithOptionalDash.startsWith("--")) return;
		activity.runJavaScript(elemId + ".style.setProperty('" + propNameWithOptionalDash + "','" + value + "');");
	}
	/**
	 * Setting display to '' returns the element to its stylesheet display; 'none' hides it.
	 */
	public void setVisible(final String elemId, boolean value){
		if(value)
			activity.runJavaScript(elemId + ".style.display = '';");
		else
			activity.runJavaScript(elemId + ".style.display = 'none';");
	}
	/**
	 * Writes both the webkit-prefixed and the unprefixed transform as quoted strings. For example,
	 * 90 becomes 'rotate(90deg)'.
	 */
	public void rotateImage(final String imgId, final int degrees){
		set(imgId + ".style.webkitTransform", "rotate(" + degrees + "deg)");
		set(imgId + ".style.transform", "rotate(" + degrees + "deg)");
	}
	

	/**
	 * javaFunctionToCall must be a complete call expression, such as "callAutoDetectLocation()",
	 * because it is appended after "activity." inside the handler. Assigning onclick replaces any
	 * earlier handler, so each element keeps one handler.
	 */
	public void bind(String idOfTapElement, String javaFunctionToCall){
		activity.runJavaScript(idOfTapElement + ".onclick = function(){ activity." + javaFunctionToCall + " };");
	}

	/**
	 * Installs an empty function instead of clearing the handler, so performElementClick still
	 * finds a function and runs a no-op.
	 */
	public void unbind(String idOfTapElement){
		activity.runJavaScript(idOfTapElement + ".onclick = function(){ };");
	}


	/**
	 * The three result values are fixed into the handler text at bind time. A click calls
	 * reportResult with the element id, and the callback is stored under that same id. Binding the
	 * same id again replaces both the handler and the callback.
	 */
	public void bindClick(final String idOfTapElement, int result1, int result2, double result3, final JavaScriptCallback callback){
		bind(idOfTapElement, "reportResult('" + idOfTapElement + "'," + result1 + "," + result2 + "," + result3 + ")");
		activity.boundCallbacks.put(idOfTapElement, callback);
	}

	public void unbindClick(String idOfTapElement){
		unbind(idOfTapElement);
		activity.boundCallbacks.remove(idOfTapElement);
	}
	
	

	/**
	 * Unlike bindClick, the values are evaluated in JavaScript at click time. result1 is 1 if the
	 * box is enabled, result2 is 1 if it is checked, and result3 is 0.0. For an enabled, checked
	 * box the call is reportResult('id',1,1,0.0).
	 */
	public void bindChecked(String idOfCheckBox, final JavaScriptCallback callback){
		bind(idOfCheckBox,("reportResult('" + idOfCheckBox + "'," + idOfCheckBox + ".disabled == false ? 1 : 0," + idOfCheckBox + ".checked == true ? 1 : 0, 0.0)"));
		activity.boundCallbacks.put(idOfCheckBox, callback);
	}

	public void unbindChecked(String idOfCheckBox){
		unbind(idOfCheckBox);
		activity.boundCallbacks.remove(idOfCheckBox);
	}


	/**
	 * Returns without touching the element when options is null, empty, or longer than 32 entries.
	 * Otherwise it marks the element ActiveComboBox and binds a dialog that receives the options
	 * array, the preselected index and the element id.
	 */
	public void bindMultiChoiceDialog(String idOfComboBox, String[] options, int selectedIndex, final JavaScriptCallback callback){
		if(options == null || options.length==0 || options.length > 32) return;
		set(idOfComboBox + ".className", "ActiveComboBox");
		bind(idOfComboBox, "showMultiChoiceDialog(" + toJavaScriptArray(options) + "," + selectedIndex + ",'" + idOfComboBox + "')");
		activity.boundCallbacks.put(idOfComboBox, callback);
	}

	public void unbindMultiChoiceDialog(String idOfComboBox){
		set(idOfComboBox + ".className", "InactiveComboBox");
		unbind(idOfComboBox);
		activity.boundCallbacks.remove(idOfComboBox);
	}

	
	/**
	 * Only an empty array is rejected here; a null array throws at options.length.
	 */
	public void bindGridDialog(String idOfComboBox, int inputType, String[] options, final JavaScriptCallback callback){
		if(options.length < 1) return;
		set(idOfComboBox + ".className", "ActiveComboBox");
		bind(idOfComboBox,"showGridDialog(" + inputType + "," + toJavaScriptArray(options) + ",'" + idOfComboBox + "')");
		activity.boundCallbacks.put(idOfComboBox, callback);
	}

	public void unbindGridDialog(String idOfComboBox){
		set(idOfComboBox + ".className", "InactiveComboBox");
		unbind(idOfComboBox);
		activity.boundCallbacks.remove(idOfComboBox);
	}
	
	
	/**
	 * Unlike the dialog binds, this leaves className unchanged. Its counterpart is
	 * unbindPickerDialog.
	 */
	public void bindTimePickerDialog(final String idOfComboBox, final String title, int defaultIndex, final JavaScriptCallback callback){
		bind(idOfComboBox,"showTimePickerDialog('" + title + "'," + defaultIndex + ",'" + idOfComboBox + "')");
		activity.boundCallbacks.put(idOfComboBox, callback);
	}
	
	/**
	 * With the title in double quotes, a title containing an apostrophe still forms a valid
	 * literal. The unit is in single quotes.
	 */
	public void bindValuePickerDialog(String idOfComboBox, String title, int value, int minValue, int maxValue, String unit, final JavaScriptCallback callback){
		// title is enclosed in double quotes
		bind(idOfComboBox,"showValuePickerDialog(\"" + title + "\"," + value + "," + minValue + "," + maxValue + ",'" + unit + "','" + idOfComboBox + "')");
		activity.boundCallbacks.put(idOfComboBox, callback);
	}

	/**
	 * Serves both picker binds and, like them, leaves className unchanged.
	 */
	public void unbindPickerDialog(String idOfComboBox){
		unbind(idOfComboBox);
		activity.boundCallbacks.remove(idOfComboBox);
	}

	

	/**
	 * No onclick is set here. setRangeSlider receives a JavaScript function that forwards the id
	 * and three results to activity.reportResult, and the callback is stored under the range
	 * element's id. rangeLabels must not be null, because toJavaScriptArray reads its length.
	 */
	public void bindRangeSlider(String idOfRangeElem, double minVal, double maxVal, double step, double currVal, int decimalPlaces, String unitText, String[] rangeLabels, final JavaScriptCallback callback){
		// if no unit text then unitText must be an empty string not null

		activity.runJavaScript("setRangeSlider('" + idOfRangeElem + "'," + minVal + "," + maxVal + "," + step + "," + currVal + "," + decimalPlaces + ",'" + unitText + "'," + toJavaScriptArray(rangeLabels) + ", function(id, result1, result2, result3){ activity.reportResult(id, result1, result2, result3) });");
		activity.boundCallbacks.put(idOfRangeElem, callback);
	}



	/**
	 * Calls the current onclick with the element as this, but only when a function is present;
	 * otherwise nothing happens.
	 */
	public void performElementClick(final String idOfTapElement){
		activity.runJavaScript("if(typeof " + idOfTapElement + ".onclick == 'function') { " + idOfTapElement + ".onclick.apply(" + idOfTapElement + "); }");
	}

	public void displayToast(final String msg){
		activity.runJavaScript("Toast('" + msg + "');");
	}
	/**
	 * diff and the header go to MyApplication.remainingTime together with the app's localized unit
	 * strings, and the resulting text is shown as a toast.
	 */
	public void displayRemainingTimeToast(long diff, String textHeader){
		displayToast( MyApplication.remainingTime(diff, textHeader, true, app.get("dayStr"), app.hrStr, app.minStr, app.toStr, app.sinceStr));
	}
	
	
	/**
	 * The menu id selects which alarm types to check. The alarms page checks ALARM_TYPE, the audio
	 * page checks the dua, azan, iqama and mute types, and any other id, such as reminderPgId,
	 * checks fasting and mute. A toast appears only when an alarm is found and the app reports
	 * notifications not allowed.
	 */
	public void checkNotificationsEnabledAsync(int menuId){
		Alarm a;
		if(menuId==alarmsPgId) a = Alarm.firstActiveAlarm(new int[]{Alarm.ALARM_TYPE});
		else if(menuId==audioPgId) a = Alarm.firstActiveAlarm(new int[]{Alarm.DUAA_TYPE, Alarm.AZAN_TYPE, Alarm.IQAMA_TYPE, Alarm.MUTE_TYPE});
		else a = Alarm.firstActiveAlarm(new int[]{Alarm.FASTING_TYPE, Alarm.MUTE_TYPE});
		if(a==null) return;
		if(!app.isNotificationsAllowed() )
			displayToast( a.permissionStr(app) );
	}
}
