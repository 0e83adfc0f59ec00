/*
 * Reads every listed Options getter twice and requires the two readings to match. The first
 * reading is on an empty preference store, where each getter returns its own fallback. The second
 * comes after PreferenceManager.setDefaultValues has written the defaults from the preferences
 * XML. A default stored with a different type than the getter reads makes the second reading
 * throw, and a default with a different value makes the two lists differ.
 */
package com.seldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Needs DurationOrTimePreference, ValuePreference and MultiSelectPreference at run time. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesXmlTest {

    @Test
    public void setDefaultValuesStoresWhatTheOptionsGettersExpect() throws Exception {
        AppHost.forgetEarlierApp();
        Context context = RuntimeEnvironment.getApplication();
        Options o = Options.initialize(context);
        // Suppliers let the same getters be read twice, before and after the defaults are written;
        // the two readings are compared by position, so only the order has to stay the same.
        List<Supplier<Object>> getters = Arrays.asList(o::Language, o::LocationMode, o::Country, o::City,
                o::SelectedLoc, o::Latitude, o::Longitude, o::Elevation, o::TimeZone, o::DaylightSaving,
                o::DetectMethod, o::DistrictLatitude, o::DistrictLongitude, o::CityCalculationMethod,
                o::FajrAndIshaMethod, o::HighLatitudeMethod, o::FajrAngleOrMin, o::IshaAngleOrMin, o::Juristic,
                o::DhuhaAngle, o::AdjustHijri, o::AdjustJumuah, () -> o.Tune(0), () -> o.Tune(1), () -> o.Tune(3),
                () -> o.Tune(4), () -> o.Tune(5), () -> o.Tune(6), o::SilentModeAllows, o::VolumeButtonBehavior,
                o::WeekStartDay, o::HijriCalendarMethod, o::HijriMonthNames, o::GregorianMonthNames, o::Orientation,
                o::FontType, o::FontScale, o::Use24Hrs, o::ShowLocation, o::ShowFullScreen, o::MenuStatement,
                o::TasbeehTime, o::ScreenOnDuringSujood, o::WidgetTransparency, o::WidgetFontScale,
                o::NotifyEverything);
        List<Object> unset = new ArrayList<>();
        getters.forEach(g -> unset.add(g.get()));

        // as MyActivity does on start, with the Application context
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

        // PreferenceManager keeps its defaults in the file named by the package name plus
        // "_preferences"; finding these keys shows the defaults were written at all, without which
        // the two readings would match trivially.
        SharedPreferences prefs = context.getSharedPreferences("com.seldatec_preferences", 0);
        assertTrue(prefs.getAll().keySet().containsAll(Arrays.asList("TimeZone", "Tune6", "NotifyEverything")));
        // the stored types are the ones Options reads (a String Tune6 would throw here), with its defaults
        List<Object> stored = new ArrayList<>();
        getters.forEach(g -> stored.add(g.get()));
        assertEquals(unset, stored);
    }
}
