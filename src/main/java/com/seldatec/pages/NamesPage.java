package com.seldatec.pages;

import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;

/**
 * Names of Allah page
 */
public class NamesPage extends Page {
    /**
     * Set once and never reset, so a language change does not refresh the names.
     */
    private boolean namesPageHasBeenBuilt = false;

    public NamesPage(MyActivity mTheActivity, MyApplication mTheApp, Options mTheOptions) {
        super(mTheActivity, mTheApp, mTheOptions);
    }

    public void setVisible(boolean isVisible) {
        if (isVisible) {
            build();
            // restore nav for this page
            activity.controlPanel.displayNavigationShortcut(app.appStr, Page.aboutPgId);
        }
        setVisible("namesPage", isVisible);
    }

    // prepare names text for rendering, if it's not done already
    private void build() {
        if (!activity.webViewFinishedLoading) { return; } // build this once WebView is loaded
        if (namesPageHasBeenBuilt) {
            return;
        } // already built

        if (app.namesAr == null) {
            app.readNamesFile();
        } // load names from file if not loaded yet

        // 7000 is only an initial capacity; the builder grows past it if needed.
        StringBuilder sb = new StringBuilder(7000);
        // i is incremented inside the append, so the number shown runs 1..99 while the arrays are
        // read at 0..98.
        for (int i = 0; i < 99; ) {
            sb.append("<p>").append(app.namesAr[i]).append("</p><p>").append(++i).append(". ").append(app.namesEn[i - 1]).append("</p><p>").append(app.namesMeaning[i - 1]).append("</p>");
        }
        set("namesPlate.innerHTML", sb.append("<br><div>").append(app.namesNote).append("</div>").toString());
        // Set only after a full build, so an early return because the WebView is not loaded leaves
        // it false for a retry.
        namesPageHasBeenBuilt = true;
    }

}
