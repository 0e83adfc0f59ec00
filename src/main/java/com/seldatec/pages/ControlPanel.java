/*
 * Drives the shared chrome around every page through the WebView: the menu dialog, the status line
 * st0, the four navigation slots nav0 to nav3 and a full-screen message overlay. Every public
 * method that writes the WebView first checks activity.webViewFinishedLoading and does nothing
 * before the page has loaded, so callers must invoke it again afterwards. Content is pushed with
 * set and setVisible, and clicks are wired with bind or bindClick and removed with unbind. A
 * method that fills a slot therefore also replaces or clears that slot's click handler. Timed
 * messages revert through a Handler delay that then runs its work on the UI thread.
 */
package com.seldatec.pages;

import android.os.Handler;

import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.Prayers;
import com.seldatec.Qibla;
import com.seldatec.alarm.AlarmBuzzer;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimerTask;

/**
 * Control panel to display navigation menu and the 'what's going on' message box
 */
public class ControlPanel extends Page {

    /**
     * Language the menu labels were last written in; buildMenu compares it with app.languageAbbr
     * and skips all work when they match.
     */
    private String labelsLanguage = "";
    /**
     * True while menuDialog is shown; hideMenu reads it so that calling it on a hidden menu does
     * not open it.
     */
    public boolean menuVisible = false;

    public ControlPanel(MyActivity mTheActivity, MyApplication mTheApp, Options mTheOptions) {
        super(mTheActivity, mTheApp, mTheOptions);
    }

    public void hideStartPage() {
        setVisible("startPage", false);
    }

    public void buildMenu() {
        if (!activity.webViewFinishedLoading) { return; } // build this once WebView is loaded
        if (labelsLanguage.equals(app.languageAbbr)) {
            return;
        }
        // controls and tags are parallel arrays, so entry r of tags labels element r. Reordering
        // either array changes both the labels and which page each item opens.
        String[] controls = {"modernMN","classicMN","detailedMN","monthMN","iqamaMN","audioMN","mosquesMN",
                "qiblaMN", "rakaaMN", "azkarMN", "namesMN","alarmMN", "reminderMN", "calendarMN", "eventsMN", "settingsMN","aboutMN","closeMN"};
        String[] tags = {app.get("modernStr"), app.get("classicStr"), app.get("detailedStr"), app.get("monthStr"),
                app.iqamaStr, app.azanStr, app.get("mosquesStr"), app.get("qiblaStr"), app.get("rakaatStr"),
                app.get("azkarStr"), app.get("namesStr"), app.get("alarmStr"), app.get("reminderStr"), app.get("calStr"),
                app.get("eventsStr"), app.get("settingsStr"), app.get("aboutStr"), app.get("closeStr")};
        for (int r = 0; r < controls.length; r++) {

            set(controls[r] + ".innerHTML", tags[r]);
        }

        // every item but the last ("closeMN") navigates to the page with its index
        for (int r = 0; r < (controls.length - 1); r++) {
            bind(controls[r] + ".parentElement", "callGotoPageDelayed(" + r + ", " + 90 + ");");
        }
        bind("closeMN.parentElement", "callFinishDelayed()");
        // Recorded only after every label and binding is set, so an early return above leaves the
        // next call to do the full build.
        labelsLanguage = app.languageAbbr;
    }

    public void hideMenu() { if (menuVisible) { toggleMenu(); } }
    /**
     * Opening binds menuShadow so a tap outside the dialog calls switchMenu, and it also stops any
     * alarm audio. Closing removes that binding so the shadow stops reacting.
     */
    public void toggleMenu() {
        if (!activity.webViewFinishedLoading) { return; } // build this once WebView is loaded
        if (menuVisible) {
            unbind("menuShadow");
            setVisible("menuDialog", false);
            menuVisible = false;
        } else {
            setVisible("menuDialog", true);
            bind("menuShadow", "switchMenu()");
            menuVisible = true;
            if (app != null) { AlarmBuzzer.stopAudio(app); }
        }
        if (activity.onBackPressedHandler != null) {
            activity.onBackPressedHandler.setupCloseMenuCallback(); // adjust operation of back key
        }
    }

