package com.seldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seldatec.alarm.AlarmLabels;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data files of assets/www read through the app's own readers in MyApplication.
 */
@RunWith(RobolectricTestRunner.class)
public class DataFilesTest {

    private MyApplication app;

    @Before
    public void setUp() {
        AppHost.forgetEarlierApp();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        Options.initialize(app);
    }

    @Test
    public void englishLocaleFillsArraysScalarsMonthsAndKeys() {
        app.loadJSLocale("en");
        assertEquals("Fajr", app.periodNames[0]);
        assertEquals("Last third of night", app.periodNames[9]);
        assertEquals("Sunday", app.longWeekdayNames[0]);
        assertEquals("Sat", app.shortWeekdayNames[6]);
        assertEquals("Fr", app.shortestWeekdayNames[5]);
        assertEquals("Azan", app.azanStr);
        assertEquals("Muharram", app.hijriMonthNames[0]);
        assertEquals("Dhu al-Hijjah", app.hijriMonthNames[11]);
        assertEquals("December", app.gregorianMonthNames[11]);
        assertEquals("Dhuhr Azan", app.prayerAzanName(3));
        assertEquals("Settings", app.get("settingsStr"));
        // A key that is not there reads as "~", and the family loop below depends on that.
        assertEquals("~", app.get("noSuchKeyStr"));

        // every key of the families that the settings and pages read by index
        String[] families = {"languageOptions", "locationOptions", "timeZoneOptions", "fajrAndIshaMethodOptions",
                "highlatitudemethodOptions", "juristicOptions", "adjustHijriOptions", "orientationOptions",
                "eventNames", "rakaaOptions", "rakaaInstructions", "hijriCalOptions", "audioOptions", "muteOptions",
                "repeatNumberOptions", "detectOptions", "accuracyOptions", "strengthOptions", "lengthOptions"};
        // Sizes pair with families by index. Each family must hold exactly that many keys:
        // languageOptions0..8 are present and languageOptions9 reads "~".
        int[] sizes = {9, 3, 38, 11, 5, 3, 9, 5, 8, 4, 6, 3, 9, 3, 5, 3, 4, 2, 2};
        for (int f = 0; f < families.length; f++) {
            assertEquals(families[f], "~", app.get(families[f] + sizes[f]));
            for (int i = 0; i < sizes[f]; i++)
                assertNotEquals(families[f] + i, "~", app.get(families[f] + i));
        }

        // the labels stored with ';' between them come back whole
        app.languageAbbr = "en";
        // This stores through Options, and loadFrom reads back from the same Options instance.
        // languageAbbr is set first.
        AlarmLabels.storeFrom(app);
        AlarmLabels labels = new AlarmLabels();
        labels.loadFrom(Options.getInstance());
        assertEquals("Last third of night", labels.periodNames[9]);
        assertEquals("Silent Off", labels.silentOffStr);
        assertEquals("Prayers Gadget", labels.appStr);
    }

    @Test
    public void namesFileHolds99NamesOfEachKind() {
        app.readNamesFile();
        // 99 names, indices 0..98.
        for (int i = 0; i < 99; i++) {
            assertNotNull(app.namesAr[i]);
            assertNotNull(app.namesEn[i]);
            assertNotNull(app.namesMeaning[i]);
        }
        assertEquals("Ar-Rahman", app.namesEn[0]);
        assertEquals("As-Sabur", app.namesEn[98]);
        assertTrue(app.namesNote.length() > 0);
    }

    @Test
    public void citiesFileGives192CountriesAndTheNearestCity() {
        app.readCitiesFile();
        assertEquals(192, app.countryListLength);
        for (int i = 0; i < 192; i++)
            assertNotNull(app.countryNames[i]);
        for (int j = 0; j < app.cityListLength; j++) {
            City c = app.cityList[j];
            assertTrue(c.city, Math.abs(c.latitude) <= 90 && Math.abs(c.longitude) <= 180);
        }

        // the default location of Options is in the list with the same coordinates
        Options options = Options.getInstance();
        // The result holds a country index at [0] and a city index into cityList at [1].
        int[] quds = app.findNearestCityTo(options.Latitude(), options.Longitude());
        assertEquals(options.Country(), app.countryList[quds[0]].country);
        assertEquals(options.City(), app.cityList[quds[1]].city);
        assertEquals(120, app.parseCityOptions(quds[0], quds[1]).timeZone);

        // a point a few km from Aleppo finds Aleppo, with its district times and Syria's zone
        int[] near = app.findNearestCityTo(36.23, 37.10);
        assertEquals("Syria", app.countryList[near[0]].country);
        assertEquals("Aleppo", app.cityList[near[1]].city);
        CityExtraDetails details = app.parseCityOptions(near[0], near[1]);
        assertTrue(details.useCCSV);
        assertEquals("Aleppo", details.districtCCSVName);
        assertEquals(180, details.timeZone);
        assertEquals(0, details.DSTRule);

        // a district that the city file lacks leaves the times as they were
        String times = options.CSVMonth(0);
        CSV.loadPrayersDataIntoCSV("Syria", "Homs", app);
        assertEquals(times, options.CSVMonth(0));
    }
}
