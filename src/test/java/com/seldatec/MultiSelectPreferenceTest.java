/*
 * Hosts a MultiSelectPreference keyed SilentModeAllows on a screen built in code inside a bare
 * PreferenceActivity. The test ticks two entries in the preference's dialog and confirms with OK.
 * It then checks the stored string read back through Options and the text the preference gives for
 * its selection.
 */
package com.seldatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiSelectPreferenceTest {

    /**
     * An empty activity, so the test can build its own preference screen.
     */
    public static class SettingsActivity extends PreferenceActivity { }

    @Test
    public void checkedEntriesArePersistedForAlarmBuzzer() {
        AppHost.forgetEarlierApp();
        PreferenceActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
        MultiSelectPreference pref = new MultiSelectPreference(activity, null);
        pref.setKey("SilentModeAllows");
        // entries as MyPreferences sets them
        pref.setEntries(new String[] { "Alarm", "Duaa", "Azan", "Iqama" });
        pref.setEntryValues(new String[] { "alarm", "duaa", "azan", "iqama" });
        screen.addPreference(pref);
        activity.setPreferenceScreen(screen);
        shadowOf(Looper.getMainLooper()).idle();

        // A click on list row 0, the only preference, opens its dialog.
        activity.getListView().performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) pref.getDialog();
        ListView items = dialog.getListView();
        // Rows 2 and 3 tick azan and iqama.
        items.performItemClick(null, 2, 2);
        items.performItemClick(null, 3, 3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Stored as the chosen values, each followed by ';', in entry order.
        assertEquals("azan;iqama;", Options.initialize(activity).SilentModeAllows());
        // Shown as the matching entry labels joined by ", ".
        assertEquals("Azan, Iqama", pref.getSelectedEntries());
    }
}
