package com.seldatec.pages;

import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;

public class AboutPage extends Page {

    private String labelsLanguage = "";

    // ************************************************************************************************
    // Object creation & destruction
    // ************************************************************************************************

    public AboutPage(MyActivity activity, MyApplication app, Options options) {
        super(activity, app, options);
    }

    // ************************************************************************************************
    // Public access functions
    // ************************************************************************************************

    // makes this page and its shortcut visible, or invisible
    public void setVisible(boolean visible) {
        if (visible) {
            // Labels are refreshed only when showing the page, not when hiding it.
            build();
            activity.controlPanel.displayNavigationShortcut(app.appStr, Page.aboutPgId);
        }

        setVisible("aboutPage", visible);
    }

    // ************************************************************************************************
    // Private helpers for building or rebuilding this page
    // ************************************************************************************************

    // sets the version number, and the page labels to current language
    private void build() {

        // Setting labels before the web view has loaded would have nothing to write into;
        // returning here leaves labelsLanguage unchanged, so the next setVisible(true) retries.
        if (!activity.webViewFinishedLoading) return;

        // The empty initial value never equals a loaded language abbreviation, so the first build
        // always fills the labels; after that, labels are rewritten only when the language
        // changes.
        if ( labelsLanguage.equals(app.languageAbbr) ) return;  // nothing to do - page labels already in current language

        set( "appVersionAB.innerHTML", app.appStr+" "+app.version);
        set( "appTargetAB.innerHTML", "(Android)" );
        set( "copyrightAB.innerHTML", app.get("copyrightStr") );
        set( "developerAB.innerHTML", app.get("developerStr") );
        set( "makeDuaaAB.innerHTML", app.get("makeDuaaStr") );
        set( "websiteAB.innerHTML", app.get("websiteStr") );
        set( "emailAB.innerHTML", app.get("emailStr") );

        // Recorded only after every label is set, so an early return above never marks the page as
        // built.
        labelsLanguage = app.languageAbbr;
    }

}
