/*
 * Keeps the app's settings in one private SharedPreferences file through a single lazily built
 * instance: initialize(context) must run before getInstance(), which throws until then. Each
 * getter reads the stored file and falls back to a per-key default. Each setter stages its change
 * on one editor shared by all setters, and getters do not see that change until saveToXMLFileAsync
 * or saveToXMLFileNOW applies or commits it. Many numbers are kept as strings and parsed on read.
 * Coordinates and elevation are clamped both when written and when read. Indexed keys are a fixed
 * prefix with the index appended, and alarm entries use the caller's ID as the whole key.
 */
package com.seldatec;

import android.content.Context;
import android.content.SharedPreferences;

public class Options{
	/**
	 * Every getter reads this object. A getString, getInt or getBoolean call throws
	 * ClassCastException when the key holds a value of a different type.
	 */
	private SharedPreferences mPrefs = null;
	/**
	 * One editor serves every setter, so edits from many calls pile up here and are written
	 * together by the next apply or commit. Until then, getters keep returning the old values.
	 */
	private SharedPreferences.Editor editor = null;
	/**
	 * Set once by initialize and never reset, so every caller after that shares the same file and
	 * the same pending edits.
	 */
	private static Options sInstance = null;
   
	/**
	 * Takes the application context, so the instance does not keep the caller's own context alive
	 * for the life of the process.
	 */
	private Options(Context context)
	{
		// MODE_PRIVATE keeps the file readable by this app alone. The fixed name means every
		// instance opens the same file.
		mPrefs = context.getApplicationContext().getSharedPreferences("com.seldatec_preferences", Context.MODE_PRIVATE);
		editor = mPrefs.edit();
	}
	
	/**
	 * Synchronized, so two threads that arrive together still build only one instance. On later
	 * calls the context argument is ignored and the first instance is returned.
	 */
	public static synchronized Options initialize(Context context){
		if ( sInstance == null){
			sInstance = new Options(context);
		}
		return sInstance;
	}

	/**
	 * Never creates the instance; any call made before initialize ends in IllegalStateException.
	 */
	public static synchronized Options getInstance(){
		if ( sInstance == null){
			throw new IllegalStateException("Options is not initialized, call initializeInstance() method first.");
		}
		return sInstance;
	}
	
	/**
	 * apply updates the in-memory values at once and writes to disk in the background. It reports
	 * no failure.
	 */
	public void saveToXMLFileAsync()
	{
		if (editor != null)
			editor.apply();		
	}
	
	/**
	 * commit blocks until the file is written. Its boolean result is dropped here, so a failed
	 * write goes unnoticed by the caller.
	 */
	public void saveToXMLFileNOW()
	{
		if (editor != null)
			editor.commit();		
	}
	public void clearToDefaults()
	{
		// Clears every key in the file, including alarm entries stored under their own IDs, and
		// commits at once. A fresh editor drops any staged but unsaved edits as well, which a
		// commit would otherwise write after the clear.
		editor = mPrefs.edit();
		editor.clear().commit();
	}

	// =================================================== Public Access ===============================================
	
	public int PreferencesVersion()
	{
		// Falls back to -1 when the key is absent, so a file where this key was never written can
		// be told apart from one that holds a stored version.
		return mPrefs.getInt("PreferencesVersion", -1);
	}
	public void setPreferencesVersion(int Updated_PreferencesVersion)
	{
		if (editor != null)
			editor.putInt("PreferencesVersion", Updated_PreferencesVersion);
	}
	
	public int CurrentPageIndex()
	{
		return mPrefs.getInt("CurrentPageIndex", 1);
	}
	public void setCurrentPageIndex(int Updated_CurrentPageIndex)
	{
		if (editor != null)
			editor.putInt("CurrentPageIndex", Updated_CurrentPageIndex);
	}
	
	public String Language()
	{
		return mPrefs.getString("Language", "en");
	}
	public void setLanguage(String Updated_Language)
	{
		if (editor != null)
			editor.putString("Language", Updated_Language);
	}
	
	public String LocationMode()
	{
		return mPrefs.getString("LocationMode", "locationCityCountry");
	}
	public void setLocationMode(String Updated_LocationMode)
	{
		if (editor != null)
			editor.putString("LocationMode", Updated_LocationMode);
	}
	
