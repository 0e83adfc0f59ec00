package com.seldatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListAdapter;

import ipapi.IpApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The README's start command, not part of the test run: starts the app in its host on fresh
 * preferences with the address-lookup stand-in running, answers the first-run dialogs (language index from -Dlanguage, 1 = English), then
 * starts it again on the stored preferences, and prints what the app showed each time.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // the address lookup of the first run goes to the stand-in (the build points http.proxyPort at it)
        IpApiServer lookup = new IpApiServer(Integer.getInteger("http.proxyPort"), "stubs/ipapi/ranges.csv");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the lookup's task runs within the run
        ActivityController<MyActivity> first = AppHost.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("== First start, fresh preferences: the language dialog");
        ListAdapter languages = dialog.getListView().getAdapter();
        for (int i = 0; i < languages.getCount(); i++) System.out.println(i + " " + languages.getItem(i));
        dialog.getListView().performItemClick(null, Integer.getInteger("language", 1), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        print("page after the first-run dialogs");
        first.pause().stop().destroy();

        AppHost.scripts.setLength(0);
        ActivityController<MyActivity> second = AppHost.start();
        print("Second start, stored preferences: the saved page " + Options.getInstance().CurrentPageIndex());
        second.pause().stop().destroy();
        lookup.close();
    }

    /** One statement a line: a ';' ends one only outside quotes. */
    private static void print(String title) {
        System.out.println("== " + title);
        char quote = 0;
        StringBuilder line = new StringBuilder();
        for (char c : AppHost.scripts.toString().replace("javascript:", "").toCharArray()) {
            if (c == '\n') continue;
            line.append(c);
            if (quote == 0 && (c == '\'' || c == '"')) quote = c;
            else if (c == quote) quote = 0;
            else if (quote == 0 && c == ';') {
                System.out.println(line.toString().trim());
                line.setLength(0);
            }
        }
    }
}
