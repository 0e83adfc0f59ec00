/*
 * Drives two screens of MyActivity from a test. The first test sends a touch-driven leftward swipe
 * to the month page and checks which JavaScript the browser last ran. The second test invokes the
 * sound callback of the first alarm's editor and opens the picker activity with the intent it
 * started. It then taps a row and reads the saved choice back through Alarm.getAlarm.
 */
package com.seldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.seldatec.alarm.Alarm;
import com.seldatec.ringtone.RingtonePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void swipeLeftOnTheMonthPageClicksNextMonth() {
        MyActivity activity = AppHost.start().get();
        activity.gotoPage(3);
        long t = SystemClock.uptimeMillis();
        // dx is 150 density-independent pixels in screen pixels. With density 2, dx is 300: the
        // finger goes down at x=310 and lifts at x=10, 300 pixels to the left, at mid-height.
        float y = activity.browser.getHeight() / 2f, dx = 150 * activity.getResources().getDisplayMetrics().density;
        // The three events share a down time t and are spread 100 ms apart, so the view sees a
        // single gesture of down, move and up.
        activity.browser.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, dx + 10, y, 0));
        activity.browser.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 60, y, 0));
        activity.browser.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, y, 0));
        // The swipe is judged only by its effect: the page is asked to run the click handler of
        // nav2 with nav2 as `this`.
        assertTrue(shadowOf(activity.browser).getLastEvaluatedJavascript().contains("nav2.onclick.apply(nav2)"));
    }

    @Test
    public void ringtonePickerSavesTheTappedSoundIntoTheAlarm() {
        MyActivity activity = AppHost.start().get();
        activity.gotoPage(1000); // the editor of the first alarm
        // The three zeros are simply the arguments the callback is run with here. Its effect is to
        // start an activity, which the next lines capture.
        activity.boundCallbacks.get("soundAE").run(0, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtonePickerActivity.class.getName(), intent.getComponent().getClassName());

        // The picker is built from the very intent the editor started, so any extras the editor
        // put in it reach the picker.
        RingtonePickerActivity picker = Robolectric.buildActivity(RingtonePickerActivity.class, intent).setup().get();
        ListView list = picker.findViewById(R.id.dummy_list);
        list.performItemClick(null, 3, 3); // header, Silent, Makkah, Madina
        Alarm alarm = Alarm.getAlarm(1000);
        // Row position 3 stores the URI built from the raw resource madina into alarm 1000, the
        // alarm whose editor opened the picker.
        assertEquals(Alarm.buildAudioUriFromFileRawID(R.raw.madina), alarm.audioUri);
        // The stored title is the application string looked up under "audioOptions1", not the file
        // name.
        assertEquals(((MyApplication) activity.getApplication()).get("audioOptions1"), alarm.audioTitle);
    }
}
