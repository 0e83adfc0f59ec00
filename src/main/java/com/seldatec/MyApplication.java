/*
 * Holds app-wide state and helpers that the activities share: translated strings parsed from
 * bundled locale scripts, name and city/country tables read from assets, per-day prayer time
 * arrays, and a computed base text size. Translation lookups return placeholders until
 * loadJSLocale fills the map. loadJSLocale ends by building the month-name arrays from Options,
 * which it may reset and save. City lookups and per-city option parsing index into arrays that
 * readCitiesFile must fill first. The other helpers format time gaps, detect daylight-saving
 * changes against the device zone, and send the user to battery-optimization and notification
 * settings.
 */
package com.seldatec;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.seldatec.alarm.Alarm;
import com.seldatec.alarm.AlarmNotifications;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * As the process-wide Application object it carries the shared fields below, so every reader sees
 * whatever the last load or calculation wrote into them.
 */
public class MyApplication extends Application {

    /**
     * Log tag used when starting or stopping the maintenance service fails.
     */
    private static final String TAG = "PG::Application";
    private static final boolean DEBUG = false;

    /**
     * Request code passed with the notification permission request. The activity's
     * permission-result callback receives the same value back, so both sides must agree on it.
     */
    public static int NotificationsRequestCode = 200;

    public static boolean mainActivityVisible = false;

    public static String[] tasbeehValues = {"\u0633\u0628\u062d\u0627\u0646 \u0627\u0644\u0644\u0647 \u0648\u0628\u062d\u0645\u062f\u0647",
            "\u0633\u0628\u062d\u0627\u0646 \u0627\u0644\u0644\u0647 \u0627\u0644\u0639\u0638\u064a\u0645",
            "\u0627\u0644\u062d\u0645\u062f \u0644\u0644\u0647", "\u0627\u0644\u0644\u0647 \u0623\u0643\u0628\u0631",
            "\u0644\u0627 \u0625\u0644\u0647 \u0625\u0644\u0627 \u0627\u0644\u0644\u0647",
            "\u0627\u0633\u062a\u063a\u0641\u0631 \u0627\u0644\u0644\u0647",
            "\u0644\u0627 \u062d\u0648\u0644 \u0648\u0644\u0627 \u0642\u0648\u0629 \u0625\u0644\u0627 \u0628\u0627\u0644\u0644\u0647",
            "\u062a\u0628\u0627\u0631\u0643 \u0627\u0644\u0644\u0647 \u0630\u0648 \u0627\u0644\u062c\u0644\u0627\u0644 \u0648\u0627\u0644\u0627\u0643\u0631\u0627\u0645",
            "\u0627\u0644\u0644\u0647\u0645 \u0635\u0644 \u0639\u0644\u0649 \u0631\u0633\u0648\u0644 \u0627\u0644\u0644\u0647 \u0645\u062d\u0645\u062f"};

    // prayer times info
    public int[][] timesInMinutes = new int[3][10];         // [day][index]
    /**
     * Like timesInMinutes, indexed [day][period]: three day rows of ten period slots each, the
     * same count as the ten-entry periodNames array. Only the shape is fixed here.
     */
    public int[][] timesInSeconds = new int[3][10];         // [day][index]
    /**
     * Same [3][10] shape as the time arrays above.
     */
    public int[][] iqamaRelativeTimes = new int[3][10];
    /**
     * Day rows range over 0 to 2 of the time arrays, and both start at the middle row 1. Current
     * and next period indexes start at slot 0.
     */
    public int currentPrayerDay = 1, nextPrayerDay = 1;
    public int currentPrayerIndex = 0;
    public int nextPrayerIndex = 0;

    // qibla
    public int calculatedQiblaDirection = 0;

    // font size
    public int baseTextSize = 18;

    // language
    public String languageAbbr = ""; // the currently loaded language

    // names
    public String[] namesAr = null;
    public String[] namesEn = null;
    public String[] namesMeaning = null;
    public String   namesNote = null;

    // cities
    public Country[] countryList = null;
    public City[] cityList = null;
    /**
     * Counts of filled entries in countryList and cityList. readCitiesFile sets them only after a
     * complete successful read, so after an I/O failure they keep their earlier values, which are
     * 0 on a fresh instance.
     */
    public int countryListLength, cityListLength;

    /**
     * Parallel to countryList: countryNames[i] holds the same name as countryList[i].country.
     */
    public String[] countryNames = null;

    /**
     * Null until readCCSVDistrictsFiles builds it.
     */
    public CountryCCSVDistricts[] countryCCSVDistricts = null;

    // language translations
    private HashMap<String, String> localeHashMap;
    /**
     * Fixed-size targets for array values in the locale script. A script array longer than its
     * target here would overflow it in loadJSLocale.
     */
    public String[] periodNames = new String[10];
    public String[] longWeekdayNames = new String[7];
    public String[] shortWeekdayNames = new String[7];
    public String[] shortestWeekdayNames = new String[7];
    public String[] hijriMonthNames = new String[12];
    public String[] gregorianMonthNames = new String[12];
    /**
     * Single-value strings that loadJSLocale assigns by name. "~~" marks a field the script did
     * not supply, the same marker get returns before any locale is loaded.
     */
    public String toStr = "~~";
    public String commaStr = "~~";
    public String hrStr = "~~";
    public String minStr = "~~";
    public String menuShortStr = "~~";
    public String sinceStr = "~~";
    public String prayerStr = "~~";
    public String timeStr = "~~";
    /**
     * AM, PM and appStr start with readable defaults instead of "~~", so they stay usable if the
     * script omits them.
     */
    public String amStr = "AM";
    public String pmStr = "PM";
    public String azanStr = "~~";
    public String iqamaStr = "~~";
    public String specifyStr = "~~";
    public String neverStr = "~~";
    public String appStr = "Prayers Gadget";
    public double version = 0;

    // colors
    final public String dimblue = "#067acf";
    /**
     * Hex color strings. They are final, so every caller sees the same values.
     */
    final public String blue = "#6bafd9";
    final public String lightblue = "#33b5e5";
    final public String yellow = "#fce958";
    final public String dimyellow = "#b8a514";
    final public String orange = "#f69840";
    final public String dimorange = "#cc8d4a";
    final public String green = "#00ff00";
    final public String dimgreen = "#00bb00";
    final public String lightgreen = "#9ddc4d";
    final public String red = "#dd4861";
    final public String dimred = "#c15675";
    final public String white = "#f0f8ff";
    final public String black = "#000000";
    final public String grey = "#b5babe";



    // Returns the translation for the key; "~~" if no locale is loaded yet, "~" if the key is missing.
    public String get(final String key) {
        // Before loadJSLocale has run, the map is null. Returning "~~" keeps callers from failing
        // and lets them tell "not loaded" apart from "missing key" ("~").
        if (localeHashMap == null)
            return "~~";

        String graphemeFromFile = localeHashMap.get(key);
        return (graphemeFromFile == null) ? "~" : graphemeFromFile;
    }