	public String Country()
	{
		return mPrefs.getString("Country", "Palestine");
	}
	public void setCountry(String Updated_Country)
	{
		if (editor != null)
			editor.putString("Country", Updated_Country);
	}
	
	public String City()
	{
		return mPrefs.getString("City", "AlQuds");
	}
	public void setCity(String Updated_City)
	{
		if (editor != null)
			editor.putString("City", Updated_City);
	}
	
	public String SelectedLoc()
	{
		return mPrefs.getString("SelectedLoc", "AlQuds, Palestine");
	}
	public void setSelectedLoc(String Updated_SelectedLoc)
	{
		if (editor != null)
			editor.putString("SelectedLoc", Updated_SelectedLoc);
	}
	
	/**
	 * The value is stored as a string and parsed here. If parsing fails, or the key holds a
	 * non-string value, the catch keeps the default of 31.7683.
	 */
	public double Latitude()
	{
		double Latitude = 31.7683;
		
		try
        {
			Latitude = Double.parseDouble(mPrefs.getString("Latitude", "31.7683"));
        }
        catch (Exception e) { }
        // A stored value outside the valid range is clamped on read. For example, "120.5" reads
        // back as 90 and "-91" as -90.
        if (Latitude > 90)
        	Latitude = 90;
        else if (Latitude < -90)
        	Latitude = -90;
        
        return Latitude;
	}
	/**
	 * Clamps before storing. For example, -95.0 is stored as "-90.0", so a value read back always
	 * stays within ±90.
	 */
	public void setLatitude(double Updated_Latitude)
	{
		double value = Updated_Latitude;
        
		if (value > 90)
        	value = 90;
		else if (value < -90)
        	value = -90;
		if (editor != null)
        	editor.putString("Latitude", Double.toString(value));
	}
	
	/**
	 * Same scheme as Latitude, but with the ±180 range and its own default of 35.2137.
	 */
	public double Longitude()
	{
		double Longitude = 35.2137;
		
		try
        {
            Longitude = Double.parseDouble(mPrefs.getString("Longitude", "35.2137"));
        }
        catch (Exception e) { }
        if (Longitude > 180)
        	Longitude = 180;
        else if (Longitude < -180)
        	Longitude = -180;
        
        return Longitude;
	}
	/**
	 * Clamps to ±180 before storing. For example, 200.0 is stored as "180.0".
	 */
	public void setLongitude(double Updated_Longitude)
	{
		double value = Updated_Longitude;
		
		if (value > 180)
        	value = 180;
		else if (value < -180)
        	value = -180;
		if (editor != null)
        	editor.putString("Longitude", Double.toString(value));
	}
	
	public int Elevation()
	{
		int Elevation = 0;
		try
		{
			// Parses as base 10. A decimal string such as "12.5" throws, and the catch keeps 0.
			Elevation = Integer.parseInt(mPrefs.getString("Elevation", "0"), 10);
		}
		catch (Exception e) { }
		// A negative stored value, such as "-30", reads back as 0.
		return (Elevation >= 0 ? Elevation : 0);
	}
	public void setElevation(int Updated_Elevation)
	{
		int value = Updated_Elevation;
		// Negative input is stored as "0", which matches the floor that the getter applies.
		if (value < 0) value = 0;
		
		if (editor != null)
			editor.putString("Elevation", Integer.toString(value));
	}
	
	public String CSVFileName()
	{
		return mPrefs.getString("CSVFileName", "Amman-Jordan.csv");
	}
	public void setCSVFileName(String Updated_CSVFileName)
	{
		if (editor != null)
			editor.putString("CSVFileName", Updated_CSVFileName);
	}
	
	public String CSVMonth(int Month)
	{
		// The key is the prefix plus the number. For example, Month 3 reads "CSVMonth3". The month
		// is not range-checked, and an unset month reads as "".
		return mPrefs.getString("CSVMonth" + Month, "");
	}
	public void setCSVMonth(int Updated_Month, String Updated_CSVMonth)
	{
		if (editor != null)
			editor.putString("CSVMonth" + Updated_Month, Updated_CSVMonth);
	}
	
	public int TimeZone()
	{
		// There is no catch here. Unlike Latitude, a non-integer stored string sends
		// NumberFormatException to the caller.
		return Integer.parseInt(mPrefs.getString("TimeZone", "120"));
	}
	public void setTimeZone(int Updated_TimeZone)
	{
		if (editor != null)
			editor.putString("TimeZone", Integer.toString(Updated_TimeZone));
	}
	
