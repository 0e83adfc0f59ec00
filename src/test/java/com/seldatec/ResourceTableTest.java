/*
 * Checks app resources against the way the code uses them. This covers the app name, a versionName
 * that parses as a number, the view types inside layouts that the code casts to, and the font-size
 * themes. It follows each home-screen widget from its manifest receiver through its provider XML
 * to a layout applied by RemoteViews. It also checks how preference keys nest under LocationScr
 * and that the raw sounds open through resource URIs. Each test reads straight from the
 * Application context and starts no activity, so the tests share no state and can run in any
 * order.
 */
package com.seldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {

    /**
     * Namespace of the android: attributes, needed because XmlResourceParser looks attributes up
     * by namespace and name together.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appResourcesResolve() throws Exception {
        assertEquals("com.seldatec", context.getPackageName());
        assertEquals("Prayers Gadget", context.getString(R.string.app_name));
        // MyActivity reads versionName as a number; 6.4 and above skip the upgrade branch
        assertTrue(Double.parseDouble(context.getPackageManager().getPackageInfo("com.seldatec", 0).versionName) >= 6.4);
        // Inflated without a parent, so only the layout's own view tree is searched.
        View row = LayoutInflater.from(context).inflate(R.layout.file_details, null);
        assertNotNull(row.findViewById(R.id.file_details_img));
        assertNotNull(context.getDrawable(R.drawable.folder));
    }

    @Test
    public void screenLayoutsHoldTheViewsTheCodeCasts() {
        View config = LayoutInflater.from(context).inflate(R.layout.widget_config, null);
        assertTrue(config.findViewById(R.id.widget_config) instanceof LinearLayout);
        assertTrue(config.findViewById(R.id.notify_everything) instanceof Switch);
        assertTrue(config.findViewById(R.id.go_to_settings) instanceof Button);
        assertTrue(config.findViewById(R.id.done) instanceof Button);
        View pref = LayoutInflater.from(context).inflate(R.layout.pref_duration_or_time, null);
        // An id absent from widget_config is looked for in pref_duration_or_time instead, and
        // wherever it sits the view must be a TextView or a subclass of it.
        for (int id : new int[] {R.id.widget_font_size, R.id.widget_transparency, R.id.widget_freezing,
                R.id.disable_optimizer, R.id.and_str, R.id.widget_freezing_2, R.id.duration_or_time_title,
                R.id.duration_or_time_mode, R.id.duration_or_time_value})
            assertTrue((config.findViewById(id) == null ? pref : config).findViewById(id) instanceof TextView);
        for (int id : new int[] {R.id.duration_or_time_mode_frame, R.id.duration_or_time_separator,
                R.id.duration_or_time_value_frame})
            assertNotNull(pref.findViewById(id));

        // MyApplication.applyAndroidFontSizeToActivity's themes: the size in the name, an action bar for
        // MyPreferences' menu, dark for night mode; ArrayAdapter needs simple_list_item's root TextView
        for (int size : new int[] {12, 14, 16, 18, 19, 20, 21, 22, 23, 24, 26}) {
            for (String mode : new String[] {"Dark", "Light"}) {
                Context themed = new ContextThemeWrapper(context, context.getResources()
                        .getIdentifier("FontSize" + size + mode, "style", "com.seldatec"));
                TextView item = (TextView) new ArrayAdapter<>(themed, R.layout.simple_list_item, Arrays.asList("x"))
                        .getView(0, null, new FrameLayout(themed));
                // The item's text size in pixels must equal the size in sp times scaledDensity,
                // e.g. 16 sp at a scaledDensity of 2.0 gives 32 px, within 0.01 px.
                assertEquals(size * context.getResources().getDisplayMetrics().scaledDensity, item.getTextSize(), 0.01f);
                TypedArray a = themed.obtainStyledAttributes(
                        new int[] {android.R.attr.windowActionBar, android.R.attr.isLightTheme});
                // Both attributes read as false when the theme leaves them out, so an unset
                // windowActionBar fails here and an unset isLightTheme passes only for Dark.
                assertTrue(a.getBoolean(0, false));
                assertEquals(mode.equals("Light"), a.getBoolean(1, false));
                a.recycle();
            }
        }
    }

    @Test
    public void widgetsApplyThroughRemoteViewsWithExactlyTheIdsWidgetWrites() throws Exception {
        // Ids of four parts a widget may show: the prayer table, the remaining time, the place and
        // dates, and the clock. The first id of each of the first two groups must be a ViewGroup
        // container, and every other id a TextView.
        int[][] groups = {
                {R.id.prayertimes, R.id.fajrlabel, R.id.fajrtime, R.id.sunriselabel, R.id.sunrisetime, R.id.duhrlabel,
                        R.id.duhrtime, R.id.asrlabel, R.id.asrtime, R.id.maghriblabel, R.id.maghribtime,
                        R.id.ishalabel, R.id.ishatime},
                {R.id.remainingtime, R.id.hour, R.id.hourstring, R.id.minute, R.id.minutestring, R.id.nextprayer},
                {R.id.location, R.id.hijri, R.id.gregorian},
                {R.id.clock, R.id.clock_ampm_l, R.id.clock_ampm_r}};
        // widget class, provider xml, layout, root id, which of the groups it holds
        Object[][] widgets = {
                {"ClassicWidget", R.xml.widget_classic, R.layout.widget_classic, R.id.widgetclassic, "1111"},
                {"WideWidget", R.xml.widget_wide, R.layout.widget_wide, R.id.widgetwide, "1000"},
                {"TallWidget", R.xml.widget_tall, R.layout.widget_tall, R.id.widgettall, "1110"},
                {"ShortWidget", R.xml.widget_short, R.layout.widget_short, R.id.widgetshort, "1000"},
                {"SmallWidget", R.xml.widget_small, R.layout.widget_small, R.id.widgetsmall, "0100"}};
        for (Object[] w : widgets) {
            int xml = (Integer) w[1], layout = (Integer) w[2];
            // Character g of holds is '1' when the layout has group g, e.g. SmallWidget's "0100"
            // has only the remaining-time group, and no id of the other three groups may be found
            // in it.
            String holds = (String) w[4];
            // manifest receiver -> provider xml -> initialLayout, which widget/Widget.java compares
            assertEquals(xml, context.getPackageManager().getReceiverInfo(new ComponentName(context,
                    "com.seldatec.widget." + w[0]), PackageManager.GET_META_DATA).metaData.getInt("android.appwidget.provider"));
            XmlResourceParser parser = context.getResources().getXml(xml);
            // Skips to the first start tag, the provider's root element, whose attributes are read
            // next.
            while (parser.next() != XmlResourceParser.START_TAG) { }
            assertEquals(layout, parser.getAttributeResourceValue(ANDROID, "initialLayout", 0));
            assertEquals("com.seldatec.widget.WidgetConfig", parser.getAttributeValue(ANDROID, "configure"));

            RemoteViews views = new RemoteViews("com.seldatec", layout);
            views.setInt(R.id.background, "setImageAlpha", 153);
            // The view turned right-to-left is the prayer table when the layout has one, otherwise
            // the remaining-time group, which is the case only for SmallWidget.
            int mirroredId = holds.charAt(0) == '1' ? R.id.prayertimes : R.id.remainingtime;
            views.setInt(mirroredId, "setLayoutDirection", 1);
            // apply inflates the layout and replays the two setInt calls on the inflated views.
            View root = views.apply(context, new FrameLayout(context));
            assertEquals((int) (Integer) w[3], root.getId());
            assertEquals(153, ((ImageView) root.findViewById(R.id.background)).getImageAlpha());
            assertTrue(root.findViewById(R.id.statusbar) instanceof TextView);
            for (int g = 0; g < groups.length; g++) {
                for (int i = 0; i < groups[g].length; i++) {
                    View v = root.findViewById(groups[g][i]);
                    if (holds.charAt(g) == '0') assertNull(v);
                    else assertTrue(i == 0 && g < 2 ? v instanceof ViewGroup : v instanceof TextView);
                }
            }
            // supportsRtl lets Arabic's setLayoutDirection(1) take effect
            root.measure(0, 0);
            // setLayoutDirection(1) sets LAYOUT_DIRECTION_RTL, whose value is 1; measuring the
            // root first lets the direction resolve before getLayoutDirection reports it.
            assertEquals(View.LAYOUT_DIRECTION_RTL, root.findViewById(mirroredId).getLayoutDirection());
        }
    }

    @Test
    public void preferenceKeysSitWhereMyPreferencesLooksForThem() throws Exception {
        XmlResourceParser parser = context.getResources().getXml(R.xml.preferences);
        List<String> location = new ArrayList<>();
        int depth = 0, locationDepth = -1;
        // depth counts open elements; locationDepth holds LocationScr's depth while inside it and
        // -1 otherwise, so only its direct children, one level deeper, are collected.
        for (int e = parser.next(); e != XmlResourceParser.END_DOCUMENT; e = parser.next()) {
            // The post-decrement compares before closing, so the end tag that brings depth back
            // down from LocationScr's own depth ends the collection.
            if (e == XmlResourceParser.END_TAG && depth-- == locationDepth) locationDepth = -1;
            if (e != XmlResourceParser.START_TAG) continue;
            String key = parser.getAttributeValue(ANDROID, "key");
            assertNotNull(parser.getName(), key); // updatePrefsSummary calls key.equals on each
            // With locationDepth at -1 this needs depth 0, which an incremented depth never is;
            // with LocationScr at depth 2, its children at depth 3 are added and grandchildren at
            // depth 4 are not.
            if (++depth == locationDepth + 1) location.add(key);
            // Checked after the add, so LocationScr itself never enters the list.
            if (key.equals("LocationScr")) locationDepth = depth;
        }
        // setLocationMode empties LocationScr and adds back only these
        assertEquals(Arrays.asList("LocationMode", "Country", "City", "SelectedLoc", "CSVFileName", "Latitude",
                "Longitude", "Elevation", "DistrictLatitude", "DistrictLongitude", "CityCalculationMethod"), location);
    }

    @Test
    public void eachRawSoundResolvesThroughTheUriAlarmStores() throws Exception {
        int[] sounds = {R.raw.alarm1, R.raw.alarm2, R.raw.alqods, R.raw.duaa, R.raw.fajr, R.raw.fallbackring,
                R.raw.iqama, R.raw.madina, R.raw.makkah, R.raw.takbeer};
        Set<Integer> distinct = new HashSet<>();
        // Each sound must start with "OggS", the capture pattern that opens every Ogg page, and a
        // hash of its whole content is kept.
        for (int id : sounds) {
            // Alarm.buildAudioUriFromFileRawID: android.resource://com.seldatec/<id>
            try (InputStream in = context.getContentResolver().openInputStream(
                    Uri.parse("android.resource://com.seldatec/" + id))) {
                byte[] data = in.readAllBytes();
                assertEquals("OggS", new String(data, 0, 4, "US-ASCII"));
                distinct.add(Arrays.hashCode(data));
            }
        }
        // As many distinct hashes as sounds means no two ids resolve to the same content.
        assertEquals(sounds.length, distinct.size());
    }
}
