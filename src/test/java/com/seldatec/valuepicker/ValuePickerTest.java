/*
 * Builds a ValuePicker in a bare activity with limits 0 to 50 and a "min" suffix. It drags the
 * seek bar and clicks "+", then checks both getValue and the shown text. The inner views are
 * reached by child position, so the test depends on the picker's layout order.
 */
package com.seldatec.valuepicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ValuePickerTest {

    @Test
    public void dragAndPlusSetTheReturnedValue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // set up as MyActivity.displayValuePickerDialog does
        ValuePicker picker = new ValuePicker(activity);
        picker.setTxtSize(20);
        picker.setLimits(0, 50);
        picker.setTrackProperties(2, Color.parseColor("#607D8B"), Color.parseColor("#48788f"));
        picker.setSectionProperties(4, Color.parseColor("#48788f"), 14, 2, false);
        picker.setSuffix("min");
        picker.setValue(80);
        assertEquals(50, picker.getValue()); // clamped to the limits
        activity.setContentView(picker);
        // Running the main looper lays the picker out, which gives the seek bar the width used to
        // find its middle.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup firstRow = (ViewGroup) picker.getChildAt(0);
        // The value label is the second child of the first row's third child; the seek bar is the
        // picker's second child.
        TextView valueText = (TextView) ((ViewGroup) firstRow.getChildAt(2)).getChildAt(1);
        View seekBar = picker.getChildAt(1);
        float middle = seekBar.getWidth() / 2f;
        // Press near the left end, drag to the middle and release there; the middle of the range 0
        // to 50 is 25.
        touch(seekBar, MotionEvent.ACTION_DOWN, 1);
        touch(seekBar, MotionEvent.ACTION_MOVE, middle);
        touch(seekBar, MotionEvent.ACTION_UP, middle);
        assertEquals(25, picker.getValue());
        assertEquals("25 min", valueText.getText().toString());

        firstRow.getChildAt(4).performClick(); // "+"
        // The "+" change shows up only after the main looper has run for 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(26, picker.getValue());
        assertEquals("26 min", valueText.getText().toString());
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Touches at a third of the view's height, so the point lies inside the bar.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 3f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