	public int DSTRule()
	{
		// Stored as a string and parsed with no guard, the same as TimeZone.
		return Integer.parseInt(mPrefs.getString("DSTRule", "0"));
	}
	public void setDSTRule(int Updated_DSTRule)
	{
		if (editor != null)
			editor.putString("DSTRule", Integer.toString(Updated_DSTRule));
	}
	
	public boolean DaylightSaving()
	{
		return mPrefs.getBoolean("DaylightSaving", true);
	}
	public void setDaylightSaving(boolean Updated_DaylightSaving)
	{
		if (editor != null)
			editor.putBoolean("DaylightSaving", Updated_DaylightSaving);
	}
	
	public String DetectMethod()
	{
		return mPrefs.getString("DetectMethod", "manual_city");
	}
	public void setDetectMethod(String Updated_DetectMethod)
	{
		if (editor != null)
			editor.putString("DetectMethod", Updated_DetectMethod);
	}
	
	/**
	 * Uses keys separate from Latitude and Longitude, but the same defaults and clamping. Changing
	 * one pair leaves the other pair untouched.
	 */
	public double DistrictLatitude()
	{
		double DistrictLatitude = 31.7683;
		
		try
        {
			DistrictLatitude = Double.parseDouble(mPrefs.getString("DistrictLatitude", "31.7683"));
        }
        catch (Exception e) { }
        if (DistrictLatitude > 90)
        	DistrictLatitude = 90;
        else if (DistrictLatitude < -90)
        	DistrictLatitude = -90;
        
        return DistrictLatitude;
	}
	/**
	 * Clamps to ±90 before storing, in the same way as setLatitude.
	 */
	public void setDistrictLatitude(double Updated_DistrictLatitude)
	{
		double value = Updated_DistrictLatitude;
        
		if (value > 90)
        	value = 90;
		else if (value < -90)
        	value = -90;
		if (editor != null)
        	editor.putString("DistrictLatitude", Double.toString(value));
	}
	
	public double DistrictLongitude()
	{
		double DistrictLongitude = 35.2137;
		
		try
        {
            DistrictLongitude = Double.parseDouble(mPrefs.getString("DistrictLongitude", "35.2137"));
        }
        catch (Exception e) { }
        if (DistrictLongitude > 180)
        	DistrictLongitude = 180;
        else if (DistrictLongitude < -180)
        	DistrictLongitude = -180;
        
        return DistrictLongitude;
	}
	/**
	 * Clamps to ±180 before storing, in the same way as setLongitude.
	 */
	public void setDistrictLongitude(double Updated_DistrictLongitude)
	{
		double value = Updated_DistrictLongitude;
		
		if (value > 180)
        	value = 180;
		else if (value < -180)
        	value = -180;
		if (editor != null)
        	editor.putString("DistrictLongitude", Double.toString(value));
	}
	
	public String CityCalculationMethod()
	{
		return mPrefs.getString("CityCalculationMethod", "NoCCSV");
	}
	public void setCityCalculationMethod(String Updated_CityCalculationMethod)
	{
		if (editor != null)
			editor.putString("CityCalculationMethod", Updated_CityCalculationMethod);
	}
	
	public String FajrAndIshaMethod()
	{
		return mPrefs.getString("FajrAndIshaMethod", "MWL");
	}
	public void setFajrAndIshaMethod(String Updated_FajrAndIshaMethod)
	{
		if (editor != null)
			editor.putString("FajrAndIshaMethod", Updated_FajrAndIshaMethod);
	}
	
	public String HighLatitudeMethod()
	{
		return mPrefs.getString("HighLatitudeMethod", "ModifiedAngle");
	}
	public void setHighLatitudeMethod(String Updated_HighLatitudeMethod)
	{
		if (editor != null)
			editor.putString("HighLatitudeMethod", Updated_HighLatitudeMethod);
	}
	
	public String FajrAngleOrMin()
	{
		// Returned as a raw string, angle or minutes alike. Any parsing is left to the caller.
		return mPrefs.getString("FajrAngleOrMin", "18");
	}
	public void setFajrAngleOrMin(String Updated_FajrAngleOrMin)
	{
		if (editor != null)
			editor.putString("FajrAngleOrMin", Updated_FajrAngleOrMin);
	}
	
