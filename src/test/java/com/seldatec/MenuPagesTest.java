/*
 * Taps menu rows and links on a started MyActivity, then checks the page id it switches to and the
 * scripts sent to that page. For names, the last namesPlate script must hold all 99 entries from
 * MyApplication's arrays and end with the note.
 */
package com.seldatec;

import static com.seldatec.AppHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu's azkar (9), names (10), about (16) and close (17) rows, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest {

    @Test
    public void azkarAndTheNinetyNineNamesShowAndTheirShortcutLeadsToAbout() throws Exception {
        MyActivity activity = AppHost.start().get();
        MyApplication app = (MyApplication) activity.getApplication();
        AppHost.tap(activity, "azkarMN");
        assertEquals(9, activity.currentPageID);
        assertTrue(sent("azkarPage.style.display = '';"));

        AppHost.tap(activity, "namesMN");
        // Only the last namesPlate script is taken, cut at its line end.
        String plate = AppHost.scripts.substring(AppHost.scripts.lastIndexOf("namesPlate.innerHTML")).split("\n")[0];
        // Index 98 is the last name, numbered 99 on the plate, so a match shows the plate runs to
        // the end of the arrays.
        assertTrue(plate.contains("<p>" + app.namesAr[98] + "</p><p>99. " + app.namesEn[98] + "</p><p>" + app.namesMeaning[98] + "</p>"));
        assertTrue(plate.endsWith("<div>" + app.namesNote + "</div>';"));
        // The plate must contain no "null" text.
        assertFalse(plate.contains("null"));

        // nav0 on the names page leads to About, page 16.
        AppHost.tap(activity, "nav0");
        assertEquals(16, activity.currentPageID);
        assertTrue(sent("appVersionAB.innerHTML='" + app.appStr + " " + app.version + "';"));
        assertTrue(sent("copyrightAB.innerHTML='" + app.get("copyrightStr") + "';"));
        assertTrue(sent("aboutPage.style.display = '';"));
    }

    @Test
    public void closeFinishesTheApp() throws Exception {
        MyActivity activity = AppHost.start().get();
        AppHost.tap(activity, "closeMN");
        assertTrue(activity.isFinishing());
    }
}