    /* Returns string holding the symbols as retrieved after calling get().
     * It assumes the first character can be safely modified to lower case, and
     * checks the locale to avoid that for Arabic letters
     * If string is empty, or its first char cannot be safely modified, the empty or non-modified string is returned (respectively).
     */
    public String getFirstLower(final String key) {
        // Example: if get returns "Hello" and the language is not Arabic, the result is "hello".
        // This uses the default locale's lower-casing, unlike uncapitalize, which takes an
        // explicit locale.
        String gRet = get(key);
        if (gRet.length() >= 1 && !(languageAbbr.equals("ar")))
            gRet = gRet.substring(0,1).toLowerCase() + gRet.substring(1);
        return gRet;
    }

    /**
     * Lower-cases only the first character with the given locale and keeps the rest, so "ABC"
     * becomes "aBC". An empty string is returned unchanged. Unlike getFirstLower, it applies no
     * language check.
     */
    public static final String uncapitalize(String str, Locale locale) {
        if (!str.isEmpty())
            return new StringBuilder(str.substring(0, 1).toLowerCase(locale)).append(str.substring(1)).toString();
        return str;
    }

    // convenience function to produce Azan name with Athan word
    public String prayerAzanName(final int azanIndex) {
        // Only prayer periods get the template; any other index returns the bare period name. The
        // index must be 0 to 9, or periodNames throws.
        if (isPrayerPeriod(azanIndex))
        {
            String azanName = get("prayerAzanStr");
            // The template holds "000" as a placeholder that is replaced by the period name, so a
            // translation can put the name anywhere in the phrase.
            azanName = azanName.replace("000", periodNames[azanIndex]);
            return azanName;
        }
        return periodNames[azanIndex];
    }


    /**
     * Fills hijriMonthNames and gregorianMonthNames from the name sets selected in Options. Set 0
     * gives numbered labels "- 1 -" through "- 12 -". For set n, the keys are the prefix plus n
     * plus the month index, as loadJSLocale flattens them, so set 2's first Hijri month is
     * "hijriMonthAlt20". This must run after the locale map is filled, which loadJSLocale ensures
     * by calling it last.
     */
    private void assignMonthNames() {
        Options options = Options.getInstance();
        int hijriSetIndex = options.HijriMonthNames();
        if (hijriSetIndex == 0)
        {
            for (int i = 0; i < 12; i++)
                hijriMonthNames[i] = "- " + Integer.toString(i+1) + " -";
        }
        else
        {
            // Probes the twelfth entry (suffix "11"). If the current translation lacks that set,
            // get returns "~", so the choice is reset to set 1 and saved in the background. Set 1
            // itself is never probed.
            if (get("hijriMonthAlt" + hijriSetIndex + "11").equals("~"))
            {
                // the user selected a list that does not exist in this translation
                // so, set it to the default
                options.setHijriMonthNames(1);
                hijriSetIndex = 1;
                options.saveToXMLFileAsync();
            }
            for (int i = 0; i < 12; i++)
            {
                hijriMonthNames[i] = get("hijriMonthAlt" + hijriSetIndex + Integer.toString(i));
            }
        }

        // Mirrors the Hijri logic for Gregorian names, with its own option, key prefix and
        // fallback to set 1.
        int gregSetIndex = options.GregorianMonthNames();
        if (gregSetIndex == 0)
            for (int i = 0; i < 12; i++)
                gregorianMonthNames[i] = "- " + Integer.toString(i+1) + " -";
        else
        {
            if (get("gregorianMonthAlt" + gregSetIndex + "11").equals("~"))
            {
                // the user selected a list that does not exist in this translation
                // so, set it to the default
                options.setGregorianMonthNames(1);
                gregSetIndex = 1;
                options.saveToXMLFileAsync();
            }

            for (int i = 0; i < 12; i++)
            {
                gregorianMonthNames[i] = get("gregorianMonthAlt" + gregSetIndex + Integer.toString(i));
            }
        }
    }