    /**
     * Fills st0 with the idle statement. displayStatusBarMessage schedules this method to replace
     * its message after the delay.
     */
    public void displayStatusBarMenuStatement() {
        if (!activity.webViewFinishedLoading) { return; } // build this once WebView is loaded
        // for the status bar, page 8 is a special page: it shows the name of the current period
        Calendar Now = new GregorianCalendar();
        // Minutes since midnight; for example 14:30 gives 14*60+30 = 870.
        int NowMin = Now.get(Calendar.HOUR_OF_DAY) * 60 + Now.get(Calendar.MINUTE);
        String menuStrNS = "";
        String cfgMS = "";
        if (activity.currentPageID == rakaaPgId) {
            // The first element of the result indexes app.periodNames, naming the period that
            // NowMin falls in.
            int[] pd = Prayers.findCurrentPeriod(NowMin, app.timesInMinutes);
            menuStrNS = app.periodNames[pd[0]];
        } else {
            // determine what to show on the menu and set menuStrNS accordingly
            cfgMS = options.MenuStatement();
            if (cfgMS.equals("Dots")) {
                menuStrNS = ".....";
            } else if (cfgMS.equals("Dashes")) {
                menuStrNS = "---";
            } else if (cfgMS.equals("Qibla")) {
                menuStrNS = app.get("qiblaStr") + " " + Math.round(Qibla.getQiblaDirection(options.Latitude(), options.Longitude())) + "&deg;";
            } else if (cfgMS.equals("Names")) {
                if (app.namesAr == null) {
                    app.readNamesFile();
                }
                // Example: at 14:30, 870 % 99 = 78, so namesAr[78] is shown. The index always
                // stays in 0 to 98.
                int namid = NowMin % 99; // pick 1 of the 99 names of Allah, based on time
                menuStrNS = app.namesAr[namid];
            } else {
                // Any other setting, including an unrecognised one, falls back to the short menu
                // string.
                menuStrNS = app.menuShortStr;
            }
        }
        set("st0.innerHTML", menuStrNS);
        bind("st0", "switchMenu()");
        set("st0.style.color", app.dimblue);
        // cfgMS stays empty on the rakaa page, so italics apply there too unless the language is
        // Arabic.
        if (!app.languageAbbr.equals("ar") && !cfgMS.equals("Names")) { set("st0.style.fontStyle", "italic"); } else { set("st0.style.fontStyle", "initial"); }
    }

    /**
     * erase is a delay in milliseconds. When it is non-zero, the idle statement returns after that
     * delay; zero keeps the message until something else writes st0. color must not be null, and
     * an empty string selects app.dimblue.
     */
    public void displayStatusBarMessage(final String msg, int erase, final String color) {
        if (!activity.webViewFinishedLoading) { return; } // build this once WebView is loaded
        set("st0.innerHTML", msg);
        bind("st0", "stopAudioShowStatus()");
        if (!color.isEmpty()) {
            set("st0.style.color", color);
        } else {
            set("st0.style.color", app.dimblue);
        }

        if (erase != 0) {
            // new Handler() attaches to the calling thread's Looper, so the caller needs one. The
            // TimerTask serves only as the Runnable.
            Handler handler = new Handler();
            handler.postDelayed(new TimerTask() {
                public void run() {
                    activity.runOnUiThread(() -> displayStatusBarMenuStatement());
                }
            }, erase);
        }
        set("st0.style.fontStyle", ""); // reset the font style
    }

    /**
     * The other three slots are emptied and unbound so handlers left by a previous page cannot
     * fire from blank cells.
     */
    public void displayNavigationShortcut(String label, final int pageId) {
        if (!activity.webViewFinishedLoading) { return; } // build this once WebView is loaded
        set("nav0.innerHTML", label);
        set("nav1.innerHTML", "");
        set("nav2.innerHTML", "");
        set("nav3.innerHTML", "");
        bind("nav0", "callGotoPageDelayed(" + pageId + ", " + 1 + ")");
        unbind("nav1");
        unbind("nav2");
        unbind("nav3");
    }

