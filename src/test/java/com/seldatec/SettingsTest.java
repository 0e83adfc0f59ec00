/*
 * Exercises MyPreferences the way MyActivity launches it. open taps the settings menu item, keeps
 * the started intent in settings and builds the screen from it. close ends the screen, clears
 * AppHost.scripts and hands the screen's result to MyActivity, so later script checks see only
 * what MyActivity sends in reply; each close therefore needs an open before it. Choices are made
 * by setting preference values directly and are read back from the Options singleton. Two nested
 * ContentProviders stand in for a document source that answers and one that refuses.
 */
package com.seldatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seldatec.valuepicker.ValuePicker;

import com.seldatec.lunar.Hijri;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The settings screen (MyPreferences) as the menu opens it, and what it hands back to MyActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The intent open captured. receiveResult pairs the result with this request, so close uses
     * the intent of the latest open.
     */
    private Intent settings;

    private ActivityController<MyPreferences> open(MyActivity activity) throws Exception {
        AppHost.tap(activity, "settingsMN");
        settings = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(MyPreferences.class, settings).setup();
    }

    /** The screen closes (back, or a menu item) and MyActivity receives its result. */
    private void close(MyActivity activity, ActivityController<MyPreferences> screen) {
        // The full lifecycle runs before the result is delivered, so whatever the screen does as
        // it ends has happened before MyActivity reacts.
        screen.pause().stop().destroy();
        // Scripts sent while the screen was open are dropped here, so assertions after close only
        // match MyActivity's handling of the result.
        AppHost.scripts.setLength(0);
        shadowOf(activity).receiveResult(settings, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
    }

    /**
     * Sets a list preference's value without showing its dialog; the key must name a
     * ListPreference or the cast fails.
     */
    private static void choose(ActivityController<MyPreferences> screen, String key, String value) {
        ((ListPreference) screen.get().findPreference(key)).setValue(value);
    }

    @Test
    public void choosingAleppoLoadsItsDistrictTimesAndTheTimesPageShowsThem() throws Exception {
        MyActivity activity = AppHost.start().get();
        ActivityController<MyPreferences> screen = open(activity);
        choose(screen, "Country", "Syria");
        choose(screen, "City", "Aleppo");
        assertEquals("Aleppo, Syria\n[36.2021, 37.1343, 379] [CSV]", screen.get().findPreference("LocationScr").getSummary());
        // After a city that has CSV data is chosen, the zone preference is expected to be
        // disabled.
        assertFalse(screen.get().findPreference("TimeZone").isEnabled());
        choose(screen, "GregorianMonthNames", "2");
        close(activity, screen);

        Options options = Options.getInstance();
        assertEquals(180, options.TimeZone());
        Calendar today = new GregorianCalendar();
        // The month name comes from application strings keyed by style 2, chosen above, plus the
        // zero-based month. In March, Calendar.MONTH is 2, so the key is "gregorianMonthAlt22".
        String month = ((MyApplication) activity.getApplication()).get("gregorianMonthAlt2" + today.get(Calendar.MONTH));
        assertTrue(AppHost.sent("gregorianDateMD.innerHTML='" + today.get(Calendar.DATE) + " " + month + " "));
        // getTimes is given the Hijri form of the previous day and fills three rows. Row 1 is then
        // today, which is what the CSV row is compared against.
        Hijri.Date yesterday = Hijri.gregorianPreviousDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        int[][] times = new int[3][10];
        Prayers.getTimes(options, yesterday.year, yesterday.month, yesterday.day, times, null);
        // CSVMonth separates days with '&' and fields with ','. Day D sits at index D-1, so the
        // 5th is index 4.
        String[] row = options.CSVMonth(today.get(Calendar.MONTH)).split("&")[today.get(Calendar.DATE) - 1].split(",");
        // CSV column k holds period periods[k], and period 2 is not among them. For example,
        // column 2 is checked against period 3.
        int[] periods = {0, 1, 3, 4, 5, 6};
        for (int k = 0; k < 6; k++) {
            int p = periods[k];
            assertEquals(Integer.parseInt(row[k]), times[1][p]);
            // If the page showed the countdown for period p with day 2, its clock shows row 2 (the
            // next day's time); otherwise it shows row 1.
            int day = AppHost.scripts.indexOf("showRemainingTime(" + p + ",2)") >= 0 ? 2 : 1;
            // Times are formatted with the 24-hour flag off, matching what the times page sent.
            assertTrue(AppHost.scripts.indexOf("timeKL" + p + ".innerHTML='" + Clock.formatClockNS(times[day][p], false) + "';") >= 0);
        }
    }

    @Test
    public void anotherDistrictOfTheCountryBringsItsOwnTimes() throws Exception {
        ActivityController<MyPreferences> screen = open(AppHost.start().get());
        choose(screen, "Country", "Syria");
        choose(screen, "City", "Aleppo");
        Options options = Options.getInstance();
        // Month index 5 of the data loaded for Aleppo, kept to compare with after the district
        // changes.
        String aleppo = options.CSVMonth(5);
        // Choosing a district reloads the month data at once, without the screen closing.
        choose(screen, "CityCalculationMethod", "Damascus");
        String chosen = options.CSVMonth(5);
        assertNotEquals(aleppo, chosen);
        // Loading the same country and district straight through CSV must give the data the
        // preference loaded.
        CSV.loadPrayersDataIntoCSV("Syria", "Damascus", (MyApplication) screen.get().getApplication());
        assertEquals(options.CSVMonth(5), chosen);
    }

    /** The document provider that the picker's answer points at. */
    public static class Documents extends ContentProvider {
        /**
         * The provider answers every query with one row whose display name is "mytown.csv", the
         * name the file preference shows later.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"mytown.csv"});
            return cursor;
        }
        public String getType(Uri uri) { return "text/csv"; }
        /**
         * Insert, delete and update do nothing, because the test only reads from the provider.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aCsvFileFromTheDocumentPickerGivesThePlaceAndTheTimes() throws Exception {
        ActivityController<MyPreferences> screen = open(AppHost.start().get());
        choose(screen, "LocationMode", "locationFromCSVFile");
        Preference file = screen.get().findPreference("CSVFileName");
        // Runs the click listener directly; it is expected to start the system document picker for
        // a result.
        file.getOnPreferenceClickListener().onPreferenceClick(file);
        Intent pick = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        // name, latitude and longitude, six more header lines, then each month's title and 31 days in 12-hour times
        StringBuilder csv = new StringBuilder("Name,,MyTown\nLatitude,,21.5\nLongitude,,39.2\n\n\n\n\n\n\n");
        // Every month gets 31 rows, short months included. Each row has the day, a label and
        // eleven times on a 12-hour clock.
        for (int month = 0; month < 12; month++) {
            csv.append("Month\n");
            for (int day = 1; day <= 31; day++)
                csv.append(day).append(",Day,4:50,5:10,6:10,12:20,12:40,3:40,3:55,6:30,6:35,7:50,8:05\n");
        }
        Uri uri = Uri.parse("content://documents.test/document/7");
        // Registered under the authority of the URI below, so the display-name query reaches
        // Documents.
        Robolectric.setupContentProvider(Documents.class, "documents.test");
        // The supplier builds a new stream on each open, so the CSV can be read more than once.
        shadowOf(screen.get().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(csv.toString().getBytes()));
        // the picker covers the screen; its answer comes before the screen resumes
        screen.pause();
        // The picker's answer carries the document URI and the read grant flag, as a real picker
        // hands them back.
        shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        screen.resume();

        Options options = Options.getInstance();
        assertEquals("MyTown", options.SelectedLoc());
        assertEquals(21.5, options.DistrictLatitude(), 0);
        assertEquals("MyTown\n[21.5, 39.2] [CSV]", screen.get().findPreference("LocationScr").getSummary());
        assertEquals("mytown.csv\n" + ((MyApplication) screen.get().getApplication()).get("fileWasLoadedStr"), file.getSummary());
        int[][] times = new int[1][10];
        // Every day of the file has the same times, so any date gives these values. They are
        // minutes from midnight read off the 12-hour clock: 4:50 gives 290, 6:10 gives 370, 12:20
        // stays 740, and the afternoon 3:40, 6:30 and 7:50 become 940, 1110 and 1190 once 12 hours
        // are added.
        Prayers.getTimes(options, 2024, 0, 31, times, null);
        assertArrayEquals(new int[] {290, 370, 740, 940, 1110, 1190},
                new int[] {times[0][0], times[0][1], times[0][3], times[0][4], times[0][5], times[0][6]});
    }

    @Test
    public void theMenuDetectsTheLocationOrRestoresTheDefaultsInMyActivity() throws Exception {
        MyActivity activity = AppHost.start().get();
        // A fresh location fix near Aleppo is supplied before detection runs.
        AppHost.freshNetworkFix(activity, 36.23, 37.10);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported, so detection does not stop for lack of a
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        ActivityController<MyPreferences> screen = open(activity);
        shadowOf(screen.get()).clickMenuItem(1); // detect location
        close(activity, screen);
        Options options = Options.getInstance();
        // The detected place becomes both the city and the city whose calculation is used.
        assertEquals("Aleppo", options.City());
        assertEquals("Aleppo", options.CityCalculationMethod());

        screen = open(activity);
        shadowOf(screen.get()).clickMenuItem(2); // defaults
        close(activity, screen);
        assertEquals("AlQuds", options.City());
        assertEquals("NoCCSV", options.CityCalculationMethod());
        // close cleared the scripts, so this shows that MyActivity rewrote the times page after
        // the defaults came back.
        assertTrue(AppHost.scripts.indexOf("timeKL0.innerHTML=") >= 0);
    }

    @Test
    public void aJumuahAdjustmentOfZeroMinutesStaysInMinutesAndABindNotifiesNothing() throws Exception {
        ActivityController<MyPreferences> screen = open(AppHost.start().get());
        MyApplication app = (MyApplication) screen.get().getApplication();
        DurationOrTimePreference jumuah = (DurationOrTimePreference) screen.get().findPreference("AdjustJumuah");
        ListView list = screen.get().getListView();
        // A one-element array, so the anonymous observer can count into it.
        int[] notified = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() { notified[0]++; }
        });
        // Binding with no recycled view builds a new row.
        View row = jumuah.getView(null, list);
        assertEquals(0, notified[0]); // a bind that notified would bind the row again, and so on

        row.performClick(); // the mode dialog: Never, Minutes, Time
        // Item 1 of the mode dialog is Minutes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work that the dialog's button posts to the main thread runs before the row is bound
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        // Rebinding the same row shows what the preference now holds.
        jumuah.getView(row, list);
        assertEquals(app.periodNames[3] + " - " + app.get("adjustStr"), ((TextView) row.findViewById(R.id.duration_or_time_mode)).getText().toString());
        // An adjustment of zero is shown as "0" followed by the minutes string.
        assertEquals("0 " + app.get("minutesStr"), ((TextView) row.findViewById(R.id.duration_or_time_value)).getText().toString());
    }

    @Test
    public void theDhuhaAngleBeingPickedSurvivesTheScreenBeingRecreated() throws Exception {
        ActivityController<MyPreferences> screen = open(AppHost.start().get());
        ValuePreference angle = (ValuePreference) screen.get().findPreference("DhuhaAngle");
        // The dialog is opened with no saved state.
        angle.showDialog(null);
        ((ValuePicker) angle.getDialog().findViewById(R.id.value_picker)).setValue(7.5f);
        // recreate destroys the screen and builds a new one from its saved instance state. The
        // value was only moved on the picker, never confirmed.
        screen.recreate();
        // The preference is looked up again, because the earlier reference belongs to the
        // destroyed screen.
        Dialog recreated = ((ValuePreference) screen.get().findPreference("DhuhaAngle")).getDialog();
        assertEquals(7.5f, ((ValuePicker) recreated.findViewById(R.id.value_picker)).getValueFloat(), 0);
    }

    /** A document provider that refuses the app: its grant was revoked. */
    public static class Refusing extends Documents {
        /**
         * Every query fails with a SecurityException, as a provider does when a URI grant has been
         * revoked.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            throw new SecurityException("Permission Denial: no grant for " + uri);
        }
    }

    @Test
    public void aCsvFileWhoseGrantWasRevokedStillOpensTheSettingsAndItsLinkCanBeClearedAndSetAgain() throws Exception {
        MyActivity activity = AppHost.start().get();
        Options options = Options.getInstance();
        options.setLocationMode("locationFromCSVFile");
        options.setCSVFileName("content://revoked.test/document/7");
        // Writes the options at once, so the screen opened below reads a CSV link that the
        // provider will refuse.
        options.saveToXMLFileNOW();
        Robolectric.setupContentProvider(Refusing.class, "revoked.test");
        // Opening has to succeed even though reading the file's name throws.
        ActivityController<MyPreferences> screen = open(activity);
        StringPreference file = (StringPreference) screen.get().findPreference("CSVFileName");
        assertEquals("content://revoked.test/document/7", file.getValue());

        file.setValue(null); // cleared
        // A new link written through the preference reaches Options directly, without the screen
        // closing.
        file.setValue("content://documents.test/document/8");
        assertEquals("content://documents.test/document/8", options.CSVFileName());
    }
}
