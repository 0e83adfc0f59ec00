package com.seldatec;

import static com.seldatec.AppHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.seldatec.alarm.Alarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The audio page: a prayer's slot opens its alarm editor, and the page shows what was set there. */
@RunWith(RobolectricTestRunner.class)
public class AudioPageTest {

    @Test
    public void anIqamaSetInItsEditorShowsOnTheAudioAndIqamaPages() throws Exception {
        MyActivity activity = AppHost.start().get();
        MyApplication app = (MyApplication) activity.getApplication();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppHost.tap(activity, "audioMN");
        assertTrue(sent("audioPage.style.display = '';"));
        AppHost.tap(activity, "iqamaAD3");
        assertEquals(7003, activity.currentPageID);
        activity.boundCallbacks.get("activateSA").run(1, 1, 0); // the checkbox ticked
        AppHost.scripts.setLength(0);
        AppHost.tap(activity, "nav0"); // close
        assertEquals(5, activity.currentPageID);
        assertTrue(sent("iqamaAD3.innerHTML='" + Alarm.getAlarm(7003).summary(app, activity.format24) + "';"));
        assertTrue(sent("nav0.innerHTML='" + app.get("audioStr") + " 1" + app.commaStr + " " + app.get("muteOptions0") + " 0';"));
        // Dhuhr's iqama, 5 minutes after its azan by default
        AppHost.tap(activity, "iqamaMN");
        assertTrue(sent("iqamaIQ3.innerHTML='" + Clock.formatClockNS(app.timesInMinutes[1][3] + 5, activity.format24) + "';"));
    }
}