	public String IshaAngleOrMin()
	{
		return mPrefs.getString("IshaAngleOrMin", "17");
	}
	public void setIshaAngleOrMin(String Updated_IshaAngleOrMin)
	{
		if (editor != null)
			editor.putString("IshaAngleOrMin", Updated_IshaAngleOrMin);
	}
	
	public String Juristic()
	{
		return mPrefs.getString("Juristic", "Standard");
	}
	public void setJuristic(String Updated_Juristic)
	{
		if (editor != null)
			editor.putString("Juristic", Updated_Juristic);
	}
	
	public String DhuhaAngle()
	{
		return mPrefs.getString("DhuhaAngle", "4.5");
	}
	public void setDhuhaAngle(String Updated_DhuhaAngle)
	{
		if (editor != null)
			editor.putString("DhuhaAngle", Updated_DhuhaAngle);
	}
	
	public int AdjustHijri()
	{
		// A stored string parsed to int with no catch. A non-integer value throws.
		return Integer.parseInt(mPrefs.getString("AdjustHijri", "0"));
	}
	public void setAdjustHijri(int Updated_AdjustHijri)
	{
		if (editor != null)
			editor.putString("AdjustHijri", Integer.toString(Updated_AdjustHijri));
	}
	
	public String CalendarFormat()
	{
		return mPrefs.getString("CalendarFormat", "Hijri");
	}
	public void setCalendarFormat(String Updated_CalendarFormat)
	{
		if (editor != null)
			editor.putString("CalendarFormat", Updated_CalendarFormat);
	}
	
	public int Tune(int TuneIndex)
	{
		// The key is "Tune" plus the index, so TuneIndex 2 reads "Tune2". Unlike most numeric
		// settings, it is kept with putInt. A missing index reads as 0.
		return mPrefs.getInt("Tune" + TuneIndex, 0);
	}
	public void setTune(int TuneIndex, int Updated_Tune)
	{
		if (editor != null)
			editor.putInt("Tune" + TuneIndex, Updated_Tune);
	}
	
	public int AdjustJumuah()
	{
		return mPrefs.getInt("AdjustJumuah", 0);
	}
	public void setAdjustJumuah(int Updated_AdjustJumuah)
	{
		if (editor != null)
			editor.putInt("AdjustJumuah", Updated_AdjustJumuah);
	}
	
	public String SilentModeAllows()
	{
		return mPrefs.getString("SilentModeAllows", "alarm;");
	}
	public void setSilentModeAllows(String Updated_SilentModeAllows)
	{
		if (editor != null)
			editor.putString("SilentModeAllows", Updated_SilentModeAllows);
	}
	
	public int SilenceAfter()
	{
		// This class has no typed setter for this key. It can still be written as a string through
		// setGenericStringValue("SilenceAfter", ...). A non-integer value throws.
		return Integer.parseInt(mPrefs.getString("SilenceAfter", "60"));
	}
	
	public int SnoozeLength()
	{
		try
		{
			// Parses as a float and then rounds. "7.5" gives 8 and "7.4" gives 7, while an
			// unparsable string gives 7.
			return Math.round(Float.parseFloat(mPrefs.getString("SnoozeLength", "7")));
		}
		catch (Exception e)
		{
			return 7;
		}
	}
	
	public String VolumeButtonBehavior()
	{
		return mPrefs.getString("VolumeButtonBehavior", "Snooze");
	}
	public void setVolumeButtonBehavior(String Updated_VolumeButtonBehavior)
	{
		if (editor != null)
			editor.putString("VolumeButtonBehavior", Updated_VolumeButtonBehavior);
	}
	
	/**
	 * A non-integer stored string throws from parseInt before the range check runs.
	 */
	public int WeekStartDay()
	{
		int weekStartDay = Integer.parseInt(mPrefs.getString("WeekStartDay", "1"));
		// Only 1 through 7 are accepted. A stored 9 or 0 reads back as 1.
		if ((weekStartDay < 1) || (weekStartDay > 7))
			weekStartDay = 1;
		return weekStartDay;
	}
	public void setWeekStartDay(int Updated_WeekStartDay)
	{
		// Stores any int without a range check. The getter maps out-of-range values to 1.
		if (editor != null)
			editor.putString("WeekStartDay", Integer.toString(Updated_WeekStartDay));
	}
	