    public void displayNavigationMessage(String message) {
        if (!activity.webViewFinishedLoading) { return; } // build this once WebView is loaded
        set("nav0.innerHTML", message);
        set("nav1.innerHTML", "");
        set("nav2.innerHTML", "");
        set("nav3.innerHTML", "");
        unbind("nav0");
        unbind("nav1");
        unbind("nav2");
        unbind("nav3");
    }

    /**
     * A null callback leaves that slot's label shown but unbound, which turns it into a static
     * caption. bindClick receives zero for its three numeric arguments.
     */
    public void displayNavigation(String label0, final MyActivity.JavaScriptCallback callback0,
                                  String label1, final MyActivity.JavaScriptCallback callback1,
                                  String label2, final MyActivity.JavaScriptCallback callback2,
                                  String label3, final MyActivity.JavaScriptCallback callback3) {
        if (!activity.webViewFinishedLoading) { return; } // build this once WebView is loaded

        set("nav0.innerHTML", label0);
        set("nav1.innerHTML", label1);
        set("nav2.innerHTML", label2);
        set("nav3.innerHTML", label3);

        if (callback0 != null) { bindClick("nav0", 0, 0, 0, callback0); } else { unbind("nav0"); }
        if (callback1 != null) { bindClick("nav1", 0, 0, 0, callback1); } else { unbind("nav1"); }
        if (callback2 != null) { bindClick("nav2", 0, 0, 0, callback2); } else { unbind("nav2"); }
        if (callback3 != null) { bindClick("nav3", 0, 0, 0, callback3); } else { unbind("nav3"); }
    }

    /**
     * Each non-null jsInvoke is bound as a JavaScript statement that runs on click.
     */
    public void displayNavigation(String label0, String jsInvoke0, String label1, String jsInvoke1,
                                  String label2, String jsInvoke2, String label3, String jsInvoke3) {
        if (!activity.webViewFinishedLoading) { return; } // build this once WebView is loaded

        set("nav0.innerHTML", label0);
        set("nav1.innerHTML", label1);
        set("nav2.innerHTML", label2);
        set("nav3.innerHTML", label3);

        if (jsInvoke0 != null) { bind("nav0", jsInvoke0); } else { unbind("nav0"); }
        if (jsInvoke1 != null) { bind("nav1", jsInvoke1); } else { unbind("nav1"); }
        if (jsInvoke2 != null) { bind("nav2", jsInvoke2); } else { unbind("nav2"); }
        if (jsInvoke3 != null) { bind("nav3", jsInvoke3); } else { unbind("nav3"); }
    }

    /**
     * Any id outside 0 to 3 is ignored.
     */
    public void performNavigationClick(int id) {
        if (id >= 0 && id <= 3) {
            performElementClick("nav" + id);
        }
    }

    /**
     * An empty color keeps the overlay's previous colour. A non-zero erase returns to the current
     * page after that many milliseconds.
     */
    public void showBigMessage(String msg, int erase, String color) {
        if (!activity.webViewFinishedLoading) { return; } // build this once WebView is loaded
        activity.hideCurrentPage();
        set("bigMessageContent.innerHTML", msg);
        bind("bigMessageContent", "stopAudioGotoCurrentPage()");
        setVisible("bigMessage", true);
        if (!color.equals("")) {
            set("bigMessageContent.style.color", color);
        }

        if (erase != 0) {
            Handler handler = new Handler();
            handler.postDelayed(new TimerTask() {
                public void run() {
                    activity.runOnUiThread(() -> activity.gotoCurrentPage());
                }
            }, erase);
        }

    }

    /**
     * Only hides the overlay; the page that showBigMessage hid is not shown again here.
     */
    public void hideBigMessage() {
        setVisible("bigMessage", false);
    }

}
