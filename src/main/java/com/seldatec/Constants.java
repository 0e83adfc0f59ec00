/*
 * Shared string keys naming the update, notify and display settings.
 */
package com.seldatec;

public class Constants {

    public static final String SETTING_UPDATE = "prefs_update";
    public static final String SETTING_NOTIFY = "prefs_notify";

    public static final String SETTING_DISPLAY = "prefs_display";

}
