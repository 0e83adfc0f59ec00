/*
 * Checks two behaviours of a started MyActivity. A long press on the WebView shows the menu, and
 * back hides it without finishing the activity. Settings changed while the activity is paused, in
 * the way the settings screen changes them and saved at once, take effect on resume in the status
 * line st0 and the menu labels.
 */
package com.seldatec;

import static com.seldatec.AppHost.sent;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The menu that a long press opens and back closes, and the status line that the settings choose. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndStatusLineTest {

    @Test
    public void longPressOpensTheMenuAndBackClosesIt() {
        MyActivity activity = AppHost.start().get();
        // the WebView's own long press ends in its OnLongClickListener
        shadowOf(activity.browser).getOnLongClickListener().onLongClick(activity.browser);
        assertTrue(activity.controlPanel.menuVisible);
        assertTrue(sent("menuDialog.style.display = '';"));
        AppHost.back(activity);
        assertFalse(activity.controlPanel.menuVisible);
        assertTrue(sent("menuDialog.style.display = 'none';"));
        // Back with the menu open only closes the menu; it does not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void statusLineShowsTheNameOfTheMinuteOrTheQiblaAndTheMenuTheNewLanguage() {
        ActivityController<MyActivity> controller = AppHost.start();
        MyApplication app = (MyApplication) controller.get().getApplication();
        controller.pause();
        Options.getInstance().setMenuStatement("Names"); // as the settings screen does
        Options.getInstance().setLanguage("ar");
        Options.getInstance().saveToXMLFileNOW();
        AppHost.scripts.setLength(0);
        // The minute is read on both sides of resume because the status may be drawn in either
        // minute. The name used is minute % 99; for example, 13:05 is 785, and 785 % 99 = 92.
        int before = minuteOfDay();
        controller.resume();
        int after = minuteOfDay();

        // Takes the last st0.innerHTML script up to its line end, so earlier status writes are
        // ignored.
        String status = AppHost.scripts.substring(AppHost.scripts.lastIndexOf("st0.innerHTML")).split("\n")[0];
        assertTrue(status, status.equals("st0.innerHTML='" + app.namesAr[before % 99] + "';")
                || status.equals("st0.innerHTML='" + app.namesAr[after % 99] + "';"));
        assertTrue(sent("st0.style.fontStyle='initial';"));
        assertTrue(sent("azkarMN.innerHTML='" + app.get("azkarStr") + "';"));
        assertTrue(sent("contentWrapper.style.direction='rtl';"));

        controller.pause(); // the Qibla of the place, with the Qibla page not yet opened
        Options.getInstance().setMenuStatement("Qibla");
        Options.getInstance().saveToXMLFileNOW();
        controller.resume();
        // The Qibla bearing is rounded to whole degrees, which is how it appears before &deg; in
        // the status.
        long qibla = Math.round(Qibla.getQiblaDirection(Options.getInstance().Latitude(), Options.getInstance().Longitude()));
        assertTrue(sent("st0.innerHTML='" + app.get("qiblaStr") + " " + qibla + "&deg;';"));
    }

    /**
     * Minute of the day, from 0 to 1439.
     */
    private static int minuteOfDay() {
        Calendar now = new GregorianCalendar();
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }
}