    /**
     * Replaces the translation map with a fresh one, then parses "www/locale/<name>.js" from the
     * app assets. The parser's callback receives each script variable as a key and a list of
     * values. An array goes either into a named field array or into the map as key plus index. A
     * single value goes either into a named field or into the map under its key. A variable with
     * an empty value list is dropped.
     */
    public void loadJSLocale(final String localeName) {
        // A new map on every call, so keys from a previously loaded language never carry over into
        // the new one.
        localeHashMap = new HashMap<>();

        String filePath = "www/locale/" + localeName + ".js";
        try {
            InputStream inputStream = getAssets().open(filePath);
            new JavaScriptVarParser().process(inputStream, (key, values) -> {
                // Example of flattening: a script array "foo" with three values is stored as
                // "foo0", "foo1" and "foo2", and get("foo1") then returns the second value.
                if (values.size() > 1) {
                    for (int i=0; i<values.size(); ++i) {
                        if (key.equals("periodNames")) {
                            periodNames[i] = values.get(i);
                        } else if (key.equals("longWeekDayNames")) {
                            longWeekdayNames[i] = values.get(i);
                        } else if (key.equals("shortWeekDayNames")) {
                            shortWeekdayNames[i] = values.get(i);
                        } else if (key.equals("shortestWeekDayNames")) {
                            shortestWeekdayNames[i] = values.get(i);
                        } else {
                            localeHashMap.put(key + Integer.toString(i), values.get(i));
                        }
                    }
                } else if (values.size() == 1) {
                    // Each recognized single-value key writes its public field instead of the map,
                    // so get with one of these names returns "~".
                    if (key.equals("toStr")) {
                        toStr = values.get(0);
                    } else if (key.equals("commaStr")) {
                        commaStr = values.get(0);
                    } else if (key.equals("hrStr")) {
                        hrStr = values.get(0);
                    } else if (key.equals("minStr")) {
                        minStr = values.get(0);
                    } else if (key.equals("menuShortStr")) {
                        menuShortStr = values.get(0);
                    } else if (key.equals("sinceStr")) {
                        sinceStr = values.get(0);
                    } else if (key.equals("prayerStr")) {
                        prayerStr = values.get(0);
                    } else if (key.equals("timeStr")) {
                        timeStr = values.get(0);
                    } else if (key.equals("amStr")) {
                        amStr = values.get(0);
                    } else if (key.equals("pmStr")) {
                        pmStr = values.get(0);
                    } else if (key.equals("azanStr")) {
                        azanStr = values.get(0);
                    } else if (key.equals("iqamaStr")) {
                        iqamaStr = values.get(0);
                    } else if (key.equals("specifyStr")) {
                        specifyStr = values.get(0);
                    } else if (key.equals("neverStr")) {
                        neverStr = values.get(0);
                    } else if (key.equals("appStr")) {
                        appStr = values.get(0);
                    } else {
                        localeHashMap.put(key, values.get(0));
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs even when the asset failed to open. In that case the map is empty, so any non-zero
        // month set is reset to 1 and saved, and the month names become "~".
        assignMonthNames();
    }

    /**
     * Reads "www/js/names.js" with the same variable parser as loadJSLocale. Three arrays fill
     * fixed 99-slot arrays by position, one single value fills namesNote, and all other variables
     * are ignored. The fields are replaced first, so after a read failure they hold arrays of
     * nulls and an empty note rather than earlier data.
     */
    public void readNamesFile() {
        namesAr = new String[99];
        namesEn = new String[99];
        namesMeaning = new String[99];
        namesNote = "";

        String filePath = "www/js/names.js";
        try {
            InputStream inputStream = getAssets().open(filePath);
            // An array longer than 99 entries would overflow its target; a shorter one leaves
            // trailing nulls.
            new JavaScriptVarParser().process(inputStream, (key, values) -> {
                if (values.size() > 1) {
                    for (int i=0; i<values.size(); ++i) {
                        if (key.equals("AllahNamesAr")) {
                            namesAr[i] = values.get(i);
                        } else if (key.equals("AllahNamesEn")) {
                            namesEn[i] = values.get(i);
                        } else if (key.equals("AllahNamesMeaning")) {
                            namesMeaning[i] = values.get(i);
                        }
                    }
                } else if (values.size() == 1) {
                    if (key.equals("AllahNamesNote")) {
                        namesNote = values.get(0);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses "www/cities/cities.csv" into countryList and cityList. Rows with an empty first field
     * are countries; every other row is a city belonging to the most recent country. Each country
     * records the inclusive city index range from..to, which findNearestCityTo walks. The arrays
     * have room for 192 countries and 3350 cities, so the file must not exceed those counts.
     */
    public void readCitiesFile() {
        countryList = new Country[192];
        cityList = new City[3350];
        countryNames = new String[192];

        int countryIndex, cityIndex;
        try {
            InputStream inputStream = getAssets().open("www/cities/cities.csv");
            // The byte count reported by available() becomes the reader's buffer size.
            int size = inputStream.available();
            // Decodes with the single-byte Cp1252 charset rather than UTF-8, so accented names
            // come out right only if the file is stored in that encoding.
            InputStreamReader isr = new InputStreamReader(inputStream, "Cp1252"); // For correctly handling special European symbols
            BufferedReader reader = new BufferedReader(isr, size);

            // The first row is a header and is consumed before the loop.
            reader.readLine(); // Skip header line
            String line;
            countryIndex = 0;
            cityIndex = 0;
            while ((line = reader.readLine()) != null)
            {
                // A plain comma split, so no field may contain a comma. split also drops trailing
                // empty fields, which is why parts.length decides whether the optional extra field
                // exists.
                String[] parts = line.split(",");
                // Country row layout: empty, name, Fajr/Isha method, juristic, time zone, latitude
                // bottom, latitude span, longitude left, longitude span, optional extra.
                if (parts[0].equals("")) // This line is country line
                {
                    countryList[countryIndex] = new Country();
                    countryList[countryIndex].country = parts[1];
                    countryList[countryIndex].fajrAndIshaMethod = parts[2];
                    countryList[countryIndex].juristic = parts[3];
                    countryList[countryIndex].timeZone = Double.parseDouble(parts[4]);
                    countryList[countryIndex].latitudeBottom = (int) Double.parseDouble(parts[5]);
                    // Box edges are truncated to ints, and top and right are the edge plus the
                    // span. For example, bottom 24.7 with span 7.3 gives 24 and 24 + 7 = 31.
                    countryList[countryIndex].latitudeTop = countryList[countryIndex].latitudeBottom + (int) Double.parseDouble(parts[6]);
                    countryList[countryIndex].longitudeLeft = (int) Double.parseDouble(parts[7]);
                    countryList[countryIndex].longitudeRight = countryList[countryIndex].longitudeLeft + (int) Double.parseDouble(parts[8]);
                    if (parts.length > 9)
                        countryList[countryIndex].extra = parts[9];
                    else
                        countryList[countryIndex].extra = "";

                    // from and to both start at the current city index. The previous country's to
                    // is then closed at cityIndex - 1, so its range covers exactly the cities read
                    // since it began. A country with no city rows ends with to = from - 1, an
                    // empty range that loops skip.
                    countryList[countryIndex].from = cityIndex;
                    countryList[countryIndex].to = cityIndex; // normally a country has at least one city, so it is not illogical
                    if (countryIndex != 0)
                        countryList[countryIndex - 1].to = cityIndex - 1;

                    countryNames[countryIndex] = parts[1];

                    countryIndex++;
                }
                else // This line is city line
                {
                    // City row layout: name, latitude, longitude, elevation as a base-10 integer,
                    // then optional extra tokens.
                    cityList[cityIndex] = new City();
                    cityList[cityIndex].city = parts[0];
                    cityList[cityIndex].latitude = Double.parseDouble(parts[1]);
                    cityList[cityIndex].longitude = Double.parseDouble(parts[2]);
                    cityList[cityIndex].elevation = Integer.parseInt(parts[3], 10);

                    if (parts.length > 4)
                        cityList[cityIndex].extra = parts[4];
                    else
                        cityList[cityIndex].extra = "";

                    cityIndex++;
                }
            }

            // Closes the last country's range, since no later country row will.
            if (countryIndex != 0)
                countryList[countryIndex -1].to = cityIndex - 1;

            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Reached only on success, because the catch returns before these assignments.
        countryListLength = countryIndex;
        cityListLength = cityIndex;
    }

    /**
     * Builds the custom-district table in memory with a single country entry listing three
     * districts; no asset is read.
     */
    public void readCCSVDistrictsFiles() {
        // manually set the districts
        countryCCSVDistricts = new CountryCCSVDistricts[1];
        countryCCSVDistricts[0] = new CountryCCSVDistricts();

        // Syria:   Aleppo Damascus Idlib
        countryCCSVDistricts[0].country = "Syria";
        countryCCSVDistricts[0].districtsWithCCSV = new String[] {"Aleppo", "Damascus", "Idlib"};
    }

    /**
     * Derives per-city calculation settings from the country row, then lets the city's extra
     * tokens override them. Both indexes must point at entries filled by readCitiesFile. The
     * time-zone field packs two values: its rounded magnitude divided by 20 is the DST rule, and
     * the remainder mod 20 is the offset in hours. Examples: 22 gives rule 1 and 120 min; -25
     * gives rule 1 and -300 min; 3.5 gives rule 0 and 210 min.
     */
    public CityExtraDetails parseCityOptions(final int countryIndex, final int cityIndex) {
        CityExtraDetails cityExtraDetails = new CityExtraDetails();
        cityExtraDetails.useCCSV = false;

        // initialize
        double timeZone = countryList[countryIndex].timeZone;
        cityExtraDetails.DSTRule = (int) Math.round(Math.abs(timeZone)) / 20; // 0 -> no DST
        cityExtraDetails.timeZone = (int) Math.round((timeZone % 20) * 60); // timeZone in minutes

        // check method first
        String method = countryList[countryIndex].fajrAndIshaMethod;
        // The six named methods are taken as they are. Anything else must be "name fajrAngle
        // ishaAngle" separated by spaces, or indexing parts[1] and parts[2] fails.
        if (method.equals("Egypt") || method.equals("ISNA") || method.equals("MWL") || method.equals("Makkah") || method.equals("Karachi") || method.equals("UOIF"))
            cityExtraDetails.fajrAndIshaMethod = method;
        else {
            String[] parts = method.split(" "); // second and third are fajr and isha angles (on split array)
            cityExtraDetails.fajrAndIshaMethod = parts[0];
            cityExtraDetails.fajr = parts[1];
            cityExtraDetails.isha = parts[2];
        }
        // Default high-latitude rule unless the city's HL token overrides it.
        cityExtraDetails.highLatitude = "ModifiedAngle"; // this is the default
        cityExtraDetails.juristic = countryList[countryIndex].juristic;

        // At country level only the T token is honored: it is followed by six integers copied into
        // adjust[0..5]. Every other token is stepped over one at a time.
        if (!countryList[countryIndex].extra.equals("")) {
            String[] parts = countryList[countryIndex].extra.split(" ");
            int index = 0;
            do {
                if (parts[index].equals("T")) {
                    for (int i = 0; i < 6; i++)
                        cityExtraDetails.adjust[i] = Integer.parseInt(parts[++index]);
                }
                index++;
            } while (index < parts.length);
        }

        // City tokens are applied after the country values, so they win. Z re-derives the DST rule
        // and offset as above. DC takes latitude and longitude, CCSV a name, and M a method plus
        // two angles if the method is not a named one. HL takes a rule, J a juristic value, and T
        // six adjustments. Unknown tokens are skipped. Example: "Z 23 J v" sets rule 1, offset 180
        // min and juristic "v".
        if (!cityList[cityIndex].extra.equals("")) {
            String[] parts = cityList[cityIndex].extra.split(" ");
            int index = 0;
            do {
                if (parts[index].equals("Z")) {
                    timeZone = Double.parseDouble(parts[++index]);
                    cityExtraDetails.DSTRule = (int) Math.round(Math.abs(timeZone)) / 20; // 0 -> no DST
                    cityExtraDetails.timeZone = (int) Math.round((timeZone % 20) * 60); // timeZone in minutes
                }
                else if (parts[index].equals("DC")) {  // district coordinate (Lat and then Long follow)
                    // If DC lacks one of its two values, the index runs past the array, and the
                    // catch falls back to the city's own coordinates by clearing the flag and
                    // zeroing the strings.
                    try {
                        cityExtraDetails.useDistrictCoordinate = true;
                        cityExtraDetails.districtLatitude = parts[++index];
                        cityExtraDetails.districtLongitude = parts[++index];
                    } catch (Exception e) {
                        // something went wrong, treat this as if DC does not exist, and use city normal coordinates
                        cityExtraDetails.useDistrictCoordinate = false;
                        cityExtraDetails.districtLatitude = "0.0";
                        cityExtraDetails.districtLongitude = "0.0";
                    }
                }
                else if (parts[index].equals("CCSV")) {
                    //  district has custom CCSV values
                    cityExtraDetails.districtCCSVName = parts[++index];
                    // CCSV must be followed by a name; an empty name leaves useCCSV false.
                    if (!cityExtraDetails.districtCCSVName.isEmpty())
                        cityExtraDetails.useCCSV = true;
                }
                else if (parts[index].equals("M")) {
                    method = parts[++index];
                    if (method.equals("Egypt") || method.equals("ISNA") || method.equals("MWL") || method.equals("Makkah") || method.equals("Karachi") || method.equals("UOIF"))
                        cityExtraDetails.fajrAndIshaMethod = method;
                    else {
                        // Unlike the country field, a custom method here keeps its own name and
                        // reads the two angles from the next tokens.
                        cityExtraDetails.fajrAndIshaMethod = method; // custom method name, followed by fajr and isha angles
                        cityExtraDetails.fajr = parts[++index];
                        cityExtraDetails.isha = parts[++index];
                    }
                }
                else if (parts[index].equals("HL"))  // latitude method
                    cityExtraDetails.highLatitude = parts[++index];
                else if (parts[index].equals("J"))   // juristic, used for Asr calculations
                    cityExtraDetails.juristic = parts[++index];
                else if (parts[index].equals("T")) {
                    for (int i = 0; i < 6; i++)
                        cityExtraDetails.adjust[i] = Integer.parseInt(parts[++index]);
                }
                // Every branch leaves index on the last token it consumed, so this step moves on
                // to the next token.
                index++;
            } while (index < parts.length);
        }

        // check DST
        Calendar cal = Calendar.getInstance();
        // DST is judged against the device's default zone at the current time, not the city's
        // zone. It counts as on when the rule is non-zero and either the device zone is in
        // daylight time now or its raw offset equals the city's offset plus 60 minutes. Example:
        // city offset 120 and device raw offset 180 gives DST on.
        TimeZone tzDef = TimeZone.getDefault();
        int tzBias = (tzDef.getRawOffset()/60000);
        cityExtraDetails.DSTEnabled = cityExtraDetails.DSTRule > 0 && (tzDef.inDaylightTime(cal.getTime()) || ( tzBias == (cityExtraDetails.timeZone + 60) ));

        return cityExtraDetails;
     }

    /**
     * Searches linearly for the city nearest a position, using Qibla.ApproximateDistanceKm.
     * Countries whose integer bounding box excludes the point are skipped whole, and only the
     * from..to cities of the rest are measured. The starting candidate is city 0 under country 0,
     * so if no box contains the point the result is {0, 0}. Returns {countryIndex, cityIndex}. On
     * ties the earlier city stays, since only a strictly smaller distance replaces it.
     */
    public int[] findNearestCityTo(final double latitude, final double longitude) {
        double closestDistance = Qibla.ApproximateDistanceKm(latitude, longitude, cityList[0].latitude, cityList[0].longitude);
        int closestCountry = 0;
        int closestCity = 0;

        for (int i = 0; i < countryListLength; i++)
        {
            // Box edges are inclusive; only points strictly outside are skipped.
            if (latitude < countryList[i].latitudeBottom || latitude > countryList[i].latitudeTop ||
                    longitude < countryList[i].longitudeLeft || longitude > countryList[i].longitudeRight )
                continue; // this country is way off, skip to the next country

            // to is inclusive. An empty country has to < from and contributes no cities.
            for (int j = countryList[i].from; j <= countryList[i].to; j++)
            {
                double newDistance = Qibla.ApproximateDistanceKm(latitude, longitude, cityList[j].latitude, cityList[j].longitude);
                if (newDistance < closestDistance)
                {
                    closestDistance =  newDistance;
                    closestCountry = i;
                    closestCity = j;
                }
             }
        }

        return new int[] { closestCountry, closestCity };
    }

    /**
     * Example: ("X", "United Kingdom") gives "X, UK". For "USA" only the city name is returned,
     * and any other country is appended after a comma.
     */
    public static String abbreviatedCityCountryString(final String cityName, final String countryName) {
        if (countryName.equals("USA"))
            return cityName;
        else if (countryName.equals("United Kingdom"))  // could be expanded to include a list of frequently abbreviated country names
                return cityName + ", UK";
        else if (countryName.equals("United Arab Emirates"))
            return cityName + ", UAE";
        else
            return cityName + ", " + countryName;
    }

    /**
     * Computes two results from the display size, density and aspect ratio plus the user's
     * FontScale option: the returned zoom factor for HTML content and, as a side effect,
     * baseTextSize. Portrait example, non-Arabic, 1080x2340 px, density 2.75, scale 1.0: aspect
     * clamps to 1.9, the density term is 1.499, and the adjustment is 1.135, so zoom = 1.499 /
     * 1.135 / 48.4 = 0.0273. The text estimate is 37.5 / sqrt(1.777) = 28.13, then 2340 / (2.75 ×
     * 28.13 × 1.3) = 23.27, giving baseTextSize 23.
     */
    public double calculateHTMLPlusAndroidFontSizes(final Activity refActivity) {

        // Values outside 0.05 to 5 fall back to 1.0.
        double htmlContentZoomValue = Double.parseDouble(Options.getInstance().FontScale());
        if (htmlContentZoomValue < 0.05 || htmlContentZoomValue > 5)
            htmlContentZoomValue = 1.0;
        // The user scale is kept separately because htmlContentZoomValue is rewritten below, while
        // the text estimate needs the original value.
        final double fontScale = htmlContentZoomValue;

        Point size = new Point();
        Display display = refActivity.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int dispWidth = size.x;
        int dispHeight = size.y;
        int longSide = Math.max(dispWidth, dispHeight);
        int shortSide = Math.min(dispWidth, dispHeight);
        // Long side over short side, so the ratio is at least 1 in either orientation.
        double aspectRatio = (double) longSide / (double) shortSide;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // Density is clamped to 0.75..4 and softened by the power 0.4, so doubling the density
        // raises the zoom by only about 32 percent (2^0.4 ≈ 1.32).
        double densityAdjustDouble = displayMetrics.density;
        densityAdjustDouble = Math.max(densityAdjustDouble, 0.75); // lower allowed
        densityAdjustDouble = Math.min(densityAdjustDouble, 4.00); // upper allowed
        densityAdjustDouble = Math.pow(densityAdjustDouble, 0.40);

        // Clamping the ratio to 1.4..1.9 bounds the orientation factor to 1.06..1.135 in portrait
        // and 1.2..1.45 in landscape.
        aspectRatio = Math.max(aspectRatio, 1.4); // lower allowed
        aspectRatio = Math.min(aspectRatio, 1.9); // upper allowed

        double relevantAdjustAmount, archAdjustAmount;

        // Portrait divides by the aspect factor and landscape multiplies by it. Both then divide
        // by a constant chosen for Arabic or for any other language.
        if (dispWidth < dispHeight) { // portrait
            relevantAdjustAmount = 1.0 + (aspectRatio - 1.0)*0.15;

            if (languageAbbr.equals("ar"))
                archAdjustAmount = 44.0;
            else
                archAdjustAmount = 48.4;

            htmlContentZoomValue = htmlContentZoomValue * densityAdjustDouble / relevantAdjustAmount;
        }
        else  { // landscape
            relevantAdjustAmount = 1.0 + (aspectRatio - 1.0)*0.5;

            if (languageAbbr.equals("ar"))
                archAdjustAmount = 37.0;
            else
                archAdjustAmount = 41.0;
            htmlContentZoomValue = htmlContentZoomValue * densityAdjustDouble * relevantAdjustAmount;
        }
        htmlContentZoomValue = htmlContentZoomValue / archAdjustAmount;

        // The text estimate clamps the ratio again, to 1.5..1.777. A larger user scale lowers the
        // divisor below and so gives a larger base size.
        double typicalHourheadingTextSizeDouble = languageAbbr.equals("ar") ? 35.6 : 37.5;
        double estimatedTextSizeDouble = typicalHourheadingTextSizeDouble / fontScale;
        estimatedTextSizeDouble = estimatedTextSizeDouble / Math.pow(Math.min(Math.max(aspectRatio, 1.50), 1.777), 0.50);
        estimatedTextSizeDouble = longSide / (displayMetrics.density * estimatedTextSizeDouble * 1.3);
        long estimatedTextSizeLong = Math.round(estimatedTextSizeDouble);

        // Snaps the rounded estimate down to the sizes that have theme styles: 26, 24 down to 18
        // in steps of 1, then 16, 14, and 12 for anything smaller. So 25 maps to 24 and 17 to 16.
        if (estimatedTextSizeLong >= 26) baseTextSize = 26;
        else if (estimatedTextSizeLong >= 24) baseTextSize = 24;
        else if (estimatedTextSizeLong >= 23) baseTextSize = 23;
        else if (estimatedTextSizeLong >= 22) baseTextSize = 22;
        else if (estimatedTextSizeLong >= 21) baseTextSize = 21;
        else if (estimatedTextSizeLong >= 20) baseTextSize = 20;
        else if (estimatedTextSizeLong >= 19) baseTextSize = 19;
        else if (estimatedTextSizeLong >= 18) baseTextSize = 18;
        else if (estimatedTextSizeLong >= 16) baseTextSize = 16;
        else if (estimatedTextSizeLong >= 14) baseTextSize = 14;
        else baseTextSize = 12;

        return htmlContentZoomValue;
    }

    /**
     * Recomputes baseTextSize, discarding the zoom result, and sets the activity theme whose style
     * matches that size and the night mode. setTheme affects only views inflated afterwards, so
     * call this before the activity's content is set.
     */
    public void applyAndroidFontSizeToActivity(final Activity refActivity, boolean ignoreDarkThemeWarnings) {
        calculateHTMLPlusAndroidFontSizes(refActivity);

        int uiMode = refActivity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Dark styles are used only when the system is in night mode and the caller has not asked
        // to ignore it.
        boolean darkModeOn = uiMode == Configuration.UI_MODE_NIGHT_YES  && !ignoreDarkThemeWarnings;

        int newActivityTheme;
        // The thresholds match those in calculateHTMLPlusAndroidFontSizes, so every possible
        // baseTextSize maps to exactly one light/dark style pair.
        if (baseTextSize >= 26)
            newActivityTheme = (darkModeOn) ? R.style.FontSize26Dark : R.style.FontSize26Light;
        else if (baseTextSize >= 24)
            newActivityTheme = (darkModeOn) ? R.style.FontSize24Dark : R.style.FontSize24Light;
        else if (baseTextSize >= 23)
            newActivityTheme = (darkModeOn) ? R.style.FontSize23Dark : R.style.FontSize23Light;
        else if (baseTextSize >= 22)
            newActivityTheme = (darkModeOn) ? R.style.FontSize22Dark : R.style.FontSize22Light;
        else if (baseTextSize >= 21)
            newActivityTheme = (darkModeOn) ? R.style.FontSize21Dark : R.style.FontSize21Light;
        else if (baseTextSize >= 20)
            newActivityTheme = (darkModeOn) ? R.style.FontSize20Dark : R.style.FontSize20Light;
        else if (baseTextSize >= 19)
            newActivityTheme = (darkModeOn) ? R.style.FontSize19Dark : R.style.FontSize19Light;
        else if (baseTextSize >= 18)
            newActivityTheme = (darkModeOn) ? R.style.FontSize18Dark : R.style.FontSize18Light;
        else if (baseTextSize >= 16)
            newActivityTheme = (darkModeOn) ? R.style.FontSize16Dark : R.style.FontSize16Light;
        else if (baseTextSize >= 14)
            newActivityTheme = (darkModeOn) ? R.style.FontSize14Dark : R.style.FontSize14Light;
        else
            newActivityTheme = (darkModeOn) ? R.style.FontSize12Dark : R.style.FontSize12Light;

        // If applying the theme fails, the error is printed and the activity keeps its current
        // theme.
        try {
            refActivity.setTheme(newActivityTheme);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Maps the Orientation option to a requested orientation. "auto" and any unrecognized value
     * both give full-sensor rotation.
     */
    public void setActivityOrientation(final Activity refActivity) {
        String orientation = Options.getInstance().Orientation();

        if (orientation.equals("auto"))
            refActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR );
        else if (orientation.equals("portrait"))
            refActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (orientation.equals("landscape"))
            refActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if (orientation.equals("reversePortrait"))
            refActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
        else if (orientation.equals("reverseLandscape"))
            refActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
        else // default case
            refActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    /**
     * Returns {min, max, default} volume steps for the alarm stream. The minimum query exists only
     * from API 28; before that the minimum is taken as 0. The default is the midpoint rounded up,
     * so min 0 and max 7 give ceil(3.5) = 4.
     */
    public int[] getAlarmStreamVolumeLimits() {
        int returnArray[] = new int[3];
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int minAlarmVolume = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            minAlarmVolume = am.getStreamMinVolume(AudioManager.STREAM_ALARM);

        int maxAlarmVolume = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int defaultAlarmVolume = (int) Math.ceil(0.5 * (minAlarmVolume + maxAlarmVolume)); // round up

        returnArray[0] = minAlarmVolume;
        returnArray[1] = maxAlarmVolume;
        returnArray[2] = defaultAlarmVolume;

        return returnArray;
    }

    /**
     * Both the future and the past case use the absolute gap. Example: 5 h 29 min 40 s ahead gives
     * 5 hours and 29.67 minutes, which rounds to 30, so the result is "5 hr 30 min" followed by
     * fromStr and the target label, using the caller's words.
     */
    public static String remainingTime(long timeInMilliseconds, String toString, boolean showActualMinutes, String dayStr, String hrStr, String minStr, String fromStr, String agoStr)
    {
        // this function receives timeInMilliseconds in the past or the future, and returns an appropriate string using the remaining or the up-ticking time
        // which it can help in producing strings as: "5 hrs 30 mins from now to Dhuhr" or "15 mins ago to Fajr"

        long millisecondsBetween = timeInMilliseconds - System.currentTimeMillis();
        // Integer division truncates toward zero, so the absolute value gives whole hours for past
        // and future alike. The minutes take the fractional remainder, whose sign follows the gap
        // until abs removes it.
        long remainingHrs = Math.abs(millisecondsBetween / (60 * 60 * 1000));
        double remainingMins = Math.abs(((double)millisecondsBetween / (60.0 * 1000.0)) % 60);

        String relevantDiffStr;

        // Rounding can reach 60, as with 1 h 59.75 min. That is carried into the hour, so the text
        // reads 2 h 0 min rather than 1 h 60 min.
        long remainingMinsRounded = Math.round(remainingMins);
        if (remainingMinsRounded == 60)
        {
            remainingHrs++;
            remainingMins = 0;
        }

        // At 240 hours or more only whole days are shown, rounded: 250 h 40 min gives round(250.67
        // / 24) = 10 days.
        if (remainingHrs >= 240) {
            long totalDays = Math.round( (remainingHrs + remainingMins/60.0) / 24.0 );
            relevantDiffStr = Long.toString(totalDays) + " " + dayStr ;
        }
        else if (remainingHrs >= 72) {
            // From 72 to 239 hours, minutes of 30 or more round the hours up, which are then split
            // into days and hours. For example, 100 h 40 min becomes 101 h, shown as 4 days 5
            // hours.
            long totalHrs = remainingHrs + ((remainingMins >= 30) ? 1 : 0);
            long residualDays = totalHrs / 24;
            long residualHrs = totalHrs % 24;

            relevantDiffStr = Long.toString(residualDays) + " " + dayStr + " " +
                    Long.toString(residualHrs) + " " + hrStr;
        }
        else {
            // Under 72 hours, hours are shown with rounded minutes; under one hour, minutes alone.
            if (remainingHrs > 0) {
                relevantDiffStr = Long.toString(remainingHrs) + " " + hrStr + " " +
                        Long.toString(Math.round(remainingMins)) + " " + minStr;
            }
            else {
                if (remainingMins >= 10.0) {
                    relevantDiffStr = Long.toString(Math.round(remainingMins)) + " " + minStr;
                }
                else {
                    // Under 10 minutes the caller may ask for one decimal, formatted with a US
                    // locale so the separator is always a dot.
                    if (showActualMinutes) {
                        relevantDiffStr = String.format(Locale.US, "%.1f",remainingMins) + " " + minStr ;
                    }
                    else {
                        relevantDiffStr = Long.toString(Math.round(remainingMins)) + " " + minStr;
                    }
                }
            }
        }

        String resultStr;
        // A gap of exactly zero counts as a countdown.
        if (millisecondsBetween >= 0) // countdown
            resultStr = relevantDiffStr + " " + fromStr + " " + toString;
        else // up tick
            resultStr = relevantDiffStr + " " + agoStr + " " + toString;

        return resultStr;
    }

    /**
     * Detects a daylight-saving switch for the stored location and records it in Options. Returns
     * the shift in minutes: 60 when DST just turned on, -60 when it turned off. It returns 0 when
     * nothing changed, when the stored rule is 0, or when the month is outside the checked window.
     * saveImmediately chooses between a synchronous and a background save.
     */
    public int checkDSTandSaveIfChanged(boolean saveImmediately) {
        int bias = 0;

        Options options = Options.getInstance();
        int dstRule = options.DSTRule();
        if (dstRule == 0) // DST is not applicable on this location
            return bias;

        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based. The check below runs only in March, April, September,
        // October and November.
        int month = cal.get(Calendar.MONTH);

        // reduce checks to some months
        if (month >= Calendar.MARCH &&  ( (month <= Calendar.APRIL) || (month >= Calendar.SEPTEMBER)) && (month <= Calendar.NOVEMBER)) {
            int timeZoneStandard = options.TimeZone();
            boolean DSTwasEnabled = options.DaylightSaving();
            TimeZone tzDef = TimeZone.getDefault();

            int tzBias = (tzDef.getRawOffset()/60000);
            // Same test as in parseCityOptions: the device zone is in daylight time now, or its
            // raw offset equals the stored standard offset plus 60 minutes.
            boolean DSTisEnabled = tzDef.inDaylightTime(cal.getTime()) || ( tzBias == (timeZoneStandard + 60) );

            // Only a change from the saved flag is written and reported, so repeated calls in the
            // same state return 0.
            if (DSTisEnabled != DSTwasEnabled) { // DST has just been turned on or off
                options.setDaylightSaving(DSTisEnabled);
                if (saveImmediately)
                    options.saveToXMLFileNOW();
                else
                    options.saveToXMLFileAsync();

                bias = (DSTisEnabled) ? 60 : -60;

            }
        }

        return bias;
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                        OEM POWER MANAGERS
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////


    // noinspection BooleanMethodIsAlwaysInverted
    public static boolean isBatteryOptimizationDisabled(Context context) {
        // Battery optimizations exist from API 23. Before that, or if the query throws, the method
        // reports them as disabled (true).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                return powerManager
                        .isIgnoringBatteryOptimizations(context.getPackageName());
            } catch (Exception e) {
                return true;
            }
        }

        // If not available, we may as well return true.
        return true;
    }

    /**
     * An intent counts as callable when at least one activity resolves for it with
     * MATCH_DEFAULT_ONLY. API 33 needs the ResolveInfoFlags overload; earlier releases take the
     * int flags.
     */
    private static boolean isCallable(final Context context, final Intent intent) {
        final List<ResolveInfo> list;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list = context.getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
        } else {
            list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        }
        return list.size() > 0;
    }

    /**
     * Returns the first intent, in list order, that resolves, or null when none does.
     */
    private static Intent firstCallableIntent(final Context context, final List<Intent> intents) {
        for (final Intent intent : intents) {
            if (isCallable(context, intent))
                return intent;
        }
        return null;
    }

    /**
     * NEW_TASK lets the intent be started from a non-activity context.
     */
    private static Intent intentFromAction(final String action) {
        return new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static Intent intentFromPackageAndClass(final String appPackage,
                                                    final String className) {
        return new Intent().setComponent(new ComponentName(appPackage, className))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Picks a battery or auto-start settings screen by the lower-cased device brand. Each brand
     * case lists candidate vendor actions or explicit components, and the first one that resolves
     * on this device wins. Null means no candidate resolved; the message and dialog methods treat
     * that as having no settings shortcut.
     */
    @SuppressLint("InlinedApi")
    public static Intent
    firstCallablePowerManagerIntent(final Context context) {
        switch (Build.BRAND.toLowerCase()) {
            case "huawei":
                return firstCallableIntent(
                        context,
                        Arrays.asList(
                                intentFromAction(
                                        "huawei.intent.action.HSM_PROTECTED_APPS"
                                ),
                                intentFromPackageAndClass(
                                        "com.huawei.systemmanager",
                                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                                ),
                                intentFromPackageAndClass(
                                        "com.huawei.systemmanager",
                                        "com.huawei.systemmanager.optimize.process.ProtectActivity"
                                ),
                                intentFromPackageAndClass(
                                        "com.huawei.systemmanager",
                                        "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"
                                )
                        ));
            case "xiaomi":
            case "poco":
                return firstCallableIntent(
                        context,
                        Arrays.asList(
                                intentFromAction(
                                        "miui.intent.action.POWER_HIDE_MODE_APP_LIST"
                                ).addCategory(
                                        Intent.CATEGORY_DEFAULT
                                ),
                                intentFromAction(
                                        "miui.intent.action.OP_AUTO_START"
                                ).addCategory(
                                        Intent.CATEGORY_DEFAULT
                                ),
                                intentFromPackageAndClass(
                                        "com.miui.securitycenter",
                                        "com.miui.permcenter.autostart.AutoStartManagementActivity"
                                ),
                                intentFromPackageAndClass(
                                        "com.miui.securitycenter",
                                        "com.miui.powercenter.PowerSettings"
                                ),
                                intentFromPackageAndClass(
                                        "com.letv.android.letvsafe",
                                        "com.letv.android.letvsafe.AutobootManageActivity"
                                )
                        ));
            case "htc":
                return firstCallableIntent(
                        context,
                        Arrays.asList(
                                intentFromPackageAndClass(
                                        "com.htc.pitroad",
                                        "com.htc.pitroad.landingpage.activity.LandingPageActivity"
                                )
                        ));
            case "zte":
                return firstCallableIntent(
                        context,
                        Arrays.asList(
                                intentFromPackageAndClass(
                                        "com.zte.heartyservice",
                                        "com.zte.heartyservice.setting.ClearAppSettingsActivity"
                                )
                        ));
            case "asus":
                return firstCallableIntent(
                        context,
                        Arrays.asList(
                                intentFromPackageAndClass(
                                        "com.asus.mobilemanager",
                                        "com.asus.mobilemanager.entry.FunctionActivity"
                                ).setData(
                                        Uri.parse("mobilemanager://function/entry/AutoStart")
                                ),
                                intentFromPackageAndClass(
                                        "com.asus.mobilemanager",
                                        "com.asus.mobilemanager.MainActivity"
                                )
                        ));
            case "letv":
                return firstCallableIntent(
                context,
                Arrays.asList(
                intentFromPackageAndClass(
                        "com.letv.android.letvsafe",
                        "com.letv.android.letvsafe.BackgroundAppManageActivity"
                ),
                intentFromPackageAndClass(
                        "com.letv.android.letvsafe",
                        "com.letv.android.letvsafe.AutobootManageActivity"
                )
                ));
            case "oppo":
                return firstCallableIntent(
                        context,
                        Arrays.asList(
                                intentFromPackageAndClass(
                                        "com.coloros.oppoguardelf",
                                        "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"
                                ),
                                intentFromPackageAndClass(
                                        "com.coloros.oppoguardelf",
                                        "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"
                                ),
                                intentFromPackageAndClass(
                                        "com.oppo.safe",
                                        "com.oppo.safe.permission.startup.StartupAppListActivity"
                                ),
                                intentFromPackageAndClass(
                                        "com.coloros.safecenter",
                                        "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                                ),
                                intentFromPackageAndClass(
                                        "com.coloros.safecenter",
                                        "com.coloros.safecenter.startupapp.StartupAppListActivity"
                                ),
                                intentFromPackageAndClass(
                                        "com.coloros.safecenter",
                                        "com.coloros.safecenter.startup.StartupAppListActivity"
                                ),
                                intentFromPackageAndClass(
                                        "com.coloros.safecenter",
                                        "com.coloros.safecenter.permission.singlepage.PermissionSinglePageActivity"
                                )
                        ));
            case "vivo":
                return firstCallableIntent(
                        context,
                        Arrays.asList(
                                intentFromPackageAndClass(
                                        "com.iqoo.secure",
                                        "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
                                ),
                                intentFromPackageAndClass(
                                        "com.iqoo.secure",
                                        "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
                                ),
                                intentFromPackageAndClass(
                                        "com.vivo.permissionmanager",
                                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                                )
                        ));
            case "meizu":
                return firstCallableIntent(
                        context,
                        Arrays.asList(
                                intentFromPackageAndClass(
                                        "com.meizu.safe",
                                        "com.meizu.safe.powerui.PowerAppPermissionActivity"
                                ),
                                intentFromAction(
                                        "hcom.meizu.power.PowerAppKilledNotification"
                                )
                        ));
            case "redmi":
                return firstCallableIntent(
                        context,
                        Arrays.asList(
                                intentFromPackageAndClass(
                                        "com.miui.powerkeepe",
                                        "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
                                ).putExtra(
                                        "package_name",
                                        context.getPackageName()
                                ).putExtra(
                                        "package_label",
                                        context.getApplicationInfo().packageName
                                ),
                                intentFromPackageAndClass(
                                        "com.miui.securitycenter",
                                        "com.miui.permcenter.autostart.AutoStartManagementActivity"
                                )
                        ));
            case "samsung":
                return firstCallableIntent(
                        context,
                        Arrays.asList(
                                intentFromPackageAndClass(
                                        "com.samsung.android.lool",
                                        "com.samsung.android.sm.ui.battery.BatteryActivity"
                                ),
                                intentFromPackageAndClass(
                                        "com.samsung.android.sm",
                                        "com.samsung.android.sm.ui.battery.BatteryActivity"
                                ),
                                intentFromPackageAndClass(
                                        "com.samsung.android.sm_cn",
                                        "com.samsung.android.sm.ui.battery.BatteryActivity"
                                ),
                                intentFromAction(
                                        "com.samsung.android.sm.ACTION_BATTERY"
                                )
                        ));
            // A brand not named above uses only the platform's battery-optimization settings
            // action.
            default:
                return firstCallableIntent(
                        context,
                        Arrays.asList(
                                intentFromAction(
                                        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                                )
                        )
                );
        }
    }

    /**
     * Builds the advice text. With no intent it gives a generic hint; otherwise it picks a
     * vendor-specific hint from the target package and the device brand. For the vendor with
     * per-release texts, the key depends on the SDK level: up to 23, up to 27, up to 29, or later.
     */
    public String messageDisableBatteryOptimizer(final Intent foundPowerManagerIntent) {
        // no need to try and call these every time, just show the appropriate message
        if (foundPowerManagerIntent == null) {
            return get("turnOffOptimizerStr") + ". " + get("genericDeviceStr") + ".";
        } else {
            String packageNameStr = "";
            // An action-only intent has no component, so getComponent returns null. The resulting
            // exception is swallowed and the package name stays empty, leaving only the brand
            // check.
            try {
                packageNameStr = foundPowerManagerIntent.getComponent().getPackageName();
            } catch (Exception ignore)
            {}
            String dialogMessage = get("turnOffOptimizerStr") + ". ";
            if (packageNameStr.contains("samsung") || Build.BRAND.equalsIgnoreCase("samsung")) {
                if (Build.VERSION.SDK_INT <= 23) // between 5 and 6
                    dialogMessage += get("samsung5to6Str") + ".";
                else if (Build.VERSION.SDK_INT <= 27) // between 7 and 8
                    dialogMessage += get("samsung7to8Str") + ".";
                else if (Build.VERSION.SDK_INT <= 29) // between 9 and 10
                    dialogMessage += get("samsung9to10Str") + ".";
                else // 11 or later
                    dialogMessage += get("samsung11to13Str") + ".";
            } else if (packageNameStr.contains("huawei")) {
                dialogMessage +=  get("huaweiStr") + ".";
            } else {
                dialogMessage += get("genericDeviceStr") + ".";
            }
            return dialogMessage;
        }
    }

    /**
     * Puts the caller's reason and the localized comma before the advice text and shows it. The
     * same intent decides both the message and whether a settings button appears.
     */
    public void requestBatteryOptimizationsRemoved(final android.content.Context context, String reasonStr) {
        Intent foundPowerManagerIntent = firstCallablePowerManagerIntent(context);
        String disableOptimizerString = messageDisableBatteryOptimizer(foundPowerManagerIntent);
        String dialogMessage = reasonStr + commaStr + " " + disableOptimizerString;
        showBatteryOptimizationDialog(context, dialogMessage, foundPowerManagerIntent);
    }

    /**
     * With an intent, the dialog offers a settings button and Cancel. Without one, it shows the
     * advice with only an OK button.
     */
    public void showBatteryOptimizationDialog(final android.content.Context context, String dialogMessage, final Intent foundPowerManagerIntent) {
        if (foundPowerManagerIntent != null) {
            new AlertDialog.Builder(context)
                    .setTitle(get("turnOffOptimizerStr"))
                    .setMessage(dialogMessage)
                    .setPositiveButton(get("gotoSettingsStr"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Launch failures are ignored, so a screen that resolved but will
                                // not start just closes the dialog.
                                context.startActivity(foundPowerManagerIntent);
                            } catch (Exception ignore) {
                            }
                        }
                    })
                    .setNegativeButton(get("cancelStr"), null)
                    .show();
        }
        else
            new AlertDialog.Builder(context)
                    .setTitle(get("turnOffOptimizerStr"))
                    .setMessage(dialogMessage)
                    .setNegativeButton(get("okStr"), null)
                    .show();

    }

    /**
     * On API 33 and later only the runtime permission is checked, and a granted permission returns
     * true. From API 24 to 32 the app-level notification switch decides, with failures reported as
     * false. Before API 24 notifications are assumed allowed.
     */
    public boolean isNotificationsAllowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                return notificationManager.areNotificationsEnabled();
            } catch (Exception ignore)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows an explanation dialog before asking; below API 24 it does nothing. The title is the
     * add-alarm text for plain alarms and the alarm's own name otherwise. The button reads yes
     * when a system prompt will follow, which means API 33+ with no recorded denial, and
     * go-to-settings otherwise.
     */
    public void requestNotificationsPermission(final Activity activity, final Alarm alarm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(alarm.type() == Alarm.ALARM_TYPE ? get("addAlarmStr") : alarm.name(this));
            builder.setMessage(alarm.permissionStr(this));

            // on API >= 33, try requesting the permission
            // otherwise go to the notification settings page
            Options options = Options.getInstance();
            String buttonStr = get("gotoSettingsStr");
            if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && (options.NotificationsDeniedCount() == 0)) {
                buttonStr = get("yesStr");
            }

            builder.setPositiveButton(buttonStr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    requestNotificationsPermission(activity);
                }
            });
            builder.setNegativeButton(get("cancelStr"), null);
            builder.show();
        }
    }

    /**
     * On API 33+ with no recorded denial, the system permission prompt is shown and its result
     * reaches the activity under NotificationsRequestCode. After any recorded denial, or on older
     * releases, the app's notification settings page opens instead.
     */
    public void requestNotificationsPermission(final Activity activity) {
        Options options = Options.getInstance();
        if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && (options.NotificationsDeniedCount() == 0))
            activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, NotificationsRequestCode);
        else {
            showNotificationsSettings(activity, null);
        }
    }

    /**
     * Records the prompt outcome: a denial increments the stored count and a grant resets it to 0.
     * While the count is above 0, the request methods go to settings instead of prompting again.
     */
    public void updateNotificationsDeniedCount(boolean permissionDenied) {
        Options options = Options.getInstance();
        if (permissionDenied)
            options.setNotificationsDeniedCount( options.NotificationsDeniedCount() + 1 );
        else
            options.setNotificationsDeniedCount( 0 );
        options.saveToXMLFileAsync();
    }

    /**
     * Builds the settings intent for the running API level. On API 26+ a given channel id opens
     * that channel's page; otherwise the app notification page opens, using the extra names each
     * release expects. On API 19 the app details page opens. A null activity means nothing is
     * launched.
     */
    public void showNotificationsSettings(final Activity activity, String channelId) {
        Intent intent = new Intent();

        // NEW_TASK is added only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (channelId != null) {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            }
            else
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
        }
        if (activity != null)
            activity.startActivity(intent);
    }

    /**
     * Starts or stops MaintenanceService only when its running state differs from the request, so
     * a repeated call does nothing. After stopping, AlarmNotifications.notifyAboutActiveAlarms is
     * called with a null second argument. Start or stop failures are logged under TAG and not
     * rethrown.
     */
    public void toggleMaintenanceService(final boolean turnOnService) {
        boolean isRunning = MaintenanceService.isServiceRunning(this, MaintenanceService.class);
        if (turnOnService) {
            if (!isRunning) {
                try {
                    startService(new Intent(this, MaintenanceService.class));
                } catch (Exception e) {
                    Log.w(TAG, "Failed to start maintenance service " + e);
                }
            }
        } else {
            if (isRunning) {
                try {
                    stopService(new Intent(this, MaintenanceService.class));
                    AlarmNotifications.notifyAboutActiveAlarms(this, null);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to stop maintenance service " + e);
                }
            }
        }
    }

    /**
     * Indexes 0 and 3 to 6, five of the ten periods, are prayer periods; the rest are not.
     */
    public boolean isPrayerPeriod(final int periodIndex) {
        return periodIndex == 0 || ((periodIndex >= 3) && (periodIndex <= 6));
    }
}
