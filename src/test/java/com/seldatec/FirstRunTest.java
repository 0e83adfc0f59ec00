/*
 * Drives MyActivity through its first start on fresh preferences. build resets earlier app state,
 * sets up the activity, and can grant location permission or remove the active network. lastKnown
 * plants a provider fix of a given age, and answerFirstRun answers the language list and then the
 * caution note. Each test then checks Options, the scripts AppHost recorded, and the dialogs or
 * intents the app produced. The main looper is idled after every dialog click, so work the click
 * posts has run before the next check.
 */
package com.seldatec;

import static com.seldatec.AppHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.seldatec.alarm.Alarm;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The first run (MyActivity, page loaded, fresh preferences): language, caution note, location detection. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * Set by build, and read by every helper below, so each test must call build (or set up the
     * activity itself) first.
     */
    private MyActivity activity;
    private LocationManager locations;

    /**
     * The last dialog shown by anyone, so right after a click it is the dialog the click led to,
     * or still the old one if nothing new appeared.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog) {
        // The positive button's click only posts some of its work, so the looper is idled before
        // the caller reads any state.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the app, with or without Internet and location permission, up to its page loaded. */
    private ActivityController<MyActivity> build(boolean internet, boolean permitted) {
        AppHost.forgetEarlierApp();
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        activity = controller.get();
        // The grant is made after setup, so the activity's creation ran without the permission and
        // only later checks see it.
        if (permitted) shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A null active network makes every later connectivity check in the app see the device as
        // offline.
        if (!internet) shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return controller;
    }

    /** A fix of the provider at the place, taken the given hours ago. */
    private Location lastKnown(String provider, double latitude, double longitude, int hoursAgo) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The factor is long, so the product cannot overflow int; for example, 3 hours gives
        // 10,800,000 ms before now.
        fix.setTime(System.currentTimeMillis() - hoursAgo * 3600_000L);
        shadowOf(locations).setLastKnownLocation(provider, fix);
        return fix;
    }

    /** The language dialog's row, then the caution note's OK, which starts the detection. */
    private void answerFirstRun(int language) {
        // pageLoaded brings up the language list, the row click's handler shows the caution note
        // once the looper is idled, and click then presses its OK.
        AppHost.pageLoaded(activity);
        shadowOf(dialog()).clickOnItem(language);
        shadowOf(Looper.getMainLooper()).idle();
        click(dialog());
    }

    @Test
    public void arabicRunsRightToLeftAndGpsFindsASyrianCityWithItsDistrictTimes() {
        // Offline and without permission, so detection must first ask for the permission and can
        // then use only a stored fix.
        ActivityController<MyActivity> first = build(false, false);
        AppHost.pageLoaded(activity);
        // Cleared so the sent checks below see only what the language choice produced.
        AppHost.scripts.setLength(0);
        shadowOf(dialog()).clickOnItem(0); // العربية
        shadowOf(Looper.getMainLooper()).idle();
        MyApplication app = (MyApplication) activity.getApplication();
        // Both the direction script and a label taken from app.get show that the chosen locale was
        // loaded.
        assertTrue(sent("contentWrapper.style.direction='rtl';") && sent("modernMN.innerHTML='" + app.get("modernStr") + "';"));
        assertEquals("\n" + app.get("checkTimesStr") + ".\n", shadowOf(dialog()).getMessage().toString());
        click(dialog()); // caution: OK, and the app asks for the location permission
        click(dialog());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Robolectric does not deliver onRequestPermissionsResult by itself, so the grant is
        // recorded and the callback called by hand, with the fix planted in between for detection
        // to find.
        shadowOf(activity).grantPermissions(asked.requestedPermissions);
        lastKnown(LocationManager.GPS_PROVIDER, 33.50, 36.29, 3); // without Internet a 3 hours old fix serves
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        Options options = Options.getInstance();
        assertEquals("Damascus", options.City());
        assertEquals("Damascus", options.CityCalculationMethod());
        // Only the start of the first month's CSV is compared.
        assertTrue(options.CSVMonth(0).startsWith("370,454,758,960,1062,1141&")); // Syria.csv's first day
        Calendar today = new GregorianCalendar();
        int[][] times = new int[2][10];
        // Either row of times may match the sent timeMD3 value, so the check holds whichever row
        // the page showed.
        Prayers.getTimes(options, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), times, null);
        assertTrue(sent("timeMD3.innerHTML='" + Clock.formatClockNS(times[0][3], false) + "';")
                || sent("timeMD3.innerHTML='" + Clock.formatClockNS(times[1][3], false) + "';"));

        first.pause().stop().destroy(); // the second start goes to the saved page with no dialog
        // Comparing the latest dialog before and after AppHost.start shows that the second launch
        // opened no dialog.
        AlertDialog last = dialog();
        AppHost.start();
        assertEquals(last, dialog());
        assertTrue(sent("modernPage.style.display = '';") && sent("cityAndCountryMD.innerHTML='Damascus, Syria';"));
    }

    @Test
    public void aRequestedNetworkFixTakesTheCountrysZoneMethodAndTunes() {
        build(true, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        lastKnown(LocationManager.NETWORK_PROVIDER, 51.5, -0.12, 3); // too old with Internet: a new fix is asked for
        MyApplication app = (MyApplication) activity.getApplication();
        // The cities file is read before findNearestCityTo, whose first element is used as the
        // index into countryList.
        app.readCitiesFile();
        int country = app.findNearestCityTo(51.5, -0.12)[0];
        app.countryList[country].fajrAndIshaMethod = "VV Esfw Dwfw"; // observed Fajr and Isha a day
        app.countryList[country].extra = "T 1 2 3 4 5 6";
        // Answering starts detection while only the stale fix exists, so the country stays
        // Palestine until a fresh fix arrives.
        answerFirstRun(1);
        assertEquals("Palestine", Options.getInstance().Country());
        // With 0 hours, lastKnown both plants and returns a fresh fix, which simulateLocation
        // hands to the pending request.
        shadowOf(locations).simulateLocation(lastKnown(LocationManager.NETWORK_PROVIDER, 51.5, -0.12, 0));
        shadowOf(Looper.getMainLooper()).idle();

        Options options = Options.getInstance();
        assertEquals("London, UK", options.SelectedLoc());
        assertEquals(1, options.DSTRule());
        assertEquals("VV", options.FajrAndIshaMethod());
        assertEquals("0", options.FajrAngleOrMin());
        assertTrue(options.CSVMonth(0).startsWith("300,240&301,241&299,239&"));
        // The extra field's six numbers fill tunes 0, 1, 3, 4, 5 and 6 in order, while tune 2
        // stays 0; for example, 3 lands in Tune(3) and 6 in Tune(6).
        int[] tunes = {1, 2, 0, 3, 4, 5, 6};
        for (int i = 0; i < 7; i++) assertEquals(tunes[i], options.Tune(i));
        assertTrue(sent("cityAndCountryKL.innerHTML='London, UK';"));
    }

    @Test
    public void manualCoordinatesKeepTheDevicePlaceNamedAfterTheNearestCity() throws Exception {
        build(true, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        lastKnown(LocationManager.NETWORK_PROVIDER, 21.42251, 39.82619, 1);
        // The manual_coordinates mode is saved at once, before the dialogs are answered, so
        // detection runs under it.
        Options.initialize(activity).setDetectMethod("manual_coordinates");
        Options.getInstance().saveToXMLFileNOW();
        answerFirstRun(1);
        Options options = Options.getInstance();
        // The label rounds to two places (39.82619 to 39.83), while the stored latitude must be
        // exactly 21.4225, the raw 21.42251 cut to four decimals.
        assertEquals("Makkah, 21.42, 39.83", options.SelectedLoc());
        assertEquals(21.4225, options.Latitude(), 0);

        // A place away from any city, picked up by tapping the place label again.
        lastKnown(LocationManager.NETWORK_PROVIDER, 25, 45, 1);
        AppHost.tap(activity, "cityAndCountryKL"); // a tap on the place detects again
        // Unlike the Makkah case, the label names the distance to the nearest city in front of the
        // coordinates.
        assertEquals("172 km to Riyadh, 25.0, 45.0", options.SelectedLoc());
        assertEquals(0, options.Elevation());
        assertEquals("locationLatitudeLongitude", options.LocationMode());
        // The page gets the label cut after the latitude and ending in "...", while SelectedLoc
        // keeps the whole string.
        assertTrue(sent("cityAndCountryKL.innerHTML='172 km to Riyadh, 25.0, ...';"));
    }

    @Test
    public void withoutInternetGpsIsAskedForAFixAndWithGpsOffTheLocationSettingsAreOffered() throws Exception {
        // Offline with permission and no stored fix, so detection waits for a GPS update, which
        // simulateLocation then delivers.
        build(false, true);
        answerFirstRun(1);
        shadowOf(locations).simulateLocation(lastKnown(LocationManager.GPS_PROVIDER, 24.71, 46.68, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Riyadh", Options.getInstance().City());

        // With GPS off, detecting again shows a dialog whose OK must start the system's location
        // source settings.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppHost.tap(activity, "cityAndCountryKL"); // detect again
        assertEquals("Detect location. Detect location needs the Location permission?", shadowOf(dialog()).getMessage().toString());
        click(dialog());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void olderPreferencesAreUpgradedAndTheSavedPageReturns() {
        // Old-version preferences are written straight to the default preferences file before the
        // app starts, so the start must upgrade them.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.seldatec_preferences", 0).edit()
                .putInt("PreferencesVersion", 6300).putInt("CurrentPageIndex", 7).putString("MuteOn3", "22:00").commit();
        AppHost.start().pause();
        // No dialog at all: upgraded preferences skip the first-run questions.
        assertEquals(null, dialog());
        Options options = Options.getInstance();
        assertEquals(6400, options.PreferencesVersion());
        // The upgrade leaves MuteOn3 empty rather than keeping the old value.
        assertEquals("", options.genericStringValue("MuteOn3", null));
        assertTrue(Alarm.getAlarm(3000).ID >= 0); // the reminder examples
        // The saved page index 7 brings back the Qibla page.
        assertTrue(sent("qiblaPage.style.display = '';"));
    }
}
