/*
 * Builds and runs the app's settings screen on the PreferenceActivity framework. onCreate loads
 * the preference XML, gives every title and list its localized text from the application object,
 * and fills each list's choices. The change listener then keeps dependent fields, summaries and
 * enabled states in step as the user edits. Location can come from the city/country tables the
 * application reads, from typed coordinates, or from a CSV file the user picks, and
 * setLocationMode rebuilds the location sub-screen so it shows only the fields for the current
 * mode. Choosing a city copies its coordinates, time zone and calculation settings into the other
 * preferences. The listener is registered in onResume and removed in onPause, which then refreshes
 * widgets and recomputes period times.
 */
package com.seldatec;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.BaseAdapter;

import com.seldatec.ringtone.FilePicker;
import com.seldatec.widget.Widget;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The activity is its own shared-preference listener. Callbacks arrive only while it is
 * registered, which is between onResume and onPause, plus the early registration done in
 * onActivityResult.
 */
public class MyPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final boolean DEBUG = false;
	private final String TAG = "PG::PreferencesFragment";
	MyApplication app;
	/**
	 * Set in onCreate by Options.initialize. It is read for the current location mode and passed
	 * into CSV loading, so it must exist before any listener callback runs.
	 */
	Options options = null;
	/**
	 * A snapshot of the 24-hour setting taken once in onCreate and handed to the time pickers.
	 * This class does not reapply it to those pickers when Use24Hrs changes.
	 */
	boolean format24 = false;
	PreferenceScreen rootScr;
	PreferenceCategory mainMenuCat, settingsCat, adjustCat, alarmCat, calendarCat, muteCat, rakaatCat, layoutCat,
								widgetCat, protectBackgroundCat;
	ListPreference language, detectMethod, locationMode, country, city, cityCalculationMethod, timeZone, fajrAndIshaMethod,
								juristic, highLatitudeMethod, adjustHijri, fontType, fontScale, orientation,
								menuStatement, tasbeehTime, widgetFontScale, widgetTransparency, volumeButtonBehavior,
									gregorianMonthNames, hijriMonthNames, weekStartDay, hijriCalendar;
	EditTextPreference selectedLoc, latitude, longitude, elevation, fajrAngleOrMin, ishaAngleOrMin, districtLatitude,
									districtLongitude;
	StringPreference csvFileName;
	CheckBoxPreference daylightSaving, screenOnDuringSujood, showLocation, showFullScreen, notifyEverything, use24Hrs;
	MultiSelectPreference silentModeAllows;
	Preference goToSettings;
	PreferenceScreen locationScr, fajrAndIshaMethodScr, adjustScr;
	DurationOrTimePreference adjustJumuah;
	ValuePreference dhuhaAngle;
	/**
	 * Holds the six time adjustments. Slot t maps to key "Tune" + times[t] with times = {0, 1, 3,
	 * 4, 5, 6}, so tune[2] is "Tune3". readCityDetails fills the slots by the same index.
	 */
	DurationOrTimePreference[] tune = new DurationOrTimePreference[6];

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The application and options are set up and the font size is applied before
		// super.onCreate, ahead of any view creation.
		app = (MyApplication) getApplication();
		options = Options.initialize(app);
		app.applyAndroidFontSizeToActivity(this, false);
		super.onCreate(savedInstanceState);
		// Uses reflection to clear the framework's private permanent-menu-key flag, so the options
		// menu is reached through the action bar overflow even on devices with a hardware menu
		// key. A missing field is ignored.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (NoSuchFieldException e) {

		} catch (Exception e) {e.printStackTrace(); }
		// This must run before any findPreference call. Without it those lookups return null and
		// the setters below would throw.
		addPreferencesFromResource(R.xml.preferences);
		format24 = options.Use24Hrs();
		setTitle(app.get("settingsStr"));
		rootScr = (PreferenceScreen) findPreference("RootScr");
		mainMenuCat = (PreferenceCategory) findPreference("MainMenuCat");
			mainMenuCat.setTitle(app.menuShortStr);
		language = (ListPreference) findPreference("Language");
			String str = app.get("languageStr");
			language.setTitle(str);
			language.setDialogTitle(str);
			// The language codes pair by index with the localized entries languageOptions0..8.
			// Adding a language means growing both arrays and the loop bound of 9 together.
			String[] languageValues = { "ar", "en", "id", "fr", "de", "tr", "ru", "ta", "bs" };
			String[] entries = new String[9];
			for (int j=0; j<9; j++)
				entries[j] = app.get("languageOptions" + Integer.toString(j));
			language.setEntries(entries);
			language.setEntryValues(languageValues);
		locationScr = (PreferenceScreen) findPreference("LocationScr");
			str = app.get("locationStr");
			locationScr.setTitle(str);
			locationMode = (ListPreference) findPreference("LocationMode");
				str = app.get("howToSetLocationStr");
				locationMode.setTitle(str);
				locationMode.setDialogTitle(str);
				// These three stored strings are compared literally in setLocationMode,
				// updatePrefsSummary and onSharedPreferenceChanged, so renaming one means changing
				// every comparison.
				String[] locationModeValues = { "locationCityCountry", "locationLatitudeLongitude", "locationFromCSVFile" };
				entries = new String[3];
				for (int j=0; j<3; j++)
					entries[j] = app.get("locationOptions" + j);
				locationMode.setEntries(entries);
				locationMode.setEntryValues(locationModeValues);
			// The city tables are loaded lazily. They must be ready before the country entries are
			// set here and before searchCities indexes countryList and cityList.
			if (app.countryNames == null)
				app.readCitiesFile();
			country = (ListPreference) findPreference("Country");
				str = app.get("countryStr");
				country.setTitle(str);
				country.setDialogTitle(str);
				// Country names act as both the labels and the stored values, so the saved
				// preference is the display name that the city and district lookups compare
				// against.
				country.setEntries(app.countryNames);
				country.setEntryValues(app.countryNames);
				city = (ListPreference) findPreference("City");
					str = app.get("cityStr");
					city.setTitle(str);
					city.setDialogTitle(str);
					// Passing false keeps the user's stored city. Only a country change, through
					// the listener, resets the city to the first one in the list.
					searchCities(false);
				selectedLoc = (EditTextPreference) findPreference("SelectedLoc");
					str = app.get("locationStr");
					selectedLoc.setTitle(str);
					selectedLoc.setDialogTitle(str);
				csvFileName = (StringPreference) findPreference("CSVFileName");
					csvFileName.setTitle(app.get("fileNameStr"));
					csvFileName.setSummary("...");
					// On API 19 and later this opens the system document picker with request code
					// 1000, and onActivityResult stores the URI. Older versions use the FilePicker
					// dialog, which stores a plain path. Either way, storing the value fires the
					// change listener, which reloads the file through setLocationMode.
					csvFileName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
									public boolean onPreferenceClick(Preference arg0) {
										if (Build.VERSION.SDK_INT >= 19) {
											Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
											// Filter to only show results that can be "opened", such as a
											// file (as opposed to a list of contacts or timezones)
											intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
											intent.addCategory(Intent.CATEGORY_OPENABLE);
										
											// Filter to show only text (CSV) files.
											intent.setType("text/*");					
											startActivityForResult(intent, 1000);
										} else {
											final FilePicker filePickerDialog = new FilePicker(MyPreferences.this);
											filePickerDialog.setFilePath("");
											filePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, app.get("okStr"), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													String path = filePickerDialog.getValue();
													// A null or empty selection leaves the previously
													// chosen file in place.
													if (path != null && !path.isEmpty())
														csvFileName.setValue(path);
													dialog.dismiss();
												}
											});
											filePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, app.get("cancelStr"), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
											filePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
											filePickerDialog.show();
										}
										return true;
									}
								});
				latitude = (EditTextPreference) findPreference("Latitude");
					str = app.get("latitudeStr");
					latitude.setTitle(str);
					latitude.setDialogTitle(str);
				longitude = (EditTextPreference) findPreference("Longitude");
					str = app.get("longitudeStr");
					longitude.setTitle(str);
					longitude.setDialogTitle(str);
				elevation = (EditTextPreference) findPreference("Elevation");
					str = app.get("elevStr");
					elevation.setTitle(str);
					elevation.setDialogTitle(str);
				districtLatitude = (EditTextPreference) findPreference("DistrictLatitude");
					str = app.get("districtStr") + " - " + app.get("latitudeStr");
					districtLatitude.setTitle(str);
					districtLatitude.setDialogTitle(str);
				districtLongitude = (EditTextPreference) findPreference("DistrictLongitude");
					str = app.get("districtStr") + " - " + app.get("longitudeStr");
					districtLongitude.setTitle(str);
					districtLongitude.setDialogTitle(str);
				cityCalculationMethod = (ListPreference) findPreference("CityCalculationMethod");
					str = app.get("useInternalCSVFileStr");
					cityCalculationMethod.setTitle(str);
					cityCalculationMethod.setDialogTitle(str);
					// The district CSV choices depend on the stored country, so they are filled
					// before the summaries are built at the end of onCreate.
					fillCityCalculationMethodDetails(country.getValue());
				timeZone = (ListPreference) findPreference("TimeZone");
					str = app.get("timeZoneStr");
					timeZone.setTitle(str);
					timeZone.setDialogTitle(str);
					// The 38 stored values pair by index with the localized entries
					// timeZoneOptions0..37. The array lengths and the loop bound must stay equal.
					String[] timeZoneValues = { "-720", "-660", "-600", "-570", "-540", "-480", "-420", "-360", "-300",
												"-240", "-210", "-180", "-120", "-60", "0", "60", "120", "180", "210",
												"240", "270", "300", "330", "345", "360", "390", "420", "480", "525",
												"540", "570", "600", "630", "660", "720", "765", "780", "840" };
					entries = new String[38];
					for (int j=0; j<38; j++)
						entries[j] = app.get("timeZoneOptions" + j);
					timeZone.setEntries(entries);
					timeZone.setEntryValues(timeZoneValues);
				daylightSaving = (CheckBoxPreference) findPreference("DaylightSaving");
					str =  app.get("daylightSavingStr");
					daylightSaving.setTitle(str);
				detectMethod = (ListPreference) findPreference("DetectMethod");
					str = app.get("detectInfoStr");
					detectMethod.setTitle(str);
					detectMethod.setDialogTitle(str);
					String[] detectMethodValues = { "disabled", "manual_city", "manual_coordinates" };
					// The two detection entries share the detectLocationStr prefix. The first
					// entry means detection is off.
					String[] detectMethodEntries = { app.get("detectOptions0"),
													 app.get("detectLocationStr") + ": " + app.get("detectOptions1"),
													 app.get("detectLocationStr") + ": " + app.get("detectOptions2") };
					detectMethod.setEntries(detectMethodEntries);
					detectMethod.setEntryValues(detectMethodValues);
		settingsCat = (PreferenceCategory) findPreference("SettingsCat");
			str = app.get("settingsStr");
			settingsCat.setTitle(str);
			// The title joins period names 0 and 6 with andStr. It is shared by the method screen
			// and its list dialog.
			str = app.periodNames[0] + app.get("andStr") + app.periodNames[6] + " - " + app.get("calculationMethodStr");
			fajrAndIshaMethodScr = (PreferenceScreen) findPreference("FajrAndIshaMethodScr");
				fajrAndIshaMethodScr.setTitle(str);
				fajrAndIshaMethod = (ListPreference) findPreference("FajrAndIshaMethod");
					fajrAndIshaMethod.setTitle(str);
					fajrAndIshaMethod.setDialogTitle(str);
					String[] fajrAndIshaMethodValues = {"Egypt", "ISNA", "MWL", "Makkah", "Karachi",
																 "UOIF", "AA", "AM", "MA", "MM", "VV"};
					entries = new String[11];
					for (int j=0; j<11; j++)
						entries[j] = app.get("fajrAndIshaMethodOptions" + j);
					fajrAndIshaMethod.setEntries(entries);
					fajrAndIshaMethod.setEntryValues(fajrAndIshaMethodValues);
					fajrAngleOrMin = (EditTextPreference) findPreference("FajrAngleOrMin");
						str = app.periodNames[0];
						fajrAngleOrMin.setTitle(str);
						fajrAngleOrMin.setDialogTitle(str);
					ishaAngleOrMin = (EditTextPreference) findPreference("IshaAngleOrMin");
						str = app.periodNames[6];
						ishaAngleOrMin.setTitle(str);
						ishaAngleOrMin.setDialogTitle(str);
					highLatitudeMethod = (ListPreference) findPreference("HighLatitudeMethod");
						str = app.get("highlatitudemethodStr");
						highLatitudeMethod.setTitle(str);
						highLatitudeMethod.setDialogTitle(str);
						String[] highLatitudeMethodValues = {"None", "NightMiddle", "OneSeventh", "AngleBased",
																		"ModifiedAngle"};
						entries = new String[5];
						for (int j=0; j<5; j++)
							entries[j] = app.get("highlatitudemethodOptions" + Integer.toString(j));
						highLatitudeMethod.setEntries(entries);
						highLatitudeMethod.setEntryValues(highLatitudeMethodValues);
			juristic = (ListPreference) findPreference("Juristic");
				str = app.periodNames[4] + " - " + app.get("juristicStr");
				juristic.setTitle(str);
				juristic.setDialogTitle(str);
				String[] juristicValues = { "Standard", "Hanafi", "1.05" };
				entries = new String[3];
				for (int j=0; j<3; j++)
					entries[j] = app.get("juristicOptions" + Integer.toString(j));
				juristic.setEntries(entries);
				juristic.setEntryValues(juristicValues);
			// The Dhuha angle uses a float picker limited to 2 through 15 with a degree suffix.
			// The picker is laid out right to left when the language is Arabic.
			dhuhaAngle = (ValuePreference) findPreference("DhuhaAngle");
				str = app.periodNames[2] + " - " + app.get("degreesStr");
				dhuhaAngle.setTitle(str);
				dhuhaAngle.setDialogTitle(str);
				dhuhaAngle.setFloatType(true);
				dhuhaAngle.setPickerTextSize(app.baseTextSize);
				dhuhaAngle.setLimits(2.0F, 15.0F);
				dhuhaAngle.setLayoutDirection(app.languageAbbr.equals("ar"));
				dhuhaAngle.setSuffix("°");
				dhuhaAngle.setOkCancelStrings(app.get("okStr"), app.get("cancelStr"));
			str = app.get("jumuahStr");
			adjustJumuah = (DurationOrTimePreference) findPreference("AdjustJumuah");
				adjustJumuah.setTitle(str);
				adjustJumuah.setDialogTitle(str + " - " + app.get("adjustTimesStr"));
				adjustJumuah.setAllowedModes(new int[] {1, 2, 3});
				adjustJumuah.setPickerTextSize(app.baseTextSize);
				adjustJumuah.setLayoutDirection(app.languageAbbr.equals("ar"));
				adjustJumuah.setDurationSuffix(app.get("minutesStr"));
				adjustJumuah.setFormat24(format24);
				adjustJumuah.setAmPmStrings(app.amStr, app.pmStr);
				// Each text replaces the "000" placeholder in atStr: the first with period name 3,
				// the third with the time label. For example, an atStr of "at 000" becomes "at "
				// followed by periodNames[3].
				adjustJumuah.setNeverMinutesTimeStrings(app.get("atStr").replace("000", app.periodNames[3]),
														app.periodNames[3] + " - " + app.get("adjustStr"),
														app.get("atStr").replace("000", app.timeStr));
				adjustJumuah.setOkCancelStrings(app.get("okStr"), app.get("cancelStr"));
			adjustCat = (PreferenceCategory) findPreference("AdjustCat");
				str = app.get("adjustStr");
				adjustCat.setTitle(str);
				adjustHijri = (ListPreference) findPreference("AdjustHijri");
					str = app.get("adjustHijriStr");
					adjustHijri.setTitle(str);
					adjustHijri.setDialogTitle(str);
					String[] adjustHijriValues = { "-4", "-3", "-2", "-1", "0", "1", "2", "3", "4" };
					entries = new String[9];
					for (int j=0; j<9; j++)
						entries[j] = app.get("adjustHijriOptions" + Integer.toString(j));
					adjustHijri.setEntries(entries);
					adjustHijri.setEntryValues(adjustHijriValues);
				str = app.get("adjustTimesStr");
				adjustScr = (PreferenceScreen) findPreference("AdjustScr");
					adjustScr.setTitle(str);
					// Period 2 has no entry in this list, so the six time adjustments cover
					// periods 0, 1, 3, 4, 5 and 6. Each preference key carries the period number
					// rather than the array slot.
					int[] times = {0, 1, 3, 4, 5, 6};
					for (int t=0; t<6; t++) {
						String periodName = app.prayerAzanName(times[t]);
						tune[t] = (DurationOrTimePreference) findPreference("Tune" + times[t]);
							tune[t].setTitle(periodName);
							tune[t].setDialogTitle(periodName + " - " + str);
							tune[t].setAllowedModes(new int[] {1, 2, 3});
							tune[t].setPickerTextSize(app.baseTextSize);
							tune[t].setLayoutDirection(app.languageAbbr.equals("ar"));
							tune[t].setDurationSuffix(app.get("minutesStr"));
							tune[t].setFormat24(format24);
							tune[t].setAmPmStrings(app.amStr, app.pmStr);
							// The zero label reuses adjustHijriOptions4. Index 4 of the Hijri
							// adjustment values is "0", so both lists show the same wording for no
							// change; the Tune summary also uses it when nothing is adjusted.
							tune[t].setNeverMinutesTimeStrings(app.get("adjustHijriOptions4"),
																app.get("adjustStr"),
																app.get("atStr").replace("000", app.timeStr));
							tune[t].setOkCancelStrings(app.get("okStr"), app.get("cancelStr"));
					}
			muteCat = (PreferenceCategory) findPreference("MuteCat");
				muteCat.setTitle(app.get("muteOptions0"));
				silentModeAllows = (MultiSelectPreference) findPreference("SilentModeAllows");
					str = app.get("silentModeAllowsStr");
					silentModeAllows.setTitle(str);
					silentModeAllows.setDialogTitle(str);
					// The order of these stored keys matches the localized entries.
					// getSelectedEntries later turns the stored selection back into this text for
					// the summary.
					String[] silentModeAllowsValues = { "alarm", "duaa", "azan", "iqama" };
					String[] silentModeAllowsEntries = { app.get("alarmStr"),app.get("duaaStr"), app.azanStr, app.iqamaStr };
					silentModeAllows.setEntries(silentModeAllowsEntries);
					silentModeAllows.setEntryValues(silentModeAllowsValues);
		alarmCat = (PreferenceCategory) findPreference("AlarmCat");
			str = app.get("alarmStr");
			alarmCat.setTitle(str);
			volumeButtonBehavior = (ListPreference) findPreference("VolumeButtonBehavior");
				str = app.get("volumeButtonBehaviorStr");
				volumeButtonBehavior.setTitle(str);
				volumeButtonBehavior.setDialogTitle(str);
				String[] volumeButtonBehaviorValues = { "Snooze", "Dismiss", "Off" };
				String[] volumeButtonBehaviorEntries = { app.get("snoozeStr"), app.get("dismissStr"), app.get("offStr") };
				volumeButtonBehavior.setEntries(volumeButtonBehaviorEntries);
				volumeButtonBehavior.setEntryValues(volumeButtonBehaviorValues);
		calendarCat = (PreferenceCategory) findPreference("CalendarCat");
			calendarCat.setTitle(app.get("calStr"));
			weekStartDay = (ListPreference) findPreference("WeekStartDay");
				str = app.get("weekStartDayStr");
				weekStartDay.setTitle(str);
				weekStartDay.setDialogTitle(str);
				// Each stored day number is the weekday-name index plus one: "6" is shown with
				// longWeekdayNames[5].
				String[] weekStartDayValues = { "1", "2", "6", "7" };
				String[] weekStartDayEntries = { app.longWeekdayNames[0], app.longWeekdayNames[1],
										 app.longWeekdayNames[5], app.longWeekdayNames[6] };
				weekStartDay.setEntries(weekStartDayEntries);
				weekStartDay.setEntryValues(weekStartDayValues);
			hijriCalendar = (ListPreference) findPreference("HijriCalendarMethod");
				str = app.get("calStr") + " - " + app.get("hijriStr");
				hijriCalendar.setTitle(str);
				hijriCalendar.setDialogTitle(str);
				String[] hijriCalendarValues = { "0", "1", "2" };
				String[] hijriCalendarEntries = { app.get("hijriCalOptions0"), app.get("hijriCalOptions1"),
												app.get("hijriCalOptions2") };
				hijriCalendar.setEntries(hijriCalendarEntries);
				hijriCalendar.setEntryValues(hijriCalendarValues);
			hijriMonthNames = (ListPreference) findPreference("HijriMonthNames");
				str = app.get("monthNamesStr") + " - " + app.get("hijriStr");
				hijriMonthNames.setTitle(str);
				hijriMonthNames.setDialogTitle(str);
				// Counts the alternative Hijri month-name sets. Set n exists until app.get returns
				// "~" for key "hijriMonthAlt" + n + "11", which is its twelfth name. If sets 1 and
				// 2 exist and set 3 returns "~", the loop stops at 3, giving choices 0, 1 and 2.
				int length = 1;
				for (; length < 10; length++)
					if (app.get("hijriMonthAlt" + length + "11").equals("~"))
						break;
				// If no set up to 9 returns "~", only the numeric choice 0 is offered.
				if (length >= 10)
					length = 1;
				String[] hijriMonthNamesValues = new String[length];
				String[] hijriMonthNamesEntries = new String[length];
				// Choice 0 always shows plain month numbers. Choice j shows the first, second and
				// twelfth names of set j.
				hijriMonthNamesValues[0] = "0";
				hijriMonthNamesEntries[0] = "1   2   3   ...   12";
				for (int j=1; j < length; j++) {
					hijriMonthNamesValues[j] = Integer.toString(j);
					hijriMonthNamesEntries[j] = app.get("hijriMonthAlt" + j + "0") + "   "
												+ app.get("hijriMonthAlt" + j + "1") + "   ..."
												+ "   " + app.get("hijriMonthAlt" + j + "11");
				}
				hijriMonthNames.setEntries(hijriMonthNamesEntries);
				hijriMonthNames.setEntryValues(hijriMonthNamesValues);
			gregorianMonthNames = (ListPreference) findPreference("GregorianMonthNames");
				str = app.get("monthNamesStr") + " - " + app.get("gregorianStr");
				gregorianMonthNames.setTitle(str);
				gregorianMonthNames.setDialogTitle(str);
				// Uses the same counting rule as the Hijri list above, applied to the
				// gregorianMonthAlt keys.
				length = 1;
				for (; length < 10; length++)
					if (app.get("gregorianMonthAlt" + length + "11").equals("~"))
						break;
				if (length >= 10)
					length = 1;
				String[] gregorianMonthNamesValues = new String[length];
				String[] gregorianMonthNamesEntries = new String[length];
				gregorianMonthNamesValues[0] = "0";
				gregorianMonthNamesEntries[0] = "1   2   3   ...   12";
				for (int j=1; j < length; j++) {
					gregorianMonthNamesValues[j] = Integer.toString(j);
					gregorianMonthNamesEntries[j] = app.get("gregorianMonthAlt" + j + "0") + "   "
												+ app.get("gregorianMonthAlt" + j + "1") + "   ..."
												+ "   " + app.get("gregorianMonthAlt" + j + "11");
				}
				gregorianMonthNames.setEntries(gregorianMonthNamesEntries);
				gregorianMonthNames.setEntryValues(gregorianMonthNamesValues);
		rakaatCat = (PreferenceCategory) findPreference("RakaatCat");
			rakaatCat.setTitle(app.get("rakaatStr"));
			screenOnDuringSujood = (CheckBoxPreference) findPreference("ScreenOnDuringSujood");
				screenOnDuringSujood.setTitle(app.get("screenOnDuringSujoodStr"));
		layoutCat = (PreferenceCategory) findPreference("LayoutCat");
			layoutCat.setTitle(app.get("layoutStr"));
			fontType = (ListPreference) findPreference("FontType");
				str = app.get("fontTypeStr");
				fontType.setTitle(str);
				fontType.setDialogTitle(str);
				String[] fontTypeValues = { "georgia", "arial" };
				String[] fontTypeEntries = { "Serif", "Sans-serif" };
				fontType.setEntries(fontTypeEntries);
				fontType.setEntryValues(fontTypeValues);
			fontScale = (ListPreference) findPreference("FontScale");
				str = app.get("fontSizeStr");
				fontScale.setTitle(str);
				fontScale.setDialogTitle(str);
				// Each stored scale factor is shown with a leading " x ", so "1.2" is listed as "
				// x 1.2".
				String[] fontScaleValues = { "0.6", "0.7", "0.8", "0.9", "1.0", "1.1", "1.2", "1.3", "1.4" };
				entries = new String[9];
				for (int j=0; j<9; j++)
					entries[j] = " x " + fontScaleValues[j];
				fontScale.setEntries(entries);
				fontScale.setEntryValues(fontScaleValues);
			orientation = (ListPreference) findPreference("Orientation");
				str = app.get("orientationStr");
				orientation.setTitle(str);
				orientation.setDialogTitle(str);
				String[] orientationValues = { "auto", "portrait", "landscape",
																"reversePortrait", "reverseLandscape" };
				entries = new String[5];
				for (int j=0; j<5; j++)
					entries[j] = app.get("orientationOptions" + j);
				orientation.setEntries(entries);
				orientation.setEntryValues(orientationValues);
			use24Hrs = (CheckBoxPreference) findPreference("Use24Hrs");
				use24Hrs.setTitle(app.get("Use24HrsStr"));
			showLocation = (CheckBoxPreference) findPreference("ShowLocation");
				showLocation.setTitle(app.get("ShowLocationStr"));
			showFullScreen = (CheckBoxPreference) findPreference("ShowFullScreen");
				showFullScreen.setTitle(app.get("showFullScreenStr"));
			menuStatement = (ListPreference) findPreference("MenuStatement");
				str = app.get("menuStatementStr");
				menuStatement.setTitle(str);
				menuStatement.setDialogTitle(str);
				String[] menuStatementValues = { "Menu", "Names", "Qibla", "Dashes", "Dots" };
				String[] menuStatementEntries = { app.menuShortStr, app.get("namesStr"), app.get("qiblaStr"),
																		  "---", "....." };
				menuStatement.setEntries(menuStatementEntries);
				menuStatement.setEntryValues(menuStatementValues);
			tasbeehTime = (ListPreference) findPreference("TasbeehTime");
				str = app.get("tasbeehTimeStr");
				tasbeehTime.setTitle(str);
				tasbeehTime.setDialogTitle(str);
				// Value "0" is shown as neverStr. Every other value is shown as the number
				// followed by minStr, so "15" reads as 15 and the minute label.
				String[] tasbeehTimeValues = { "0", "3", "5", "10", "15", "20", "30" };
				entries = new String[7];
				entries[0] = app.neverStr;
				for (int j=1; j<7; j++)
					entries[j] = tasbeehTimeValues[j] + " " + app.minStr;
				tasbeehTime.setEntries(entries);
				tasbeehTime.setEntryValues(tasbeehTimeValues);
		widgetCat = (PreferenceCategory) findPreference("WidgetCat");
			widgetCat.setTitle(app.get("widgetStr"));
			widgetFontScale = (ListPreference) findPreference("WidgetFontScale");
				str = app.get("widgetStr") + " - " + app.get("fontSizeStr");
				widgetFontScale.setTitle(str);
				widgetFontScale.setDialogTitle(str);
				String[] widgetFontScaleValues = { "0.6", "0.7", "0.8", "0.9", "1.0", "1.1", "1.2", "1.3", "1.4" };
				String[] widgetFontScaleEntries = { "x 0.6", "x 0.7", "x 0.8", "x 0.9", "x 1.0", "x 1.1", "x 1.2",
																			"x 1.3", "x 1.4" };
				widgetFontScale.setEntries(widgetFontScaleEntries);
				widgetFontScale.setEntryValues(widgetFontScaleValues);
			widgetTransparency = (ListPreference) findPreference("WidgetTransparency");
				str = app.get("widgetStr") + " - " + app.get("transparencyStr");
				widgetTransparency.setTitle(str);
				widgetTransparency.setDialogTitle(str);
				// The stored values rise as the shown percentage falls: "0" is listed as 100% and
				// "255" as 0%, while "51" is listed as 80%.
				String[] widgetTransparencyValues = { "0", "51", "102", "127", "153", "204", "255" };
				String[] widgetTransparencyEntries = { "100%", "80%", "60%", "50%", "40%", "20%", "0%" };
				widgetTransparency.setEntries(widgetTransparencyEntries);
				widgetTransparency.setEntryValues(widgetTransparencyValues);
		protectBackgroundCat = (PreferenceCategory) findPreference("ProtectBackgroundCat");
			// The category title and the text passed to the battery-optimization request are built
			// from the same three strings.
			protectBackgroundCat.setTitle(app.get("alarmsHeardStr") + app.get("orStr") + app.getFirstLower("widgetFreezingStr"));
			notifyEverything = (CheckBoxPreference) findPreference("NotifyEverything");
				notifyEverything.setTitle("1. " + app.get("activateStr") + " "
										  + app.get("notificationsStr") + ":");
				notifyEverything.setSummary(app.get("alarmStr") + app.commaStr + " "
										  + app.get("audioStr") + app.get("andStr")
										  + app.prayerStr);
			goToSettings = findPreference("GoWhitelist");
				goToSettings.setTitle("2. " + app.get("turnOffOptimizerStr"));
				goToSettings.setSummary(app.get("gotoSettingsStr") + "...");
				// Asks the application to start the battery-optimization exemption flow from this
				// activity. The click is consumed by returning true.
				goToSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
								public boolean onPreferenceClick(Preference arg0) {
									app.requestBatteryOptimizationsRemoved(MyPreferences.this,
										app.get("alarmsHeardStr") + app.get("orStr") + app.getFirstLower("widgetFreezingStr"));
									return true;
								}
							});

		// With readAgain false, the XML defaults are written only if they have never been applied
		// before, so values the user already stored are kept.
		PreferenceManager.setDefaultValues(getBaseContext(), R.xml.preferences, false);
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

		// The location screen is rebuilt before summaries are filled. initPrefsSummary walks only
		// the preferences attached at that moment, so location fields hidden by the current mode
		// get no summary here.
		setLocationMode();
		initPrefsSummary(prefs, getPreferenceScreen());
	}

	/**
	 * Set when a notification permission request has been started from the NotifyEverything box.
	 * onResume and onRequestPermissionsResult each check the result and then clear it.
	 */
	private boolean mRequestingNotificationPermission = false;
	/**
	 * Downloads a short page in the background, then reads a number placed between its html tags.
	 * Any network or parse failure is swallowed.
	 */
	private class startCheckVer extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			StringBuilder result = new StringBuilder(1000);
			HttpURLConnection conn = null;

			try {
				URL url = new URL("http://updates.example/versionp.html");

				conn = (HttpURLConnection) url.openConnection();
				conn.connect();

				BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String text = null;
				// Lines are appended without their line breaks, so the page becomes one string
				// before the tags are searched.
				while (true) {
					text = reader.readLine();
					if (text == null)
						break;
					result.append(text);
				}
				reader.close();
			} catch (Exception e) { e.printStackTrace(); } finally { if (conn != null) conn.disconnect(); }
			return result.toString();
		}
		/**
		 * Takes the text after "<html>" (6 characters) up to "</html>" and parses it as a double.
		 * For "<html>2.5</html>", start is 0 and end is 9, giving "2.5". Missing tags or
		 * non-numeric text throw and are ignored.
		 */
		protected void onPostExecute(String result) {
			try {
				int start = result.indexOf("<html>");
				int end = result.indexOf("</html>");
				Double.parseDouble(result.substring(start + 6, end));
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Item ids 1 and 2 must match the cases in onOptionsItemSelected. No items are added when app
	 * is still null.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (app != null) {
			menu.add(1, 1, 1, app.get("detectLocationStr"));
			menu.add(1, 2, 2, app.get("defaultsStr"));
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-registers the listener and refreshes the root adapter, so that summaries changed on
		// nested screens are redrawn.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		((BaseAdapter) rootScr.getRootAdapter()).notifyDataSetChanged();
		app.setActivityOrientation(this);

		// Covers the user coming back from the system notification settings: the box is checked
		// and the service started only if notifications are now allowed.
		if (mRequestingNotificationPermission) {
			if (app.isNotificationsAllowed()) {
				if (notifyEverything != null) {
					notifyEverything.setChecked(true);
					app.toggleMaintenanceService(true);
				}
			}
			mRequestingNotificationPermission = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener is removed first. Widgets are then forced to redraw with the new settings,
		// and period times are recomputed.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		Widget.forceUpdateAll(app, Widget.APP_FORCED_UPDATE, true);
		MaintenanceService.recalculatePeriodTimes(app); // period times depend on current prefs (like timezone)
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// manage changed preferences
		if (key.equals("Country")) { // select the index of a city from cityList according to chosen country
			searchCities(true);
			fillCityCalculationMethodDetails(country.getValue());
			readCityDetails();
		} else if (key.equals("City")) {
			fillCityCalculationMethodDetails(country.getValue());
			readCityDetails();
		} else if (key.equals("CityCalculationMethod") && !cityCalculationMethod.getValue().equals("NoCCSV")) {
			CSV.loadPrayersDataIntoCSV(country.getValue(), cityCalculationMethod.getValue(), app);
		}
		// The summary is updated after the city and district data above, so it shows the values
		// just copied in.
		Preference pref = findPreference(key);
		updatePrefsSummary(prefs, pref);

		if (key.equals("LocationMode")) {
			// Switching back to city/country mode re-reads the stored city, replacing any
			// coordinates typed in the other modes.
			if (locationMode.getValue().equals("locationCityCountry")) {
				fillCityCalculationMethodDetails(country.getValue());
				readCityDetails();
			}
		} else if (key.equals("NotifyEverything")) {
			// If the box is checked without notification permission, it is cleared and the
			// permission requested. setChecked(false) can re-enter this listener with the box
			// cleared, which resets the flag, so the flag is set afterwards to stay true.
			if (notifyEverything.isChecked()) {
				if (!app.isNotificationsAllowed()) {
					notifyEverything.setChecked(false);
					mRequestingNotificationPermission = true;
					app.requestNotificationsPermission(this);
					return;
				} else mRequestingNotificationPermission = false;
			} else mRequestingNotificationPermission = false;
			// Once permission is not in question, the maintenance service is switched to match the
			// box.
			app.toggleMaintenanceService(notifyEverything.isChecked());
        }
	}

	// Set summary to be the user-description for the selected value
	protected void updatePrefsSummary(SharedPreferences prefs, Preference pref) {
		if (pref == null)
			return;

		String key = pref.getKey();
		// Drops the last character of keys longer than two characters, so every key from "Tune0"
		// to "Tune6" gives "Tune". Keys of two characters or fewer give "".
		String keyS = (key != null && key.length() > 2? key.substring(0, key.length() - 1) : "");
		String msg = "";
		// Latitude is parsed, clamped to -90..90 and written back. An entry of "95" becomes
		// "90.0", and unparsable text falls back to the default. In coordinate and CSV modes the
		// district latitude follows it.
		if (key.equals("Latitude")) {
			double lat = 31.7683; // default to jerusalem
			try { lat = Double.parseDouble(latitude.getText()); } catch (Exception e) { }
			if (lat > 90) lat = 90; else if (lat < -90) lat = -90;
			latitude.setText(Double.toString(lat));
			String mode = options.LocationMode();
			if (mode.equals("locationLatitudeLongitude") || mode.equals("locationFromCSVFile"))
				districtLatitude.setText(Double.toString(lat));
		} else if (key.equals("Longitude")) {
			// Longitude follows the same rule with the range -180..180.
			double lon = 35.2137;
			try { lon = Double.parseDouble(longitude.getText()); } catch (Exception e) { }
			if (lon > 180) lon = 180; else if (lon < -180) lon = -180;
			longitude.setText(Double.toString(lon));
			String mode = options.LocationMode();
			if (mode.equals("locationLatitudeLongitude") || mode.equals("locationFromCSVFile"))
				districtLongitude.setText(Double.toString(lon));
		} else if (key.equals("Elevation")) {
			int elev = 0;
			// Elevation must be a whole number no less than zero: "-5" becomes "0", and "12.5"
			// fails to parse, so it also becomes "0".
			try { elev = Integer.parseInt(elevation.getText(),10); } catch (Exception e) { }
			if (elev < 0) elev = 0;
			elevation.setText(Integer.toString(elev));
		}

		// The summary depends on the preference type. ListPreference treats its summary as a
		// format string, so any "%" in an entry is doubled to show literally.
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			CharSequence entry = listPref.getEntry();
			if (entry != null)
				listPref.setSummary(entry.toString().replace("%", "%%"));
		} else if (pref instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) pref;
			editTextPref.setSummary(editTextPref.getText());
		} else if (pref instanceof ValuePreference) {
			ValuePreference valuePref = (ValuePreference) pref;
			valuePref.setSummary(valuePref.getValueFormatted() + " " + valuePref.getSuffix());
		}

		// Any change to a location field rebuilds the location screen summary: the name on one
		// line, then the coordinates in brackets.
		if (key.equals("LocationMode") || key.equals("Country") || key.equals("City")
				|| key.equals("SelectedLoc") || key.equals("CSVFileName")
				|| key.equals("Latitude") || key.equals("Longitude") || key.equals("Elevation")) {
			// CSV-file mode leaves out elevation and always tags the summary [CSV]. The other
			// modes add elevation and tag it only when a district CSV is chosen.
			if (locationMode.getValue().equals("locationFromCSVFile")) {
				locationScr.setSummary(selectedLoc.getText() + "\n[" + latitude.getText() + ", "
							+ longitude.getText() + "] [CSV]");
			} else {
				String withCCSV = (!cityCalculationMethod.getValue().equals("NoCCSV") ? " [CSV]" : "");
				locationScr.setSummary(selectedLoc.getText() + "\n[" + latitude.getText() + ", "
							+ longitude.getText() + ", " + elevation.getText() + "]" + withCCSV);
			}

			// A mode change or a new file rebuilds the sub-screen. For a file, this is also what
			// loads it.
			if (key.equals("LocationMode")) setLocationMode();
			else if (key.equals("CSVFileName")) setLocationMode();

			((BaseAdapter) rootScr.getRootAdapter()).notifyDataSetChanged();
		} else if (key.equals("CityCalculationMethod")) {
			String withCCSV = (!cityCalculationMethod.getValue().equals("NoCCSV") ? " [CSV]" : "");
			locationScr.setSummary(selectedLoc.getText() + "\n[" + latitude.getText() + ", "
							+ longitude.getText() + ", " + elevation.getText() + "]" + withCCSV);
			prepareSettingsBasedOnUsingCSV(cityCalculationMethod.getValue().equals("NoCCSV"));

			((BaseAdapter) rootScr.getRootAdapter()).notifyDataSetChanged();
		} else if (key.equals("FajrAndIshaMethod") || key.equals("FajrAngleOrMin") || key.equals("IshaAngleOrMin")
								|| key.equals("HighLatitudeMethod")) {
			// Any Fajr/Isha method field recomputes the enabled states, titles and method summary
			// together.
			fillFajrAndIshaMethodDetails();
			((BaseAdapter) rootScr.getRootAdapter()).notifyDataSetChanged();
		} else if (key.equals("DetectMethod")) {
			CharSequence entry = detectMethod.getEntry();
			detectMethod.setSummary(entry);
		} else if (key.equals("SilentModeAllows")) {
			// When nothing is selected, the summary prompts the user with specifyStr followed by
			// "...".
			String entries = silentModeAllows.getSelectedEntries();
			if (entries.equals("")) entries = app.specifyStr + "...";
			silentModeAllows.setSummary(entries);
		} else if (key.equals("NotifyEverything")) {
		} else if (keyS.equals("Tune")) {
			Integer.parseInt(key.substring(key.length() - 1, key.length()));
			int[] times = {0, 1, 3, 4, 5, 6};
			int shown = 0;
			// Lists every non-zero adjustment as its period name and formatted value. A line break
			// follows the third entry shown, and "; " follows the others except the sixth. With no
			// adjustments, the zero label is shown instead.
			for (int i = 0; i < 6; i++) {
				if (tune[i].getValue() == 0) continue;
				msg += app.periodNames[times[i]] + " " + tune[i].getValueFormatted();
				if (shown == 2) {
					msg += "\n";
				} else if (shown != 5) msg += ";  ";
				shown++;
			}
			if (shown == 0)
				msg = app.get("adjustHijriOptions4");

			adjustScr.setSummary(msg);
			((BaseAdapter) rootScr.getRootAdapter()).notifyDataSetChanged();
		}
	}

	// Initialize the summaries of all preferences, descending into categories and screens.
	protected void initPrefsSummary(SharedPreferences prefs, Preference pref) {
		// Categories and screens are walked recursively. Only leaf preferences get a summary,
		// through updatePrefsSummary.
		if (pref instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) pref;
			int count = pCat.getPreferenceCount();
			for (int i=0; i<count; i++)
				initPrefsSummary(prefs, pCat.getPreference(i));
		} else if (pref instanceof PreferenceScreen) {
			PreferenceScreen pScr = (PreferenceScreen) pref;
			int count = pScr.getPreferenceCount();
			for (int i=0; i<count; i++)
				initPrefsSummary(prefs, pScr.getPreference(i));
		} else {
			updatePrefsSummary(prefs, pref);
		}
	}

	// show/hide csv settings from user
	public void setLocationMode() {
		String locMode = locationMode.getValue();
		// Children are removed from the last index down, so each removal leaves the indices still
		// to visit unchanged.
		for (int i=locationScr.getPreferenceCount() - 1; i>=0; i--) {
			Preference pref = locationScr.getPreference(i);
			locationScr.removePreference(pref);
		}
		// Any mode other than the two named here, including null, takes the city/country branch.
		if (locMode != null && (locMode.equals("locationLatitudeLongitude") || locMode.equals("locationFromCSVFile"))) {
			if (locMode.equals("locationLatitudeLongitude")) {
				locationScr.addPreference(locationMode);
				locationScr.addPreference(selectedLoc);
				locationScr.addPreference(latitude);
				locationScr.addPreference(longitude);
				locationScr.addPreference(elevation);
				latitude.setEnabled(true);
				longitude.setEnabled(true);
				elevation.setEnabled(true);
				timeZone.setEnabled(true);
				daylightSaving.setEnabled(true);
				// Entering coordinate mode clears all six time adjustments and re-enables the
				// manual calculation settings.
				for (int i=0; i<6; i++)
					tune[i].setValue(0);
				prepareSettingsBasedOnUsingCSV(true);
			} else if (locMode.equals("locationFromCSVFile")) {
				locationScr.addPreference(locationMode);
				locationScr.addPreference(csvFileName);
				locationScr.addPreference(selectedLoc);
				locationScr.addPreference(latitude);
				locationScr.addPreference(longitude);
				// The file supplies the coordinates and time zone, so those fields are locked.
				// Elevation is not shown in this mode.
				latitude.setEnabled(false);
				longitude.setEnabled(false);
				timeZone.setEnabled(false);
				String[] csvArr = null;
				if (csvFileName != null) {
					String path = csvFileName.getValue();
					if (path != null && !path.isEmpty()) {
						if (Build.VERSION.SDK_INT >= 19) { // file path like "content://com.android.providers.downloads.documents/document/3"
							ContentResolver cr = getContentResolver();
							Uri uri = Uri.parse(path);
							Cursor c = null;
							try {
								// Taking the persistable grant keeps read access to the document
								// after the app restarts. Without it, the stored URI could not be
								// reopened later.
								cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
								c = cr.query(uri, null, null, null, null);
								// The document's display name, when the provider reports one,
								// becomes the file summary.
								if (c != null && c.moveToFirst()) {
									int displayNameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
									if (displayNameIndex != -1) {
										String displayName = c.getString(displayNameIndex);
										csvFileName.setSummary(displayName);
									}
									InputStream is = cr.openInputStream(uri);
									// CSV.loadFileIntoCSV parses the stream with the current
									// options. Only a three-element result is used below.
									csvArr = CSV.loadFileIntoCSV(is, options);
								}
							} catch (Exception e) {
								Log.e(TAG, "Unable to locate csv file uri: " + uri, e);
							} finally {
								try { if (c != null) c.close(); } catch (Exception e) { e.printStackTrace(); }
							}
						} else {
							// On older versions the stored value is a plain file path. It is shown
							// as the summary and loaded only if the file exists.
							File f = new File(path);
							csvFileName.setSummary(path); // file path like "/storage/emulated/0/Download/australia_melbourne.csv"
							if (f.exists()) {
								try {
									FileInputStream is = new FileInputStream(f);
									csvArr = CSV.loadFileIntoCSV(is, options);
								} catch (Exception e) {
									Log.e(TAG, "Unable to open csv file: " + path, e);
								}
							}
						}
						if (csvArr != null && csvArr.length == 3) { // Name/Latitude/Longitude
							selectedLoc.setText(csvArr[0]);
							latitude.setText(csvArr[1]);
							longitude.setText(csvArr[2]);
							// The loaded note is appended only when the file gave a non-empty
							// location name.
							if (!csvArr[0].isEmpty())
								csvFileName.setSummary(csvFileName.getSummary() + "\n" + app.get("fileWasLoadedStr"));
						}
					}
				}

				// As in coordinate mode, the adjustments are cleared. The CSV data then takes over
				// the time zone, method and juristic settings.
				for (int i=0; i<6; i++)
					tune[i].setValue(0);
				prepareSettingsBasedOnUsingCSV(false);
			}
		} else { // city/country mode
			// City/country mode shows every location field. The coordinate and district fields
			// stay read-only because readCityDetails fills them.
			locationScr.addPreference(locationMode);
			locationScr.addPreference(country);
			locationScr.addPreference(city);
			locationScr.addPreference(selectedLoc);
			locationScr.addPreference(latitude);
			locationScr.addPreference(longitude);
			locationScr.addPreference(elevation);
			locationScr.addPreference(districtLatitude);
			locationScr.addPreference(districtLongitude);
			locationScr.addPreference(cityCalculationMethod);
			country.setSummary(country.getValue());
			city.setSummary(city.getValue());
			latitude.setEnabled(false);
			longitude.setEnabled(false);
			elevation.setEnabled(false);
			districtLatitude.setEnabled(false);
			districtLongitude.setEnabled(false);
			timeZone.setEnabled(true);
			daylightSaving.setEnabled(true);
			// Whether the calculation settings are editable depends on whether a district CSV is
			// chosen.
			prepareSettingsBasedOnUsingCSV(cityCalculationMethod.getValue().equals("NoCCSV"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful result for the document picker's request code 1000 is handled.
		// Cancellations and other codes are ignored.
		if (requestCode == 1000 && resultCode == RESULT_OK) {

			// The document selected by the user won't be returned in the intent.
			// Instead, a URI to that document will be contained in the return intent
			// provided to this method as a parameter.

			Uri uri = null;
			if (intent != null) {
				uri = intent.getData();
			} else {
				return;
			}
			if (uri == null) {
				return;
			}
			final int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// Stops unless the picker granted read access, since the file cannot be loaded without
			// it.
			if ((takeFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != Intent.FLAG_GRANT_READ_URI_PERMISSION) {
				return;
			}

			// Storing the URI fires onSharedPreferenceChanged for CSVFileName, which also calls
			// setLocationMode; the explicit call here repeats the load. Results come while the
			// screen is paused, with the listener off, so it is registered first.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			csvFileName.setValue(uri.toString());

			setLocationMode();
			return;

		}

	}

	/**
	 * Rebuilds the district CSV choices for the given country from the application's district
	 * table. Choice 0 is always NoCCSV.
	 */
	public void fillCityCalculationMethodDetails(String countryStr) {
		// The district table is read on first use.
		if (app.countryCCSVDistricts == null)
			app.readCCSVDistrictsFiles();

		// find the country
		int countryIdx = -1;
    	for (int i = 0; i < app.countryCCSVDistricts.length; i++) {
    		if (app.countryCCSVDistricts[i].country.equals(countryStr)) {
    			countryIdx = i;
    			break;
    		}
    	}

		// If the country has no district files, the list holds only NoCCSV, labeled noneStr. That
		// choice is selected and the list is locked.
		if (countryIdx == -1) { // if selected country is not available in electronic CSV file
			String[] valuesArr = new String[1]; // in case no country [and district] has provided a CSV file
			String[] entriesArr = new String[1]; // in case no country [and district] has provided a CSV file
			valuesArr[0] = "NoCCSV";
			entriesArr[0] = app.get("noneStr");
			cityCalculationMethod.setEntries(entriesArr);
			cityCalculationMethod.setEntryValues(valuesArr);
			cityCalculationMethod.setValueIndex(0);

			cityCalculationMethod.setEnabled(false);
		} else {
			// Districts follow the NoCCSV choice. For a country "X" with districts "North" and
			// "South", the values are NoCCSV, North and South, and the entries are noStr,
			// "North-X.CSV" and "South-X.CSV". The current value is not changed here.
			String[] entries = new String[1 + app.countryCCSVDistricts[countryIdx].districtsWithCCSV.length];
			String[] values = new String[1 + app.countryCCSVDistricts[countryIdx].districtsWithCCSV.length];
			values[0] = "NoCCSV";
			entries[0] = app.get("noStr");
			for (int i = 0; i < app.countryCCSVDistricts[countryIdx].districtsWithCCSV.length; i++) {
				values[i+1] = app.countryCCSVDistricts[countryIdx].districtsWithCCSV[i];
				entries[i+1] = values[i+1] + "-" + countryStr + ".CSV";
			}
			cityCalculationMethod.setEntries(entries);
			cityCalculationMethod.setEntryValues(values);
			cityCalculationMethod.setEnabled(true);
		}
	}

	/**
	 * When CSV data is in use, the time zone, the Fajr/Isha method screen and the juristic choice
	 * are locked and the settings title gains " [CSV]". Otherwise they are unlocked and the method
	 * details are refreshed.
	 */
	private void prepareSettingsBasedOnUsingCSV(boolean withoutCSV) {
		if (!withoutCSV) {
			settingsCat.setTitle(app.get("settingsStr") + " [CSV]");
			timeZone.setEnabled(false);
			fajrAndIshaMethodScr.setEnabled(false);
			juristic.setEnabled(false);
		} else {
			settingsCat.setTitle(app.get("settingsStr"));
			timeZone.setEnabled(true);
			fajrAndIshaMethodScr.setEnabled(true);
			fillFajrAndIshaMethodDetails();
			juristic.setEnabled(true);
		}
	}

	/**
	 * Sets the Fajr and Isha fields' enabled state, units, preset values and the method screen
	 * summary from the stored method code.
	 */
	public void fillFajrAndIshaMethodDetails() {
		String fajrAndIshaMthd = fajrAndIshaMethod.getValue();
		String angleOrSpanSuffix, angleOrSpanSuffixI;
		// In the custom codes, the first letter gives the Fajr unit and the second the Isha unit:
		// A means degrees and M means minutes. So "AM" is Fajr in degrees and Isha in minutes. The
		// high-latitude method is locked for "MM" and "VV".
		if (fajrAndIshaMthd.equals("AA")) {
			fajrAngleOrMin.setEnabled(true);
			ishaAngleOrMin.setEnabled(true);
			highLatitudeMethod.setEnabled(true);
			angleOrSpanSuffix = app.get("degreesStr");
			angleOrSpanSuffixI = app.get("degreesStr");
		} else if (fajrAndIshaMthd.equals("AM")) {
			fajrAngleOrMin.setEnabled(true);
			ishaAngleOrMin.setEnabled(true);
			highLatitudeMethod.setEnabled(true);
			angleOrSpanSuffix = app.get("degreesStr");
			angleOrSpanSuffixI = app.get("minutesStr");
		} else if (fajrAndIshaMthd.equals("MA")) {
			fajrAngleOrMin.setEnabled(true);
			ishaAngleOrMin.setEnabled(true);
			highLatitudeMethod.setEnabled(true);
			angleOrSpanSuffix = app.get("minutesStr");
			angleOrSpanSuffixI = app.get("degreesStr");
		} else if (fajrAndIshaMthd.equals("MM")) {
			fajrAngleOrMin.setEnabled(true);
			ishaAngleOrMin.setEnabled(true);
			highLatitudeMethod.setEnabled(false);
			angleOrSpanSuffix = app.get("minutesStr");
			angleOrSpanSuffixI = app.get("minutesStr");
		} else if (fajrAndIshaMthd.equals("VV")) {
			fajrAngleOrMin.setEnabled(false);
			ishaAngleOrMin.setEnabled(false);
			highLatitudeMethod.setEnabled(false);
			angleOrSpanSuffix = app.get("minutesStr");
			angleOrSpanSuffixI = app.get("minutesStr");
		} else {
			fajrAngleOrMin.setEnabled(false);
			ishaAngleOrMin.setEnabled(false);
			highLatitudeMethod.setEnabled(true);
			angleOrSpanSuffix = app.get("degreesStr");
			angleOrSpanSuffixI = app.get("degreesStr");
			if (fajrAndIshaMthd.equals("Egypt")) {
				fajrAngleOrMin.setText("19.5");
				ishaAngleOrMin.setText("17.5");
			} else if (fajrAndIshaMthd.equals("ISNA")) {
				fajrAngleOrMin.setText("15");
				ishaAngleOrMin.setText("15");
			} else if (fajrAndIshaMthd.equals("MWL")) {
				fajrAngleOrMin.setText("18");
				ishaAngleOrMin.setText("17");
			} else if (fajrAndIshaMthd.equals("Makkah")) { // Makkah Fajr(18.5) Isha (90 mins after Maghrib)
				fajrAngleOrMin.setText("18.5");
				angleOrSpanSuffixI = app.get("minutesStr");
				ishaAngleOrMin.setText("90");
			} else if (fajrAndIshaMthd.equals("Karachi")) {
				fajrAngleOrMin.setText("18");
				ishaAngleOrMin.setText("18");
			} else if (fajrAndIshaMthd.equals("UOIF")) {
				fajrAngleOrMin.setText("12");
				ishaAngleOrMin.setText("12");
			} else {
				fajrAngleOrMin.setText("");
				ishaAngleOrMin.setText("");
			}
		}
		fajrAngleOrMin.setTitle(app.periodNames[0] + " - " + angleOrSpanSuffix);
		ishaAngleOrMin.setTitle(app.periodNames[6] + " - " + angleOrSpanSuffixI);
		// Custom angle codes show both values with units and the high-latitude method. "MM" and
		// "VV" show only the method name. Named methods show the method name and the high-latitude
		// method.
		if (fajrAndIshaMthd.equals("AA") || fajrAndIshaMthd.equals("AM") || fajrAndIshaMthd.equals("MA"))
			fajrAndIshaMethodScr.setSummary("[" + fajrAngleOrMin.getText() + " " + angleOrSpanSuffix
													+ "; " + ishaAngleOrMin.getText() + " " + angleOrSpanSuffixI
													+ "]" + "\n" + highLatitudeMethod.getEntry());
		else if (fajrAndIshaMthd.equals("MM") || fajrAndIshaMthd.equals("VV"))
			fajrAndIshaMethodScr.setSummary(fajrAndIshaMethod.getEntry());
		else
			fajrAndIshaMethodScr.setSummary(fajrAndIshaMethod.getEntry() + "\n" + highLatitudeMethod.getEntry());
	}

	public void searchCities(boolean setDefault) {  // select the index of a city from cityList according to chosen country
		int countryIdx = country.findIndexOfValue(country.getValue()); // should be >= 0 because country is loaded from the same map that was used to load city
		// Leaves the city list as it is when the stored country is not in the list.
		if (countryIdx == -1) return;

		// countryList gives an inclusive range within cityList. With from 10 and to 14, count is
		// 5, and cities 10 through 14 fill the list in order. City names serve as both labels and
		// stored values.
		int idxS = app.countryList[countryIdx].from;
		int count = app.countryList[countryIdx].to - idxS + 1;
		String[] entriesArr = new String[count];
		for (int i = idxS; i < idxS + count; i++) {
			entriesArr[i - idxS] = app.cityList[i].city;
		}
		city.setEntries(entriesArr);
		city.setEntryValues(entriesArr);
		// Used on a country change, so the stored city always belongs to the new country's range.
		if (setDefault) city.setValue(entriesArr[0]);
	}

	/**
	 * Copies the stored city's data into the location, time zone, calculation and adjustment
	 * preferences. Each setter persists its value, and while the listener is registered that fires
	 * further change events.
	 */
	public void readCityDetails() {
		String countryStr = country.getValue();
		int countryIdx = country.findIndexOfValue(countryStr); // should be >= 0 because country is loaded from the same map that was used to load city
		String cityStr = city.getValue();
		int cityIdx = city.findIndexOfValue(cityStr);
		// Does nothing when the country or the city is not in its list.
		if (countryIdx == -1 || cityIdx == -1) return;
		int cityStartIdxForCountry = app.countryList[countryIdx].from;

		// Turns the city's position in the country's list into an index into the full city table:
		// position 2 with from 10 gives cityList[12].
		cityIdx += cityStartIdxForCountry;

		selectedLoc.setText(MyApplication.abbreviatedCityCountryString(cityStr, countryStr));
		String lat = Double.toString(app.cityList[cityIdx].latitude);
		String lon = Double.toString(app.cityList[cityIdx].longitude);
		latitude.setText(lat);
		longitude.setText(lon);
		elevation.setText(""+app.cityList[cityIdx].elevation); // elevation might be 0
		// parseCityOptions supplies the per-city time zone, DST flag, district coordinates, CSV
		// choice, method values and adjustments used below.
		CityExtraDetails details = app.parseCityOptions(countryIdx, cityIdx);
		timeZone.setValue(""+details.timeZone);
		daylightSaving.setChecked(details.DSTEnabled);
		// Without their own district coordinates, the district fields repeat the city's
		// coordinates.
		if (details.useDistrictCoordinate) {
			districtLatitude.setText(details.districtLatitude);
			districtLongitude.setText(details.districtLongitude);
		} else {
			districtLatitude.setText(lat);
			districtLongitude.setText(lon);
		}
		if (details.useCCSV) {
			// The district CSV value must be one of the entries already built by
			// fillCityCalculationMethodDetails for this country. Its prayer data is loaded right
			// away.
			cityCalculationMethod.setValue(details.districtCCSVName);

			// check all main CSV files, looking for needed entry
			CSV.loadPrayersDataIntoCSV(countryStr, details.districtCCSVName, app);
		} else cityCalculationMethod.setValue("NoCCSV");
		fajrAndIshaMethod.setValue(details.fajrAndIshaMethod);
		// For "VV", the city's Fajr and Isha values are saved into the CSV data before the visible
		// fields are set to "0".
		if (details.fajrAndIshaMethod.equals("VV")) { // needed to setup manually entered Fajr&&Isha, just for later tracking
			CSV.saveFajrAndIshaObservationIntoCSV(details.fajr, details.isha, options);
		}
		if (details.fajrAndIshaMethod.equals("VV")) {
			fajrAngleOrMin.setText("0");
			ishaAngleOrMin.setText("0");
		} else {
			fajrAngleOrMin.setText(details.fajr);
			ishaAngleOrMin.setText(details.isha);
		}
		highLatitudeMethod.setValue(details.highLatitude);
		juristic.setValue(details.juristic);
		// details.adjust is indexed like tune, so slot t lands on key "Tune" + times[t].
		for (int t=0; t<6; t++) {
			tune[t].setValue(details.adjust[t]);
		}
	}

	/**
	 * Handles the answer to the notification permission request. The denial count is updated from
	 * the first result, and the box is checked and the service started when access was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == MyApplication.NotificationsRequestCode) {
			if (grantResults.length > 0) {
				app.updateNotificationsDeniedCount(grantResults[0] == PackageManager.PERMISSION_DENIED);
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (notifyEverything != null) {
						notifyEverything.setChecked(true);
						app.toggleMaintenanceService(true);
					}
				}
			}
			// The pending flag is cleared even when the result array is empty.
			mRequestingNotificationPermission = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
// Handle item selection
		switch (item.getItemId()) {
			// Both menu actions finish this screen and return an action code in an extra for the
			// calling activity to act on: 10 for detecting the location and 11 for restoring
			// defaults.
			case 1: // detect location
				Intent data = new Intent(this, MyActivity.class);
				data.putExtra("com.seldatec.preferences_action", 10);
				setResult(RESULT_OK, data);
				finish();
				return true;
			case 2: // restore defaults
				Intent data2 = new Intent(this, MyActivity.class);
				data2.putExtra("com.seldatec.preferences_action", 11);
				setResult(RESULT_OK, data2);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
