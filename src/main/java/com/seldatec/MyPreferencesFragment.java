/*
 * Builds a localized settings screen from a preference XML resource, fills in every list's
 * choices, keeps the summaries in step with the stored values, and turns the saved prayer settings
 * into alarm records when the screen is left. onCreate looks up each preference by key and sets
 * its titles from the application's string table. It then calls setLocationMethod and
 * initPrefsSummary so the screen reflects the stored values. While the fragment is resumed,
 * onSharedPreferenceChanged sends each changed key to updatePrefsSummary, which also rebuilds the
 * summaries of parent screens; a country or city change copies that city's data into the location
 * and calculation fields. onPause rewrites the alarms for five prayers from Options, loadCSVFile
 * stores a location file's times as per-month strings, and a background task fetches a version
 * number to show.
 */
package com.seldatec;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.BaseAdapter;

import com.seldatec.alarm.Alarm;
import com.seldatec.alarm.AlarmKlaxon;
import com.seldatec.alarm.AlarmStateManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Application object that supplies localized strings through get(), prayer names and the
	 * country and city tables. It is set only in onCreate, and almost every method here reads it.
	 */
	MyApplication		app;

	EditTextPreference selectedLoc, fajrAngleOrMin, ishaAngleOrMin, latitude, longitude, elevation;
	Preference			checkVer;
	ListPreference		country, city, juristic, calcMethod, highLatitudeMethod, language, hijriAdjustment, notifications;
	ListPreference		timeZone, silenceAfter, fontSize, tasbeehTime, menuStatement, volumeButtonBehavior, locationMethod;
	FileSelectPreference csvFileName;
	CheckBoxPreference	daylightSaving, use24Hrs, showLocation, showFullScreen;
	MinutesOrTimePreference	alarmVolume, snoozeLength;
	PreferenceScreen	rootScr, locationScr, calcMethodScr, duaaScr, iqamaScr, tuneScr, azanScr, alarmScr, muteScr, audioScr;
	PreferenceCategory	mainMenuCat, settingsCat, adjustCat, azanCat, audioCat, layoutCat;

	MultiSelectPreference silentModeAllows;
	/**
	 * Per-prayer arrays use indices 0 to 5, with index 1 for sunrise. tunePrayer is filled for all
	 * six indices.
	 */
	MinutesOrTimePreference[] tunePrayer = new MinutesOrTimePreference[6];

	/**
	 * onCreate fills indices 0, 2, 3, 4 and 5 only, so duaaTime[1] stays null. Every loop over
	 * these arrays skips index 1 for that reason.
	 */
	MinutesOrTimePreference[] duaaTime = new MinutesOrTimePreference[6];

	ListPreference[]	azanEnabled = new ListPreference[6];
	MinutesOrTimePreference[] iqamaTime = new MinutesOrTimePreference[6];

	/**
	 * As with duaaTime, onCreate never assigns index 1 of the mute arrays because sunrise is
	 * skipped.
	 */
	PreferenceCategory[] mutePrayer = new PreferenceCategory[6];
	ListPreference[]	 muteMode   = new ListPreference[6];
	MinutesOrTimePreference[] muteBegin  = new MinutesOrTimePreference[6];
	MinutesOrTimePreference[] mutePeriod = new MinutesOrTimePreference[6];

	/**
	 * There are five sound slots, matched to the trailing digit of the keys SoundFileCat0..4,
	 * SoundFile0..4, SoundFileCustom0..4 and PlaySoundFile0..4.
	 */
	PreferenceCategory[] soundFileCat = new PreferenceCategory[5];
	ListPreference[]	soundFile = new ListPreference[5];
	FileSelectPreference[] soundFileCustom = new FileSelectPreference[5];
	Preference[]		playSoundFile  = new Preference[5];

	/**
	 * The app's default shared preferences. loadCSVFile writes the CSVMonth0..CSVMonth11 strings
	 * into them.
	 */
	SharedPreferences mAppPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The XML must define every key looked up below. findPreference returns null for a missing
		// key, and the setTitle call that follows would then throw.
		addPreferencesFromResource(R.xml.preference_summary);

		Activity activity = getActivity();

		// All setup below needs the hosting activity. Without one, no field of this fragment is
		// assigned.
		if (activity != null) {

			app = (MyApplication) activity.getApplication();
			activity.setTitle(app.get("settingsStr"));

			mAppPrefs = PreferenceManager.getDefaultSharedPreferences(app);
			
			String str;
			String[] entries_str, values_str;
			int i;
			
			rootScr = (PreferenceScreen) findPreference("RootScr");
			
			mainMenuCat = (PreferenceCategory) findPreference("MainMenuCat");
			mainMenuCat.setTitle(app.menuShortStr);

			language = (ListPreference) findPreference("Language");
			str = app.get("languageStr");
			language.setTitle(str);
			language.setDialogTitle(str);
			// These value codes are what gets stored. Label i comes from languageOptions + i, so
			// the values must stay in the same order as those localized strings.
			values_str = new String[] { "ar", "en", "de", "fr", "bs", "tr", "ta", "ru" };
			entries_str = new String[values_str.length];
			for (i = 0; i < values_str.length; i++)
				entries_str[i] = app.get("languageOptions" + Integer.toString(i));
			language.setEntries(entries_str);
			language.setEntryValues(values_str);

			locationScr = (PreferenceScreen) findPreference("LocationScr");
			str = app.get("locationStr");
			locationScr.setTitle(str);

			locationMethod = (ListPreference) findPreference("LocationMethod");
			str = app.get("howToSetLocationStr");
			locationMethod.setTitle(str);
			locationMethod.setDialogTitle(str);
			// setLocationMethod branches on these three stored values; label i comes from
			// locationOptions + i.
			values_str = new String[] { "loc_country", "loc_custom", "loc_file" };
			entries_str = new String[values_str.length];
			for (i = 0; i < values_str.length; i++)
				entries_str[i] = app.get("locationOptions" + Integer.toString(i));
			locationMethod.setEntries(entries_str);
			locationMethod.setEntryValues(values_str);

			country = (ListPreference) findPreference("Country");
			str = app.get("countryStr");
			country.setTitle(str);
			country.setDialogTitle(str);
			// Country names serve as both labels and values, so the stored Country is the display
			// name. searchCities and readCityDetails turn it back into an index into
			// app.countryList with findIndexOfValue.
			country.setEntries(app.countryNames);
			country.setEntryValues(app.countryNames);

			city = (ListPreference) findPreference("City");
			str = app.get("cityStr");
			city.setTitle(str);
			city.setDialogTitle(str);
			// Fills the city list for the stored country; passing false keeps the stored City
			// value unchanged.
			searchCities(false);

			selectedLoc = (EditTextPreference) findPreference("SelectedLoc");
			str = app.get("locationStr");
			selectedLoc.setTitle(str);
			selectedLoc.setDialogTitle(str);

			csvFileName = (FileSelectPreference) findPreference("CSVFileName");
			csvFileName.setTitle(app.get("filenameStr"));
			csvFileName.setDialogType("FileOpen");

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

			timeZone = (ListPreference) findPreference("TimeZone");
			str = app.get("timeZoneStr");
			timeZone.setTitle(str);
			timeZone.setDialogTitle(str);

			// There are 34 stored values. The label at each index is timeZoneOptions + index, so
			// adding or reordering a value needs a matching localized string. readCityDetails
			// stores city time zones into this list as text.
			values_str = new String[] { "-720", "-660", "-600", "-540", "-480", "-420", "-360", "-300", "-270", "-240",
					"-210", "-180", "-120", "-60", "0", "60", "120", "180", "210", "240", "270", "300", "330", "345",
					"360", "390", "420", "480", "540", "570", "600", "660", "720", "780" };
			entries_str = new String[values_str.length];
			for (i = 0; i < values_str.length; i++)
				entries_str[i] = app.get("timeZoneOptions" + Integer.toString(i));
			timeZone.setEntries(entries_str);
			timeZone.setEntryValues(values_str);

			daylightSaving = (CheckBoxPreference) findPreference("DaylightSaving");
			str = app.get("daylightSavingStr");
			daylightSaving.setTitle(str);

			settingsCat = (PreferenceCategory) findPreference("SettingsCat");
			settingsCat.setTitle(app.get("settingsStr"));
			
			juristic = (ListPreference) findPreference("Juristic");
			str = app.get("juristicStr");
			juristic.setTitle(str);
			juristic.setDialogTitle(str);
			// The label at index i is juristicOptions + i. The stored value is one of these three
			// strings, and readCityDetails sets it from parsed city options.
			values_str = new String[] { "Standard", "Hanafi", "1.05" };
			entries_str = new String[values_str.length];
			for (i = 0; i < values_str.length; i++)
				entries_str[i] = app.get("juristicOptions"+Integer.toString(i));
			juristic.setEntries(entries_str);
			juristic.setEntryValues(values_str);

			calcMethodScr = (PreferenceScreen) findPreference("CalcMethodScr");
			str = app.get("calcmethodStr");
			calcMethodScr.setTitle(str);
				
			calcMethod = (ListPreference) findPreference("CalcMethod");
			calcMethod.setTitle(str);
			calcMethod.setDialogTitle(str);
			// fillCalcMethodDetails branches on these codes: AA, AM, MA and MM make the fajr and
			// isha fields editable, and the other six load fixed values. Label i is
			// calcmethodOptions + i.
			values_str = new String[] { "Egypt", "ISNA", "MWL", "Makkah", "Karachi", "UOIF", "AA", "AM", "MA", "MM" };
			entries_str = new String[values_str.length];
			for (i = 0; i < values_str.length; i++)
				entries_str[i] = app.get("calcmethodOptions" + Integer.toString(i));
			calcMethod.setEntries(entries_str);
			calcMethod.setEntryValues(values_str);
						
			fajrAngleOrMin = (EditTextPreference) findPreference("FajrAngleOrMin");
			// This title is provisional; fillCalcMethodDetails later replaces it with the prayer
			// name plus its units.
			str = app.prayerNames[0];
			fajrAngleOrMin.setTitle(str);
			fajrAngleOrMin.setDialogTitle(str);

			ishaAngleOrMin = (EditTextPreference) findPreference("IshaAngleOrMin");
			str = app.prayerNames[5];
			ishaAngleOrMin.setTitle(str);
			ishaAngleOrMin.setDialogTitle(str);

			highLatitudeMethod = (ListPreference) findPreference("HighLatitudeMethod");
			str = app.get("highlatitudemethodStr");
			highLatitudeMethod.setTitle(str);
			highLatitudeMethod.setDialogTitle(str);
			values_str = new String[] { "None", "NightMiddle", "OneSeventh", "AngleBased", "ModifiedAngle" };
			entries_str = new String[values_str.length];
			for (i = 0; i < values_str.length; i++)
				entries_str[i] = app.get("highlatitudemethodOptions" + Integer.toString(i));
			highLatitudeMethod.setEntries(entries_str);
			highLatitudeMethod.setEntryValues(values_str);

			adjustCat = (PreferenceCategory) findPreference("AdjustCat");
			str = app.get("adjustTabStr");
			adjustCat.setTitle(str);
			
			hijriAdjustment = (ListPreference) findPreference("HijriAdjustment");
			str = app.get("hijriAdjustmentStr");
			hijriAdjustment.setTitle(str);
			hijriAdjustment.setDialogTitle(str);
			// Nine stored offsets, from -4 to 4, each with the label hijriAdjustmentOptions +
			// index.
			values_str = new String[] { "-4", "-3", "-2", "-1", "0", "1", "2", "3", "4" };
			entries_str = new String[values_str.length];
			for (i = 0; i < values_str.length; i++)
				entries_str[i] = app.get("hijriAdjustmentOptions" + Integer.toString(i));
			hijriAdjustment.setEntries(entries_str);
			hijriAdjustment.setEntryValues(values_str);

			String tuneStr = app.get("tuneTimesStr");
			tuneScr = (PreferenceScreen) findPreference("TuneScr");
			tuneScr.setTitle(tuneStr);
			// Unlike the duaa, azan, iqama and mute settings, tuning covers all six entries,
			// sunrise included.
			for (i = 0; i < 6; i++) {
				str = app.extendedPrayerNames[i];
				
				// Keys are a prefix plus a one-digit index. updatePrefsSummary drops the last
				// character to get the prefix back and parses that character as the index, so
				// indices must stay single digits.
				tunePrayer[i] = (MinutesOrTimePreference) findPreference("TunePrayer"+Integer.toString(i));
				tunePrayer[i].setTitle(str);
				tunePrayer[i].setDialogTitle(str);
				tunePrayer[i].setTopMessage(tuneStr);
				tunePrayer[i].setSuffix(app.minStr);
			}

			// Duaa, azan and iqama
			String razStr = app.get("duaaStr")+", "+app.azanStr+", "+app.iqamaStr;
			azanCat = (PreferenceCategory) findPreference("AzanCat");
			azanCat.setTitle(razStr);

			String dStr = app.get("duaaStr") + " - " + app.get("beforeAzanStr");
			duaaScr = (PreferenceScreen) findPreference("DuaaScr");
			duaaScr.setTitle(dStr);

			azanScr = (PreferenceScreen) findPreference("AzanScr");
			azanScr.setTitle(app.azanStr);

			String iStr = app.iqamaStr + " - " + app.get("afterAzanStr");
			iqamaScr = (PreferenceScreen) findPreference("IqamaScr");
			iqamaScr.setTitle(iStr);

			for (i = 0; i < 6; i++) {
				// sunrise has no duaa, azan or iqama
				if (i != 1) {
					str = app.extendedPrayerNames[i];

					// Duaa before azan
					duaaTime[i] = (MinutesOrTimePreference) findPreference("DuaaTime" + Integer.toString(i));
					duaaTime[i].setTitle(str);
					duaaTime[i].setDialogTitle(str);
					duaaTime[i].setEnableMessage(dStr);
					// Every duaa and iqama setting gets the same 5 to 55 limit. onPause reads the
					// stored minutes back through Options.DuaaTime and IqamaTime, where 0 means
					// the reminder is off.
					duaaTime[i].setLimits(5, 55);
					duaaTime[i].setSuffix(app.minStr);

					// Azan just at prayer time
					azanEnabled[i] = (ListPreference) findPreference("AzanEnabled" + Integer.toString(i));
					azanEnabled[i].setTitle(str);
					azanEnabled[i].setDialogTitle(str);
					// onPause and the azan summary both compare against the value "Azan". Any
					// other value, such as "Never", removes the azan alarm for that prayer.
					values_str = new String[] { "Never", "Azan" };
					entries_str = new String[] { app.neverStr, app.azanStr };
					azanEnabled[i].setEntries(entries_str);
					azanEnabled[i].setEntryValues(values_str);

					// iqama after azan
					iqamaTime[i] = (MinutesOrTimePreference) findPreference("IqamaTime" + Integer.toString(i));
					iqamaTime[i].setTitle(str);
					iqamaTime[i].setDialogTitle(str);
					iqamaTime[i].setEnableMessage(iStr);
					iqamaTime[i].setLimits(5, 55);
					iqamaTime[i].setSuffix(app.minStr);
					iqamaTime[i].setExactTimeMessage(app.specifyStr);
				}
			}

			str = app.get("alarmStr");
			alarmScr = (PreferenceScreen) findPreference("AlarmScr");
			alarmScr.setTitle(str);

			alarmVolume = (MinutesOrTimePreference) findPreference("AlarmVolume");
			str = app.get("alarmVolumeStr");
			alarmVolume.setTitle(str);
			alarmVolume.setDialogTitle(str);
			// Stored as a whole percentage from 0 to 100. The alarm summary appends "%" to it.
			alarmVolume.setLimits(0, 100);
			alarmVolume.setSuffix("%");

			str = app.get("silenceAfterStr");
			silenceAfter = (ListPreference) findPreference("SilenceAfter");
			silenceAfter.setTitle(str);
			silenceAfter.setDialogTitle(str);
			// Value "0" gets the label "never" and the other values read "N min".
			// updatePrefsSummary tests for "0" to choose the never wording in the alarm summary.
			values_str = new String[] { "0", "1", "5", "10", "15", "20", "25", "30" };
			entries_str = new String[values_str.length];
			entries_str[0] = app.neverStr;
			for (i = 1; i < values_str.length; i++)
				entries_str[i] = values_str[i] + " " + app.minStr;
			silenceAfter.setEntries(entries_str);
			silenceAfter.setEntryValues(values_str);

			str = app.get("snoozeLengthStr");
			snoozeLength = (MinutesOrTimePreference) findPreference("SnoozeLength");
			snoozeLength.setTitle(str);
			snoozeLength.setDialogTitle(str);
			snoozeLength.setLimits(1, 30);
			snoozeLength.setSuffix(app.minStr);

			str = app.get("volumeButtonBehaviorStr");
			volumeButtonBehavior = (ListPreference) findPreference("VolumeButtonBehavior");
			volumeButtonBehavior.setTitle(str);
			volumeButtonBehavior.setDialogTitle(str);
			// Labels come from the snooze, dismiss and off strings in the same order as the three
			// stored values.
			values_str = new String[] { "Snooze", "Dismiss", "Off" };
			entries_str = new String[] { app.get("snoozeStr"), app.get("dismissStr"), app.get("offStr") };
			volumeButtonBehavior.setEntries(entries_str);
			volumeButtonBehavior.setEntryValues(values_str);

			// Mute
			audioCat = (PreferenceCategory) findPreference("AudioCat");
			audioCat.setTitle(app.get("audioStr"));

			String muStr = app.get("muteDeviceStr");
			String modeStr = app.get("modeStr");
			String bStr = app.get("afterAzanStr");
			String pStr = app.get("mutePeriodStr");

			muteScr = (PreferenceScreen) findPreference("MuteScr");
			muteScr.setTitle(muStr);

			for (i = 0; i < 6; i++) {
				// sunrise has no mute settings
				if (i != 1) {
					mutePrayer[i] = (PreferenceCategory) findPreference("MutePrayer" + Integer.toString(i));
					mutePrayer[i].setTitle(app.extendedPrayerNames[i]);

					muteMode[i] = (ListPreference) findPreference("MuteMode" + Integer.toString(i));
					muteMode[i].setTitle(modeStr);
					muteMode[i].setDialogTitle(modeStr);
					// "Never" disables the begin and period pickers in updatePrefsSummary and
					// deletes both mute alarms in onPause. Labels 1 and 2 come from muteOptions0
					// and muteOptions1 because of the j - 1 offset.
					values_str = new String[] { "Never", "Silent", "Vibrate" };
					entries_str = new String[values_str.length];
					entries_str[0] = app.neverStr;
					for (int j = 1; j < values_str.length; j++)
						entries_str[j] = app.get("muteOptions" + Integer.toString(j - 1));
					muteMode[i].setEntries(entries_str);
					muteMode[i].setEntryValues(values_str);

					muteBegin[i] = (MinutesOrTimePreference) findPreference("MuteBegin" + Integer.toString(i));
					muteBegin[i].setTitle(bStr);
					muteBegin[i].setDialogTitle(muStr);
					// Mute start is limited to 3..56 minutes and mute length to 5..45. onPause
					// adds the two values together to schedule the restore alarm.
					muteBegin[i].setLimits(3, 56);
					muteBegin[i].setTopMessage(bStr);
					muteBegin[i].setSuffix(app.minStr);

					mutePeriod[i] = (MinutesOrTimePreference) findPreference("MutePeriod" + Integer.toString(i));
					mutePeriod[i].setTitle(pStr);
					mutePeriod[i].setDialogTitle(muStr);
					mutePeriod[i].setLimits(5, 45);
					mutePeriod[i].setTopMessage(pStr);
					mutePeriod[i].setSuffix(app.minStr);
				}
			}

			silentModeAllows = (MultiSelectPreference) findPreference("SilentModeAllows");
			str = app.get("silentModeAllowsStr");
			silentModeAllows.setTitle(str);
			silentModeAllows.setDialogTitle(str);
			// These stored codes are the four kinds of sound that may still play in silent mode.
			// The labels reuse the alarm, duaa, azan and iqama strings.
			values_str = new String[] { "alarm", "duaa", "azan", "iqama" };
			entries_str = new String[] { app.get("alarmStr"), app.get("duaaStr"), app.azanStr, app.iqamaStr };
			silentModeAllows.setEntries(entries_str);
			silentModeAllows.setEntryValues(values_str);

			// Select Audio Files
			String selectAudioStr = app.get("selectAudioStr");
			audioScr = (PreferenceScreen) findPreference("AudioScr");
			audioScr.setTitle(selectAudioStr);
			audioScr.setSummary(app.get("selectAFileStr") + " ...");

			for (i = 0; i < 5; i++) {
				soundFileCat[i] = (PreferenceCategory) findPreference("SoundFileCat" + i);
				str = app.get("soundFileOptions" + i);
				soundFileCat[i].setTitle(str);

				soundFile[i] = (ListPreference) findPreference("SoundFile" + i);
				soundFile[i].setTitle(app.get("filenameStr"));
				soundFile[i].setDialogTitle(str);
				// Ten built-in file names plus "Other:". Choosing "Other:" enables the custom file
				// picker in updatePrefsSummary and makes the play button use the chosen custom
				// path.
				values_str = new String[] { "makkah.mp3", "madina.mp3", "alqods.mp3", "mshari.mp3", "fajr.mp3", "duaa.mp3",
						"iqama.mp3", "takbeer.mp3", "alarm1.mp3", "alarm2.mp3", "Other:" };
				entries_str = new String[values_str.length];
				// The loop stops one short so the last label becomes specifyStr instead of a
				// localized audioOptions entry.
				for (int j = 0; j < values_str.length-1; j++)
					entries_str[j] = app.get("audioOptions" + j);
				entries_str[values_str.length-1] = app.specifyStr;
				soundFile[i].setEntries(entries_str);
				soundFile[i].setEntryValues(values_str);

				str = app.get("browseStr");
				soundFileCustom[i] = (FileSelectPreference) findPreference("SoundFileCustom" + i);
				soundFileCustom[i].setTitle(str);
				soundFileCustom[i].setDialogType("FileOpen");

				str = "Play";
				// Each play item is paired with its slot only through the digit at the end of its
				// key. The listener reads that digit instead of using the loop variable.
				playSoundFile[i] = findPreference("PlaySoundFile" + i);
				playSoundFile[i].setTitle(str);
				playSoundFile[i].setSummary(">>>>");
				playSoundFile[i].setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
					public boolean onPreferenceClick(Preference pref) {
						// Any sound already playing is stopped first. That is why the second tap
						// on the item works as a stop button and only has to reset its labels.
						AlarmKlaxon.stopAudio(app);
						String key = pref.getKey();
						int i = Integer.parseInt(key.substring(key.length()-1, key.length()));
						ListPreference soundFilePref   = (ListPreference) findPreference("SoundFile"+i);
						
                    	// The summary text is the only play or stop state: ">>>>" means idle and
                    	// "<<>>" means playing. These literals appear in four places and must
                    	// change together.
                    	boolean noAudioYet = ">>>>".equals(pref.getSummary());
						if (noAudioYet) {
							pref.setTitle("Stop");
							pref.setSummary("<<>>");
							
							Options	opt = new Options(app);
							float  volume = opt.AlarmVolume() / 100.0f;
														
							// Builds the source as a prefix plus the stored value. "Other:" sends
							// "custom:::" followed by the custom path; any other choice sends, for
							// example, "my:::makkah.mp3".
							if ("Other:".equals(soundFilePref.getValue())) {
								FileSelectPreference soundFileCustomPref = (FileSelectPreference) findPreference("SoundFileCustom"+i);
								AlarmKlaxon.playAudio(app, "custom:::"+soundFileCustomPref.getValue(), -1, false, false);
							} else {
								AlarmKlaxon.playAudio(app, "my:::"+soundFilePref.getValue(), -1, false, false);
							}
						} else {
							// Playback was already stopped at the top of the listener, so this
							// branch only restores the idle labels.
							pref.setTitle("Play");
							pref.setSummary(">>>>");
						}
						return true;
					}
                });
			}

			layoutCat = (PreferenceCategory) findPreference("LayoutCat");
			layoutCat.setTitle(app.get("layoutStr"));

			str = app.get("notificationsStr");
			notifications = (ListPreference) findPreference("Notifications");
			notifications.setTitle(str);
			notifications.setDialogTitle(str);
			// Stored as "off" or "on". A change to this key makes updatePrefsSummary call
			// AlarmStateManager.updateNextAlarm.
			values_str = new String[] { "off", "on" };
			entries_str = new String[] { app.get("offStr"), app.get("onStr") };
			notifications.setEntries(entries_str);
			notifications.setEntryValues(values_str);

			str = app.get("fontSizeStr");
			fontSize = (ListPreference) findPreference("FontSize");
			fontSize.setTitle(str);
			fontSize.setDialogTitle(str);
			// The label is the stored factor with " x " in front, for example " x 1.1".
			values_str = new String[] { "0.8", "0.9", "1.0", "1.1", "1.2" };
			entries_str = new String[values_str.length];
			for (i = 0; i < values_str.length; i++)
				entries_str[i] = " x " + values_str[i];
			fontSize.setEntries(entries_str);
			fontSize.setEntryValues(values_str);

			use24Hrs = (CheckBoxPreference) findPreference("Use24Hrs");
			str = app.get("Use24HrsStr");
			use24Hrs.setTitle(str);

			showLocation = (CheckBoxPreference) findPreference("ShowLocation");
			str = app.get("ShowLocationStr");
			showLocation.setTitle(str);

			showFullScreen = (CheckBoxPreference) findPreference("ShowFullScreen");
			str = app.get("showFullScreenStr");
			showFullScreen.setTitle(str);

			menuStatement = (ListPreference) findPreference("MenuStatement");
			str = app.get("menuStatementStr");
			menuStatement.setTitle(str);
			menuStatement.setDialogTitle(str);
			values_str = new String[] { "Menu", "Names", "Qibla", "Dashes", "Dots" };
			// The last two choices use literal dashes and dots as labels instead of localized
			// strings.
			entries_str = new String[] { app.menuShortStr, app.get("namesStr"), app.get("qiblaStr"), "---", "....." };
			menuStatement.setEntries(entries_str);
			menuStatement.setEntryValues(values_str);

			str = app.get("tasbeehTimeStr");
			tasbeehTime = (ListPreference) findPreference("TasbeehTime");
			tasbeehTime.setTitle(str);
			tasbeehTime.setDialogTitle(str);
			// Minutes, where "0" gets the never label and the rest read "N min", following the
			// same scheme as silenceAfter.
			values_str = new String[] { "0", "5", "15", "30", "45", "60" };
			entries_str = new String[values_str.length];
			entries_str[0] = app.neverStr;
			for (i = 1; i < values_str.length; i++)
				entries_str[i] =  values_str[i] + " " + app.minStr;
			tasbeehTime.setEntries(entries_str);
			tasbeehTime.setEntryValues(values_str);

			checkVer = findPreference("CheckVer");
			str = app.get("checkVerStr");
			checkVer.setTitle(str);
			checkVer.setSummary("");
			checkVer.setEnabled(true);
			checkVer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
					public boolean onPreferenceClick(Preference pref) {
						// Disables the item before the background request starts, so more taps
						// cannot launch more requests at the same time.
						checkVer.setEnabled(false);
						new startCheckVer().execute();
						return true;
					}
                });

			// With readAgain set to false, the XML defaults are written only if defaults have
			// never been applied. This runs before the summaries below are built from stored
			// values.
			PreferenceManager.setDefaultValues(activity.getBaseContext(), R.xml.preference_summary, false);
			// The location screen is rebuilt before the summary walk. initPrefsSummary visits only
			// attached children, so items that setLocationMethod removed get no summary from that
			// walk.
			setLocationMethod();
			initPrefsSummary(this.getPreferenceManager().getSharedPreferences(), getPreferenceScreen());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The change listener is registered only while the fragment is resumed, and onPause
		// removes it. Changes made while paused do not refresh summaries.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		// Update widget on settings closed.
		Intent intent = new Intent(Widget.PER_DAY_UPDATE);
		// Sends Widget.PER_DAY_UPDATE each time the settings screen is left, whether or not
		// anything changed.
		app.sendBroadcast(intent);

		int id, minutes;
		String mode;
		Options options = new Options(app);

		// For every prayer except sunrise, five alarm records are kept in step with the settings,
		// keyed by fixed ids: 5000+i for duaa, 6000+i for azan, 7000+i for iqama, 12000+i for mute
		// and 13000+i for restore. For example, Asr (i = 3) uses 5003, 6003, 7003, 12003 and
		// 13003. Each record is added when missing and active, updated when present and active,
		// and deleted when present and inactive.
		for (int i = 0; i < 6; i++)
			// sunrise has no alarms
			if (i != 1)
			{
				// azan at prayer time
				id = 6000 + i;
				// getAlarm gives null when no record with this id exists, which sends the code to
				// the add branch.
				Alarm alarm = Alarm.getAlarm(app.getContentResolver(), id);
				String azanEnabled = options.AzanEnabled(i);
				if ("Azan".equals(azanEnabled)) {				
					if (alarm == null) {
						alarm = new Alarm();
						alarm.id = id;
						// hour holds 100 plus the prayer index instead of a clock hour, for
						// example 103 for i = 3. minutes holds a signed minute value: 0 for azan,
						// the negated duaa time, the iqama time, the mute start, or mute start
						// plus length.
						alarm.hour = 100 + i;
						alarm.minutes = 0;
						// Sets the seven lowest bits of the day set (0x7F = 127). Only new records
						// get this; the update branches keep the stored days.
						alarm.daysOfWeek.setBitSet(0x7F);
						alarm.enabled = true;
						alarm.vibrate = false;
						
						// The label is four parts joined by ';': the app name, azanTimeStr with
						// its "000" placeholder replaced by the prayer name, and the dismiss and
						// snooze texts.
						alarm.label =  app.appStr + ";" +
									   app.get("azanTimeStr").replace("000",app.prayerNames[i]) + ";" +
									   app.get("dismissStr") + ";" + app.get("snoozeStr");
						// The alert field is "1" for fajr and "0" for the other azans. Duaa uses
						// "2", iqama "3", mute uses the mode name and restore uses "Normal".
						if (i == 0)
							alarm.alert = "1";
						else
							alarm.alert = "0";

						Alarm.asyncAddAlarm(app, alarm, false);

					} else {
						// An existing record keeps its stored alert and days. Only the time
						// fields, the enabled and vibrate flags and the label are rewritten.
						alarm.hour = 100 + i;
						alarm.minutes = 0;
						alarm.enabled = true;
						alarm.vibrate = false;
						
						alarm.label =  app.appStr + ";" +
						               app.get("azanTimeStr").replace("000",app.prayerNames[i])  + ";" +
						               app.get("dismissStr") + ";" + app.get("snoozeStr");

						Alarm.asyncUpdateAlarm(app, alarm, false);
					}
				} else {
					if (alarm != null) Alarm.asyncDeleteAlarm(app, alarm);
				}
					
				// duaa before prayer time
				id = 5000 + i;
				alarm = Alarm.getAlarm(app.getContentResolver(), id);
				// A duaa time of 0 means off. A value of 10 is stored as minutes = -10, the
				// negative sign setting duaa apart from iqama, which stores a positive value.
				int duaaTime = options.DuaaTime(i);
				if (duaaTime != 0) {				
					if (alarm == null) {
						alarm = new Alarm();
						alarm.id = id;
						alarm.hour = 100 + i;
						alarm.minutes = duaaTime * -1;
						alarm.daysOfWeek.setBitSet(0x7F);
						alarm.enabled = true;
						alarm.vibrate = false;
						
						alarm.label =  app.appStr + ";" +
									   app.get("duaaTimeStr").replace("000",app.prayerNames[i]) + ";" +
									   app.get("dismissStr") + ";" + app.get("snoozeStr");
						alarm.alert = "2";

						Alarm.asyncAddAlarm(app, alarm, false);

					} else {
						alarm.hour = 100 + i;
						alarm.minutes = duaaTime * -1;
						alarm.enabled = true;
						alarm.vibrate = false;
						
						alarm.label =  app.appStr + ";" +
						               app.get("duaaTimeStr").replace("000",app.prayerNames[i])  + ";" +
						               app.get("dismissStr") + ";" + app.get("snoozeStr");

						Alarm.asyncUpdateAlarm(app, alarm, false);
					}
				} else {
					if (alarm != null) Alarm.asyncDeleteAlarm(app, alarm);
				}
					
				// iqama reminder after prayer time
				id = 7000 + i;
				alarm = Alarm.getAlarm(app.getContentResolver(), id);
				// The iqama minutes are stored unchanged, for example 15 gives minutes = 15. A
				// value of 0 deletes the record.
				int iqamaTime = options.IqamaTime(i);
				if (iqamaTime != 0) {		
					if (alarm == null) {
						alarm = new Alarm();
						alarm.id = id;
						alarm.hour = 100 + i;
						alarm.minutes = iqamaTime;
						alarm.daysOfWeek.setBitSet(0x7F);
						alarm.enabled = true;
						alarm.vibrate = false;
						
						alarm.label =  app.appStr + ";" +
									   app.get("iqamaTimeStr").replace("000",app.prayerNames[i]) + ";" +
									   app.get("dismissStr") + ";" + app.get("snoozeStr");
						alarm.alert = "3";

						Alarm.asyncAddAlarm(app, alarm, false);

					} else {
						alarm.hour = 100 + i;
						alarm.minutes = iqamaTime;
						alarm.enabled = true;
						alarm.vibrate = false;
						
						alarm.label =  app.appStr + ";" +
						               app.get("iqamaTimeStr").replace("000",app.prayerNames[i]) + ";" +
						               app.get("dismissStr") + ";" + app.get("snoozeStr");

						Alarm.asyncUpdateAlarm(app, alarm, false);
					}
				} else {
					if (alarm != null) Alarm.asyncDeleteAlarm(app, alarm);
				}

				// mute at begin time
				id = 12000 + i;
				alarm = Alarm.getAlarm(app.getContentResolver(), id);
				mode = options.MuteMode(i);
				minutes = options.MuteBegin(i);
				// Any mode other than "Never", meaning "Silent" or "Vibrate", creates the mute
				// alarm with alert set to the mode, and the label shows that mode.
				if (!mode.equals("Never")) {				
					if (alarm == null) {
						alarm = new Alarm();
						alarm.id = id;
						alarm.hour = 100 + i;
						alarm.minutes = minutes;
						alarm.daysOfWeek.setBitSet(0x7F);
						alarm.enabled = true;
						alarm.vibrate = false;
						
						alarm.label =  app.appStr + ": " + app.get("muteModeStr").replace("000",mode);
						alarm.alert = mode;

						Alarm.asyncAddAlarm(app, alarm, false);

					} else {
						alarm.hour = 100 + i;
						alarm.minutes = minutes;
						alarm.enabled = true;
						alarm.vibrate = false;
						
						alarm.label =  app.appStr + ": " + app.get("muteModeStr").replace("000",mode);
						alarm.alert = mode;

						Alarm.asyncUpdateAlarm(app, alarm, false);
					}
				} else {
					if (alarm != null) Alarm.asyncDeleteAlarm(app, alarm);
				}
					
				// return back to normal
				id = 13000 + i;
				alarm = Alarm.getAlarm(app.getContentResolver(), id);
				mode = options.MuteMode(i);
				// The restore time is the mute start plus a length of at least 1. For example,
				// start 10 and length 20 give 30, and start 10 with a stored length of 0 gives 11,
				// so the restore always comes after the mute start.
				minutes = options.MuteBegin(i) + Math.max(options.MutePeriod(i), 1); 
				if (!mode.equals("Never")) {		
					if (alarm == null) {
						alarm = new Alarm();
						alarm.id = id;
						alarm.hour = 100 + i;
						alarm.minutes = minutes;
						alarm.daysOfWeek.setBitSet(0x7F);
						alarm.enabled = true;
						alarm.vibrate = false;
						
						alarm.label =  app.appStr + ": " + app.get("muteModeStr").replace("000",mode);
						alarm.alert = "Normal";

						Alarm.asyncAddAlarm(app, alarm, false);

					} else {
						alarm.id = id;
						alarm.hour = 100 + i;
						alarm.minutes = minutes;
						alarm.enabled = true;
						alarm.vibrate = false;
						
						alarm.label =  app.appStr + ": " + app.get("muteModeStr").replace("000",mode);
						alarm.alert = "Normal";

						Alarm.asyncUpdateAlarm(app, alarm, false);
					}
				} else {
					if (alarm != null) Alarm.asyncDeleteAlarm(app, alarm);
				}
			}
	}

	/**
	 * Called when a shared preference is changed, added, or removed. This
	 * may be called even if a preference is set to its existing value.
	 *
	 * @param sharedPrefs The {@link SharedPreferences} that received
	 *            the change.
	 * @param key The key of the preference that was changed, added, or
	 *            removed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		// searchCities(true) rebuilds the city list and stores its first city. Because that write
		// persists a City value, this listener can run again for key City before readCityDetails
		// below runs.
		if (key.equals("Country")) {
			searchCities(true);
			readCityDetails();
		} else 
		if (key.equals("City"))
			readCityDetails();

		// findPreference returns null for keys with no preference on the screen, such as the
		// CSVMonth strings that loadCSVFile writes; updatePrefsSummary ignores those.
		updatePrefsSummary(sharedPrefs, findPreference(key));
		
		// This runs after updatePrefsSummary has rebuilt the location screen. Switching back to
		// the country method reloads the stored city's coordinates and calculation settings over
		// any custom values.
		if (key.equals("LocationMethod") && locationMethod.getValue().equals("loc_country")) {
			readCityDetails();
		}
	}

	/**
	 * Fills summary of preference using different ways to get data 
	 * depending on its type: strings, numbers, times, etc.
	 * 
	 * @param sharedPreferences
	 * @param pref
	 */
	protected void updatePrefsSummary(SharedPreferences sharedPreferences, Preference pref) {
		// Keys without a preference on this screen end up here, for example CSVMonth0 to
		// CSVMonth11, and are ignored.
		if (pref == null) return;

		int i;

		// The summary depends on the preference type: a list shows its selected label and a text
		// field shows its raw text. A minutes-or-time value shows "10 min" with its suffix, or a
		// clock value such as "13:30" without one when the formatted text contains ':'.
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			listPref.setSummary(listPref.getEntry());
		}
		else if (pref instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) pref;
			editTextPref.setSummary(editTextPref.getText());
		}
		else if (pref instanceof MinutesOrTimePreference) {
			MinutesOrTimePreference minOrTimePref = (MinutesOrTimePreference) pref;
			String str = minOrTimePref.getValueFormatted();
			if (str.contains(":"))
				minOrTimePref.setSummary(str);
			else
				minOrTimePref.setSummary(str + " " + minOrTimePref.getSuffix());
		}

		// The subkey is the key without its last character, for example "IqamaTime3" becomes
		// "IqamaTime". Keys of two characters or fewer leave it empty, and the per-index branches
		// below match on it.
		String key = pref.getKey();
		String subkey = "";
		if (key != null && key.length() > 2)
			subkey = key.substring(0,key.length()-1);

		// A change to any location field rebuilds the location screen's summary: the place name on
		// one line, then the coordinates in brackets. File mode adds "[CSV]" and leaves out
		// elevation. Summaries of nested screens appear in the root list only after the root
		// adapter is notified.
		if (key.equals("LocationMethod") || key.equals("Country") || key.equals("City") || key.equals("SelectedLoc") || 
			key.equals("CSVFileName")    || key.equals("Latitude") || key.equals("Longitude") || key.equals("Elevation")) {
			// check if a location file is used
			if (locationMethod.getValue().equals("loc_file"))
				locationScr.setSummary(selectedLoc.getText() + "\n" + 
						"[" + latitude.getText() + app.commaStr + " " + longitude.getText() + "] [CSV]");
			else
				locationScr.setSummary(selectedLoc.getText() + "\n" + 
						"[" + latitude.getText() + app.commaStr + " " + longitude.getText() + app.commaStr + " " + elevation.getText() + "]");

			// A change of method or CSV file rebuilds the location screen. In file mode this also
			// reloads the file through loadCSVFile.
			if (key.equals("LocationMethod"))
				setLocationMethod();
			else
			if (key.equals("CSVFileName"))
				setLocationMethod();

			((BaseAdapter) rootScr.getRootAdapter()).notifyDataSetChanged();
			
		} 
		else
		if (key.equals("CalcMethod") || key.equals("FajrAngleOrMin") || key.equals("IshaAngleOrMin") || key.equals("HighLatitudeMethod")) {
			// Any input to the calculation method refreshes the method screen's summary and the
			// enabled state of the fajr and isha fields.
			fillCalcMethodDetails();
			
			((BaseAdapter) rootScr.getRootAdapter()).notifyDataSetChanged();
		}
		else
		if (key.equals("SilenceAfter") || key.equals("AlarmVolume")) {
			String str = "";
			// The summary starts with the silence time, or the never text when the value is "0",
			// and then the volume percentage.
			if (!("0").equals(silenceAfter.getValue()))
				str += app.get("silenceAfterStr") + " " + silenceAfter.getValue() + " " + app.minStr + "; ";
			else
				str += app.get("silenceAfterStr") + " " + app.neverStr + "; ";
			
			str += app.get("alarmVolumeStr") + " " + alarmVolume.getValue() + "%";
			alarmScr.setSummary(str);
			
			((BaseAdapter) rootScr.getRootAdapter()).notifyDataSetChanged();
		}
		else
		if (key.equals("SilentModeAllows")) {
			String entry = silentModeAllows.getSelectedEntries();
			silentModeAllows.getValues();
			silentModeAllows.getEntryValues();
			silentModeAllows.getEntries();
			// When nothing is selected, the summary prompts for a choice instead of showing empty
			// text.
			if (entry.equals(""))
				entry = app.specifyStr + "...";
			silentModeAllows.setSummary(entry);
		} else

		if (key.equals("Notifications")) {
			// A change to the notifications setting recomputes the next alarm through
			// AlarmStateManager.
			AlarmStateManager.updateNextAlarm(app);
		} else
		
		if (subkey.equals("TunePrayer")) {
			// Lists all six tuned values, with a newline after the third (i == 2) and ";  "
			// between the others. For example: "Fajr 0;  Sunrise 0;  Dhuhr 2", a newline, then
			// "Asr 0;  Maghrib 0;  Isha -1".
			String str = "";
			for (i = 0; i < 6; i++) {
				// fajr, sunrise, dhur, asr, maghrib, isha
				str += app.prayerNames[i]+" "+Integer.toString(tunePrayer[i].getValue());
				if (i == 2)
					str += "\n";
				else if (i != 5)
					str += ";  ";
			}
			tuneScr.setSummary(str);
			((BaseAdapter) rootScr.getRootAdapter()).notifyDataSetChanged();
		} else
		
		if (subkey.equals("AzanEnabled")) {
			// Lists the prayers whose azan is on, each followed by ";  ". When none is on, the
			// never text is shown.
			String str = "";
			int cnt = 0;
			for (i = 0; i < 6; i++)
				// skip sunrise
				if (i != 1)
				{
					if ("Azan".equals(azanEnabled[i].getValue())) {
						str += app.prayerNames[i]+";  ";
						cnt++;
					}
				}
			if (cnt == 0) str = app.neverStr;
			azanScr.setSummary(str);
			((BaseAdapter) rootScr.getRootAdapter()).notifyDataSetChanged();
		} else

		if (subkey.equals("DuaaTime")) {
			// When the changed duaa value is 0, the summary set above, "0 min", is replaced with
			// the never text.
			int ii = Integer.parseInt(key.substring(key.length()-1, key.length()));
			if (duaaTime[ii].getValue() == 0)
				duaaTime[ii].setSummary(app.neverStr);

			String str = "";
			int cnt = 0;

			// Add duaas before azan
			for (i = 0; i < 6; i++)
				// skip sunrise
				if (i != 1)
				{
					if (duaaTime[i].getValue() != 0) {
						str += app.prayerNames[i]+" "+Integer.toString(duaaTime[i].getValue());
						// Separators count the prayers already listed: a newline after the third
						// listed prayer and ";  " after every other one, including the last.
						if (cnt == 2)
							str += "\n";
						else if (cnt != 5)
							str += ";  ";
						cnt++;
					}
				}
			if (cnt == 0) str = app.neverStr;
			duaaScr.setSummary(str);
			((BaseAdapter) rootScr.getRootAdapter()).notifyDataSetChanged();
		} else

		if (subkey.equals("IqamaTime")) {
			int ii = Integer.parseInt(key.substring(key.length()-1, key.length()));
			if (iqamaTime[ii].getValue() == 0)
				iqamaTime[ii].setSummary(app.neverStr);

			String str = "";
			int cnt = 0;

			// Add iqamas
			for (i = 0; i < 6; i++)
				// skip sunrise
				if (i != 1)
				{
					if (iqamaTime[i].getValue() != 0) {
						// Uses the formatted value, so an exact iqama time shows as a clock time
						// while a delay shows as minutes.
						str += app.prayerNames[i] + " " + iqamaTime[i].getValueFormatted();
						if (cnt == 2)
							str += "\n";
						else if (cnt != 5)
							str += ";  ";
						cnt++;
					}
				}
			if (cnt == 0) str = app.neverStr;
			iqamaScr.setSummary(str);
			((BaseAdapter) rootScr.getRootAdapter()).notifyDataSetChanged();
		} else

		if (subkey.equals("MuteMode") || subkey.equals("MuteBegin") || subkey.equals("MutePeriod")) {
			int ii;
			
			// Only a mode change toggles the begin and period pickers, which stay enabled exactly
			// while the mode is not "Never".
			if (subkey.equals("MuteMode")) {
				ii = Integer.parseInt(key.substring(key.length()-1, key.length()));
				if ("Never".equals(muteMode[ii].getValue())) {
					muteBegin[ii].setEnabled(false);
					mutePeriod[ii].setEnabled(false);
				} else {
					muteBegin[ii].setEnabled(true);
					mutePeriod[ii].setEnabled(true);
				}
			}
				
			String str = "";
			int cnt = 0;
			for (i = 0; i < 6; i++)
				// skip sunrise
				if (i != 1)
				{
					if (!"Never".equals(muteMode[i].getValue())) {
						// A newline goes before the fourth listed prayer, and each listed prayer
						// shows its mode label followed by ";  ".
						if (cnt == 3) str += "\n";
						str += app.prayerNames[i] + " " + muteMode[i].getEntry() + ";  ";
						cnt++;
					}
				}
			if (cnt == 0) str = app.neverStr;
			muteScr.setSummary(str);
			((BaseAdapter) rootScr.getRootAdapter()).notifyDataSetChanged();
		} else

		if (subkey.equals("SoundFile")) {
			// The custom file picker is enabled only while this slot's choice is "Other:".
			int ii = Integer.parseInt(key.substring(key.length()-1, key.length()));
			if ("Other:".equals(soundFile[ii].getValue())) {
				soundFileCustom[ii].setEnabled(true);
			} else {
				soundFileCustom[ii].setEnabled(false);
			}
		} else
		if (subkey.equals("SoundFileCustom")) {
			int ii = Integer.parseInt(key.substring(key.length()-1, key.length()));
			// Shows the chosen custom path as the summary.
			soundFileCustom[ii].setSummary(soundFileCustom[ii].getValue());
		}
	}

	protected void initPrefsSummary(SharedPreferences sharedPreferences, Preference p) {
		// Walks the preference tree depth first: categories and screens recurse into their
		// children and each leaf goes to updatePrefsSummary. Parent screen summaries are built as
		// a side effect when their children's keys are visited.
		if (p instanceof android.preference.PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			int pcCatCount = pCat.getPreferenceCount();
			for (int i = 0; i < pcCatCount; i++) {
				initPrefsSummary(sharedPreferences, pCat.getPreference(i));
			}
		}
		else
		if (p instanceof android.preference.PreferenceScreen) {
			PreferenceScreen pScreen = (PreferenceScreen) p;
			int pScreenCount = pScreen.getPreferenceCount();
			for (int i = 0; i < pScreenCount; i++) {
				initPrefsSummary(sharedPreferences, pScreen.getPreference(i));
			}
		}
		else {
			updatePrefsSummary(sharedPreferences, p);
		}
	}

	/**
	 * Rebuilds the location screen according to the location method and
	 * enables or disables the related settings.
	 */
	public void setLocationMethod() {
		// A null value, before anything is stored, is handled like "loc_country".
		String loc = locationMethod.getValue();
		int count = locationScr.getPreferenceCount();
		// Children are removed from the last index down, so the indices still to be removed do not
		// shift.
		for (int i = count-1; i >=0; i--) {
			locationScr.removePreference(locationScr.getPreference(i));
		}

		// Country mode shows the country and city pickers and locks the coordinates, which
		// readCityDetails fills in from the city table.
		if (loc == null || loc.equals("loc_country")) {
			locationScr.addPreference(locationMethod);
			locationScr.addPreference(country);
			locationScr.addPreference(city);
			locationScr.addPreference(selectedLoc);
			locationScr.addPreference(latitude);
			locationScr.addPreference(longitude);
			locationScr.addPreference(elevation);
			latitude.setEnabled(false);
			longitude.setEnabled(false);
			elevation.setEnabled(false);

			settingsCat.setTitle(app.get("settingsStr"));

			juristic.setEnabled(true);
			calcMethodScr.setEnabled(true);
			fillCalcMethodDetails();

			timeZone.setEnabled(true);
			daylightSaving.setEnabled(true);

			country.setSummary(country.getEntry());
			city.setSummary(city.getEntry());
		} else if (loc.equals("loc_custom")) {
			// Custom mode hides the country and city pickers and lets latitude, longitude and
			// elevation be edited by hand.
			locationScr.addPreference(locationMethod);
			locationScr.addPreference(selectedLoc);
			locationScr.addPreference(latitude);
			locationScr.addPreference(longitude);
			locationScr.addPreference(elevation);
			latitude.setEnabled(true);
			longitude.setEnabled(true);
			elevation.setEnabled(true);

			settingsCat.setTitle(app.get("settingsStr"));

			juristic.setEnabled(true);
			calcMethodScr.setEnabled(true);
			fillCalcMethodDetails();

			timeZone.setEnabled(true);
			daylightSaving.setEnabled(true);
		} else if (loc.equals("loc_file")) {
			// File mode shows the CSV file picker, hides elevation, marks the settings title with
			// "[CSV]", and disables the juristic, calculation method, time zone and daylight
			// saving settings.
			locationScr.addPreference(locationMethod);
			locationScr.addPreference(csvFileName);
			locationScr.addPreference(selectedLoc);
			locationScr.addPreference(latitude);
			locationScr.addPreference(longitude);
			latitude.setEnabled(false);
			longitude.setEnabled(false);

			settingsCat.setTitle(app.get("settingsStr") + " [CSV]");
			
			juristic.setEnabled(false);
			calcMethodScr.setEnabled(false);

			timeZone.setEnabled(false);
			daylightSaving.setEnabled(false);
			
			// Update file summary
			String filePath = csvFileName.getValue();
			// An empty path skips loading. Otherwise the file is parsed again each time this
			// method runs in file mode, and the "loaded" note is added only when loadCSVFile
			// returns true.
			if (!"".equals(filePath)) {
				csvFileName.setSummary(filePath);
				if (loadCSVFile(filePath)) csvFileName.setSummary(filePath+"\n"+app.get("fileWasLoadedStr"));
			}
		}
	}
		
	/**
	 * Simple fill some UI elements with calculation method details as a part of the summary.
	 */
	public void fillCalcMethodDetails() {
		String units1, units2;
		String method = calcMethod.getValue();
		// For the editable methods, the first letter of the code gives fajr's unit and the second
		// gives isha's, with A meaning degrees and M meaning minutes. For example, "AM" means fajr
		// in degrees and isha in minutes.
		if (method.equals("AA")) {
			// In degrees, separate
			fajrAngleOrMin.setEnabled(true);
			ishaAngleOrMin.setEnabled(true);
			units1 = app.get("degreesStr");
			units2 = app.get("degreesStr");
		} else if (method.equals("AM")) {
			// In degrees and minutes, separate
			fajrAngleOrMin.setEnabled(true);
			ishaAngleOrMin.setEnabled(true);
			units1 = app.get("degreesStr");
			units2 = app.get("minutesStr");
		} else if (method.equals("MA")) {
			// In minutes and degrees, separate
			fajrAngleOrMin.setEnabled(true);
			ishaAngleOrMin.setEnabled(true);
			units1 = app.get("minutesStr");
			units2 = app.get("degreesStr");
		}  else if (method.equals("MM")) {
			// In minutes; values containing '/' are not editable
			if (fajrAngleOrMin.getText().indexOf('/') != -1)
				fajrAngleOrMin.setEnabled(false);
			else
				fajrAngleOrMin.setEnabled(true);
			if (ishaAngleOrMin.getText().indexOf('/') != -1)
				ishaAngleOrMin.setEnabled(false);
			else
				ishaAngleOrMin.setEnabled(true);
			units1 = app.get("minutesStr");
			units2 = app.get("minutesStr");
		} else {
			// Fixed. Angles or minutes
			fajrAngleOrMin.setEnabled(false);
			ishaAngleOrMin.setEnabled(false);
			units1 = app.get("degreesStr");
			units2 = app.get("degreesStr");

			if (method.equals("Egypt")) {
				fajrAngleOrMin.setText("19.5");
				ishaAngleOrMin.setText("17.5");
			} else if (method.equals("ISNA")) {
				fajrAngleOrMin.setText("15");
				ishaAngleOrMin.setText("15");
			} else if (method.equals("MWL")) {
				fajrAngleOrMin.setText("18");
				ishaAngleOrMin.setText("17");
			} else if (method.equals("Makkah")) {
				fajrAngleOrMin.setText("18.5");
				units2 = app.get("minutesStr");
				ishaAngleOrMin.setText("90");
			} else if (method.equals("Karachi")) {
				fajrAngleOrMin.setText("18");
				ishaAngleOrMin.setText("18");
			} else if (method.equals("UOIF")) {
				fajrAngleOrMin.setText("12");
				ishaAngleOrMin.setText("12");
			} else {
				fajrAngleOrMin.setText("");
				ishaAngleOrMin.setText("");
			}
		}

		fajrAngleOrMin.setTitle(app.prayerNames[0] + " - " + units1);
		ishaAngleOrMin.setTitle(app.prayerNames[5] + " - " + units2);

		// Editable methods show the actual values with their units, for example "[18 degrees; 90
		// minutes]". Presets show the method's label. Both add the high-latitude choice on a
		// second line.
		if (method.equals("AA") || method.equals("AM") || method.equals("MA") || method.equals("MM"))
			calcMethodScr.setSummary("["+fajrAngleOrMin.getText()+" "+units1+"; "+
					ishaAngleOrMin.getText()+" "+units2+"]\n"+highLatitudeMethod.getEntry());
		else
			calcMethodScr.setSummary(calcMethod.getEntry()+"\n"+highLatitudeMethod.getEntry());
	}
	
	/**
	 * Maps the stored country to an index into app.countryList, whose from and to fields are
	 * inclusive bounds into app.cityList. For example, from 10 and to 12 give three city names,
	 * used as both labels and values. When the country is not found, the city list is left
	 * unchanged.
	 */
	public void searchCities(boolean selectFirstCity)
	{
		int i, first=-1, last=-1;
		String country_name = country.getValue();
		int countryIndex = country.findIndexOfValue(country_name);
		if (countryIndex != -1) {
			first = app.countryList[countryIndex].from;
			last = app.countryList[countryIndex].to;
			String[] entries = new String[last-first+1];
			for (i = first; i <= last; i++)
				entries[i-first] = app.cityList[i].city;
			city.setEntries(entries);
			city.setEntryValues(entries);

			if (selectFirstCity)
				city.setValue(entries[0]);
		}
	}

	/**
	 * Turns the city's position in the country's list into an index into app.cityList by adding
	 * the country's from value. Its coordinates and parsed options are then written into the
	 * fields, and each write persists and may trigger the change listener.
	 */
	public void readCityDetails() {
		int countryIdx=-1, cityIdx=-1;
		String country_name = country.getValue();
		countryIdx = country.findIndexOfValue(country_name);
		String city_name = city.getValue();
		cityIdx = city.findIndexOfValue(city_name);
		if (countryIdx != -1 && cityIdx != -1) {
			cityIdx = cityIdx + app.countryList[countryIdx].from;
			// For "USA" the location text is only the city name; for any other country it is
			// "city, country".
			if (country_name.equals("USA"))
				selectedLoc.setText(city_name);
			else
				selectedLoc.setText(city_name+", "+country_name);
			latitude.setText(Double.toString(app.cityList[cityIdx].latitude));
			longitude.setText(Double.toString(app.cityList[cityIdx].longitude));
			elevation.setText(Double.toString(app.cityList[cityIdx].elevation));

			CityExtraDetails result = app.parseCityOptions(countryIdx, cityIdx);

			juristic.setValue(result.juristic);
			calcMethod.setValue(result.method);
			fajrAngleOrMin.setText(""+result.fajr);
			ishaAngleOrMin.setText(""+result.isha);
			highLatitudeMethod.setValue(result.highlatitude);
			timeZone.setValue(""+result.timezone);
			daylightSaving.setChecked(result.DSTenabled);
						
			// Copies the six parsed tune adjustments into the tune pickers, index for index.
			for (int i = 0; i < 6; i++)
				tunePrayer[i].setValue(result.adjust[i]);
		}
	}
	
	public void resetSettingsToDefault() {
	}
	
	/**
	 * Loads and parses location CSV file.
	 * 
	 * @param filePath - file location string.
	 * @return true if location file was loaded successfully, otherwise false.  
	 * 
	 */
	public boolean loadCSVFile(String filePath) {
		// The location name, latitude and longitude are stored straight away through setText. The
		// month strings build up in this editor and are committed only when the whole file parses.
		SharedPreferences.Editor defaultPreferencesEditor = mAppPrefs.edit();
		BufferedReader buf = null;
		try {
			File file = new File(filePath);
			if (!file.exists()) return false;

			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis, "utf8");
			buf = new BufferedReader(isr, 18*1024);

			// The first three lines give the name, latitude and longitude, each taken from the
			// third comma-separated field.
			String line = buf.readLine();
			String[] lineTokens = line.split(",");
			String fileString = lineTokens[2];
			selectedLoc.setText(fileString);

			line = buf.readLine();
			lineTokens = line.split(",");
			String fileLat = lineTokens[2];
			latitude.setText(fileLat);

			line = buf.readLine();
			lineTokens = line.split(",");
			String fileLong = lineTokens[2];
			longitude.setText(fileLong);

			// skip the remaining header lines
			int i, j, hh, mm, tt, tt_prev;
			// Reads and ignores six more lines, so the header is nine lines in total.
			for (i = 3; i < 9; i++)
				buf.readLine();

			String data;

			// Twelve month blocks follow, each made of one ignored line and then 31 day lines. A
			// missing line makes readLine return null, and the split then throws, which ends the
			// load with false.
			for (i = 0; i < 12; i++) {
				data = "";
				buf.readLine();
				for (j = 0; j < 31; j++) {
					line = buf.readLine();
					lineTokens = line.split(",");
					// Rows with fewer than eight fields are skipped, but they still use up one of
					// the 31 day lines.
					if (lineTokens.length < 8) continue;
					// times start at the third column, in minutes; a time earlier than the previous one gets 12 hours added
					tt_prev = -1;
					for (int k = 2; k < lineTokens.length; k++) {
						String[] timeTokens = lineTokens[k].split(":");
						hh = Integer.parseInt(timeTokens[0], 10);
						mm = Integer.parseInt(timeTokens[1], 10);
						tt = hh*60+mm;
						if (k>2 && tt < tt_prev)
							tt += 12*60;
						// Times are joined with ',' and each day ends with '&', so a month string
						// looks like "300,410,...,1195&302,...&".
						if (k < lineTokens.length-1)
							data += tt + ",";
						else
							data += tt + "&";
						tt_prev = tt;
					}
				}
				// Month i, counted from 0, is stored under CSVMonth0 to CSVMonth11. A month with
				// no valid rows stores an empty string.
				defaultPreferencesEditor.putString("CSVMonth"+Integer.toString(i), data);
			}

			buf.close();
		} catch (Exception e) {
			try { if (buf != null) buf.close(); } catch (Exception e2) { e2.printStackTrace(); }
			return false;
		}

		defaultPreferencesEditor.commit();
		return true;
	}

	/**
	 * Fetches a page on a background thread and returns its lines joined without line breaks.
	 * onPostExecute then runs on the UI thread and updates the version item's summary.
	 */
	private class startCheckVer extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			String gadgetWebsite = "http://version-check.example/versionp.html";
			StringBuilder response  = new StringBuilder(1000);		    
			URL url;
			HttpURLConnection urlConnection = null;

            try {
            	url = new URL(gadgetWebsite);
		        urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
	            
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
  
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                
            } catch (Exception e) {
               e.printStackTrace();
            } finally {
                if (urlConnection != null)
                	urlConnection.disconnect();
            }
            // On any error, the response holds whatever was read before the failure, which may be
            // an empty string.
            return response.toString();
		}
	    
		@Override
		protected void onPostExecute(String response) {
			try {
				// Parses the text between "<html>" and "</html>" as a number. For example,
				// "<html>2.5</html>" gives 2.5. If it is newer than app.version, the first "000"
				// in the download message is replaced with it. A missing tag or bad number is
				// caught and printed, leaving the summary unchanged.
				String verionS = response.substring(response.indexOf("<html>")+6, response.indexOf("</html>"));

				double version = Double.parseDouble(verionS);
				if (app.version < version) {
					checkVer.setSummary(app.get("downloadNewVerStr").replaceFirst("000", Double.toString(version)));
				} else
					checkVer.setSummary(app.get("noNewVerStr"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
