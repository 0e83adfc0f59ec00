package com.seldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every element the pages write to through MyActivity.runJavaScript exists once in www/index.html,
 * and the page containers start hidden inline, since Page.setVisible only clears the inline display.
 * Robolectric's WebView runs no JavaScript, so the scripts sent to it are recorded and read.
 */
@RunWith(RobolectricTestRunner.class)
public class PageIdsTest {

    @Test
    public void everyIdThePagesAddressIsInThePageOnce() throws Exception {
        MyActivity activity = AppHost.start().get();
        // mute alarms (9500) open their editor only with Do Not Disturb access
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        // every page but 6 and 15 (other apps or activities), and the editor of each alarm kind
        for (int page : new int[] {0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 16, 1000, 3000, 6000, 7000, 9500}) {
            // Each page sends its scripts, and AppHost.scripts records them.
            activity.gotoPage(page);
        }
        // The menu and the big message write their own elements, and empty arguments are enough to
        // send those scripts.
        activity.controlPanel.toggleMenu();
        activity.controlPanel.showBigMessage("", 0, "");

        String scripts = AppHost.scripts.toString();
        String html;
        try (InputStream in = activity.getAssets().open("www/index.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // ids that the scripts themselves create inside innerHTML (rak'a log, calendar footer)
        Set<String> generated = find("\\bid=\"?(\\w+)", scripts);
        // elements are named as bare globals in the script text outside its string literals
        Set<String> addressed = find("(?<![\\w.])([A-Za-z_]\\w*)\\.(?:innerHTML|style|onclick|className|checked|parentElement)",
                scripts.replaceAll("'[^']*'|\"[^\"]*\"", ""));
        // These helpers take an id as a quoted first argument, which the literal stripping above
        // removes, so they are read from the raw scripts.
        addressed.addAll(find("(?:setRangeSlider|touchScrollVer)\\('(\\w+)'", scripts));
        // The pattern also catches document itself, which is no element of the page.
        addressed.remove("document");
        // Created ids exist only once a script runs, so the page need not hold them.
        addressed.removeAll(generated);
        // A low count means few scripts were recorded, and the loops below would then pass on
        // almost nothing.
        assertTrue("scripts recorded: " + addressed.size(), addressed.size() > 250);
        // Exactly one quoted id="…" for each, so the bare global names a single element.
        for (String id : addressed) assertEquals(id, 1, count("\\bid=\"" + id + "\"", html));
        // A created id that is also in the page would exist twice once the script runs.
        for (String id : generated) assertEquals(id, 0, count("\\bid=\"" + id + "\"", html));

        for (String id : ("modernPage classicPage detailedPage iqamaPage monthPage audioPage qiblaPage rakaaPage azkarPage"
                + " namesPage alarmsPage reminderPage calendarPage eventsPage aboutPage alarmEditor menuDialog bigMessage").split(" ")) {
            // [^>]* keeps the match inside the opening tag, so display:none must be in that div's
            // own inline style.
            assertTrue(id, Pattern.compile("<div id=\"" + id + "\"[^>]*style=\"display:none\"").matcher(html).find());
        }
    }

    private static Set<String> find(String regex, String text) {
        // Sorted and without duplicates, so each id is asserted once and failures come in order.
        Set<String> found = new TreeSet<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) found.add(m.group(1));
        return found;
    }

    private static int count(String regex, String text) {
        int n = 0;
        // Counts non-overlapping matches from the start of the text.
        for (Matcher m = Pattern.compile(regex).matcher(text); m.find(); ) n++;
        return n;
    }
}