	public int HijriCalendarMethod()
	{
		return Integer.parseInt(mPrefs.getString("HijriCalendarMethod", "1"));
	}
	public void setHijriCalendarMethod(int Updated_HijriCalendarMethod)
	{
		if (editor != null)
			editor.putString("HijriCalendarMethod", Integer.toString(Updated_HijriCalendarMethod));
	}
	
	public int HijriMonthNames()
	{
		return Integer.parseInt(mPrefs.getString("HijriMonthNames", "1"));
	}
	public void setHijriMonthNames(int Updated_HijriMonthNames)
	{
		if (editor != null)
			editor.putString("HijriMonthNames", Integer.toString(Updated_HijriMonthNames));
	}
	
	public int GregorianMonthNames()
	{
		return Integer.parseInt(mPrefs.getString("GregorianMonthNames", "1"));
	}
	public void setGregorianMonthNames(int Updated_GregorianMonthNames)
	{
		if (editor != null)
			editor.putString("GregorianMonthNames", Integer.toString(Updated_GregorianMonthNames));
	}
	
	public String Orientation()
	{
		return mPrefs.getString("Orientation", "auto");
	}
	public void setOrientation(String Updated_Orientation)
	{
		if (editor != null)
			editor.putString("Orientation", Updated_Orientation);
	}
	
	public String FontType()
	{
		return mPrefs.getString("FontType", "georgia");
	}
	public void setFontType(String Updated_FontType)
	{
		if (editor != null)
			editor.putString("FontType", Updated_FontType);
	}
	
	public String FontScale()
	{
		return mPrefs.getString("FontScale", "1.0");
	}
	public void setFontScale(String Updated_FontScale)
	{
		if (editor != null)
			editor.putString("FontScale", Updated_FontScale);
	}
	
	public boolean Use24Hrs()
	{
		return mPrefs.getBoolean("Use24Hrs", false);
	}
	public void setUse24Hrs(boolean Updated_Use24Hrs)
	{
		if (editor != null)
			editor.putBoolean("Use24Hrs", Updated_Use24Hrs);
	}
	
	public boolean ShowLocation()
	{
		return mPrefs.getBoolean("ShowLocation", true);
	}
	public void setShowLocation(boolean Updated_ShowLocation)
	{
		if (editor != null)
			editor.putBoolean("ShowLocation", Updated_ShowLocation);
	}
	
	public boolean ShowFullScreen()
	{
		return mPrefs.getBoolean("ShowFullScreen", false);
	}
	public void setShowFullScreen(boolean Updated_ShowFullScreen)
	{
		if (editor != null)
			editor.putBoolean("ShowFullScreen", Updated_ShowFullScreen);
	}	
	
	public String MenuStatement()
	{
		return mPrefs.getString("MenuStatement", "Menu");
	}
	public void setMenuStatement(String Updated_MenuStatement)
	{
		if (editor != null)
			editor.putString("MenuStatement", Updated_MenuStatement);
	}
	
	public int TasbeehTime()
	{
		return Integer.parseInt(mPrefs.getString("TasbeehTime", "10"));
	}
	public void setTasbeehTime(int Updated_TasbeehTime)
	{
		if (editor != null)
			editor.putString("TasbeehTime", Integer.toString(Updated_TasbeehTime));
	}
	
	public boolean ScreenOnDuringSujood()
	{
		return mPrefs.getBoolean("ScreenOnDuringSujood", true);
	}
	public void setScreenOnDuringSujood(boolean Updated_ScreenOnDuringSujood)
	{
		if (editor != null)
			editor.putBoolean("ScreenOnDuringSujood", Updated_ScreenOnDuringSujood);
	}
	
	public String RakaaData(int RakaaIndex)
	{
		// Only indexes 0 and 1 map to keys. Any other index reads "" without touching the file.
		if ((RakaaIndex >= 0) && (RakaaIndex <= 1))
			return mPrefs.getString("RakaaData" + RakaaIndex, "");
		else
			return "";
	}
	public void setRakaaData(int Updated_RakaaIndex, String Updated_RakaaInfo)
	{
		// Writes to any index other than 0 or 1 are silently dropped, which matches the getter's
		// range.
		if ((Updated_RakaaIndex >= 0) && (Updated_RakaaIndex <= 1))
		{
			if (editor != null)
				editor.putString("RakaaData" + Updated_RakaaIndex, Updated_RakaaInfo);
		}
	}
	
	public String WidgetTransparency()
	{
		return mPrefs.getString("WidgetTransparency", "153");
	}
	public void setWidgetTransparency(String Updated_WidgetTransparency)
	{
		if (editor != null)
			editor.putString("WidgetTransparency", Updated_WidgetTransparency);
	}
	
	public String WidgetFontScale()
	{
		return mPrefs.getString("WidgetFontScale", "1.0");
	}
	public void setWidgetFontScale(String Updated_WidgetFontScale)
	{
		if (editor != null)
			editor.putString("WidgetFontScale", Updated_WidgetFontScale);
	}
	
	public int OptimizerWarningCount()
	{
		return mPrefs.getInt("OptimizerWarningCount", 0);
	}
	public void setOptimizerWarningCount(int Updated_OptimizerWarningCount)
	{
		if (editor != null)
			editor.putInt("OptimizerWarningCount", Updated_OptimizerWarningCount);
	}
	
	public int NotificationsDeniedCount()
	{
		return mPrefs.getInt("NotificationsDeniedCount", 0);
	}
	public void setNotificationsDeniedCount(int Updated_NotificationsDeniedCount)
	{
		if (editor != null)
			editor.putInt("NotificationsDeniedCount", Updated_NotificationsDeniedCount);
	}
	
	public boolean NotifyEverything()
	{
		return mPrefs.getBoolean("NotifyEverything", false);
	}
	public void setNotifyEverything(boolean Updated_NotifyEverything)
	{
		if (editor != null)
			editor.putBoolean("NotifyEverything", Updated_NotifyEverything);
	}
	
	public String WidgetLabels()
	{
		return mPrefs.getString("WidgetLabels", "");
	}
	public void setWidgetLabels(String Updated_WidgetLabels)
	{
		if (editor != null)
			editor.putString("WidgetLabels", Updated_WidgetLabels);
	}
	
	public String WidgetData()
	{
		return mPrefs.getString("WidgetData", "");
	}
	public void setWidgetData(String Updated_WidgetData)
	{
		if (editor != null)
			editor.putString("WidgetData", Updated_WidgetData);
	}
	
	public String AlarmLabels()
	{
		return mPrefs.getString("AlarmLabels", "");
	}
	public void setAlarmLabels(String Updated_AlarmLabels)
	{
		if (editor != null)
			editor.putString("AlarmLabels", Updated_AlarmLabels);
	}
	
	public String AlarmInformation(String AlarmID)
	{
		// The ID itself is the key, with no prefix. An ID equal to a fixed key such as "City"
		// would read that setting instead.
		return mPrefs.getString(AlarmID, "");
	}
	public void setAlarmInformation(String Updated_AlarmID, String Updated_AlarmInformation)
	{
		// Stores under the bare ID, so an ID that matches a fixed key overwrites that setting.
		// clearToDefaults removes these entries along with the rest.
		if (editor != null)
			editor.putString(Updated_AlarmID, Updated_AlarmInformation);
	}
	public void deleteAlarmInformation(String AlarmID)
	{
		// Removal is only staged on the shared editor. The entry stays readable until the next
		// apply or commit.
		if (editor != null)
			editor.remove(AlarmID);
	}
	
	public String CustomRingtones()
	{
		return mPrefs.getString("CustomRingtones", "");
	}
	public void setCustomRingtones(String Updated_CustomRingtones)
	{
		if (editor != null)
			editor.putString("CustomRingtones", Updated_CustomRingtones);
	}
	
	public String genericStringValue(String keyPreference, String defaultValue) {
		// Reads any key as a string. A key written with putInt or putBoolean, such as "Tune0" or
		// "Use24Hrs", makes getString throw ClassCastException.
		return mPrefs.getString(keyPreference, defaultValue);
	}

	/**
	 * Stores a string under any key. Writing to a key that a typed getter reads with getInt or
	 * getBoolean, such as "CurrentPageIndex", makes that getter throw once the edit is saved.
	 */
	public void setGenericStringValue(String keyPreference, String newPreferenceValue) {
		if (editor != null)
			editor.putString(keyPreference, newPreferenceValue);
	}
}
