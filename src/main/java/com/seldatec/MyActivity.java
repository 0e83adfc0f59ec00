/*
 * Hosts one full-screen WebView that loads the bundled HTML app and links it to native page
 * controllers, location detection and dialogs. Script in the page calls the "activity" bridge,
 * whose methods repost work to the UI thread; native dialogs send their results back through
 * callbacks looked up by name in boundCallbacks. Navigation goes through gotoPage, which hides the
 * page named by the shared currentPageID, updates that ID and shows the new page. Location
 * detection runs from autoDetectLocation through stored readings, a single provider update or an
 * Internet lookup into parseLocation, which rewrites the location options and refreshes pages,
 * widgets and alarms. Nothing is navigated until onPageFinished sets webViewFinishedLoading; each
 * onResume starts a minute ticker that onPause cancels, and onPause also saves the page index.
 */
package com.seldatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.seldatec.alarm.Alarm;
import com.seldatec.alarm.AlarmBuzzer;
import com.seldatec.alarm.AlarmLabels;
import com.seldatec.alarm.AlarmNotifications;
import com.seldatec.alarm.AlarmStateManager;
import com.seldatec.pages.AboutPage;
import com.seldatec.pages.AlarmEditor;
import com.seldatec.pages.AlarmsPage;
import com.seldatec.pages.AudioPage;
import com.seldatec.pages.AzkarPage;
import com.seldatec.pages.CalendarPage;
import com.seldatec.pages.ControlPanel;
import com.seldatec.pages.EventsPage;
import com.seldatec.pages.MonthPage;
import com.seldatec.pages.NamesPage;
import com.seldatec.pages.Page;
import com.seldatec.pages.QiblaPage;
import com.seldatec.pages.RakaaPage;
import com.seldatec.pages.ReminderPage;
import com.seldatec.pages.TimePages;
import com.seldatec.valuepicker.ValuePicker;
import com.seldatec.widget.Widget;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class  MyActivity extends Activity {

    /**
     * Gates most diagnostic logging; the calls in onPause, onPageFinished and parseLocation log
     * whether or not it is set.
     */
    private final boolean DEBUG = true;
    private final String TAG = "PG::MyActivity";

    /**
     * Created in onCreate and used by every page controller and by runJavaScript; the bridge
     * methods post their work onto this view's UI-thread queue.
     */
    public MyWebView browser;
    MyApplication app;
    Options options;

    /**
     * Reloaded from options in each onResume; displayTimePickerDialog reads it to choose the
     * 24-hour or 12-hour picker.
     */
    public boolean format24 = false;
    /**
     * ID of the page on screen. IDs below Page.MaxPages are normal pages, and reserved alarm IDs
     * mean the alarm editor. It is restored from options in onPageFinished, changed by gotoPage
     * and saved back in onPause.
     */
    public int currentPageID;
    /**
     * Stays false until onPageFinished runs. While it is false, gotoPage returns at once and
     * onResume skips redrawing, so no page is shown before the HTML has loaded.
     */
    public boolean webViewFinishedLoading = false;

    /**
     * Obtained in onCreate; autoDetectLocation queries and requests from it, and onPause removes
     * the onLocation listener from it.
     */
    private LocationManager locationManager = null;

    /**
     * Matched in onRequestPermissionsResult to retry location detection after the user answers the
     * system prompt.
     */
    private static final int LocationPermissionRequestCode = 101;

    /**
     * Matched in onActivityResult so that locale and page refreshes run only on return from the
     * preferences screen.
     */
    private static final int GoingToSettingsPageRequestCode = 1;

    /**
     * Public because the back handling, the long-press handler and the bridge all read its
     * menuVisible flag or call its menu methods.
     */
    public ControlPanel controlPanel = null;

    private TimePages timePages = null;

    private MonthPage monthPage =  null;

    private AudioPage audioPage = null;

    private QiblaPage qiblaPage = null;

    private RakaaPage rakaaPage = null;

    private AzkarPage azkarPage = null;

    private NamesPage namesPage = null;

    private AlarmEditor alarmEditor = null;

    private AlarmsPage alarmsPage = null;

    private ReminderPage reminderPage = null;

    private CalendarPage calendarPage = null;

    private EventsPage eventsPage = null;

    private AboutPage aboutPage = null;

    /**
     * Holds the x and y, in view pixels, of the latest ACTION_DOWN on the WebView; the long-click
     * handler reads it to test where the press began on the rakaa page.
     */
    private float[] lastTouchXYCoordinates = new float[2];

    /**
     * Kept in a field so the object exposed to script as "activity" stays referenced for the
     * activity's lifetime.
     */
    private ActivityInterface browserInterface;

    /**
     * Read in onPageFinished; -1 means no version was stored yet, which selects the first-run
     * setup.
     */
    private int currentPreferencesVersion;

    /**
     * The tick timer is replaced in every onResume and cancelled in onPause; the other timer
     * exists only on Android 5.1 and below, to repeat the page setup once.
     */
    private Timer onTimeTickTimer = null, android5BackupTimer = null;

    /**
     * Result hook for native dialogs: whichButton is 1 for OK and 0 for cancel, except in the grid
     * dialog, where it carries the chosen index; option carries the resulting value.
     */
    public interface JavaScriptCallback {
        void run(int whichButton, int option, double value);
    }

    /**
     * Looked up by the callback name or calling element ID given by script. A missing key means
     * the result is dropped without any error.
     */
    public final HashMap<String, JavaScriptCallback> boundCallbacks = new HashMap<>();

    /**
     * Script calls these methods on a WebView background thread, not the UI thread, so each one
     * posts its work through browser before touching views or page controllers.
     */
    public class ActivityInterface {
        Context mContext;

        ActivityInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void switchMenu() {
            browser.post(() -> controlPanel.toggleMenu());
        }

        @JavascriptInterface
        public void stopAudioShowStatus() {
            browser.post(() -> {
                AlarmBuzzer.stopAudio(app);
                controlPanel.displayStatusBarMenuStatement();
            });
        }

        @JavascriptInterface
        public void stopAudioGotoCurrentPage() {
            browser.post(() -> {
                AlarmBuzzer.stopAudio(app);
                gotoCurrentPage();
            });
        }

        @JavascriptInterface
        public void callRakaaCommand(int command) {
            browser.post(() -> {
                // Commands 1 to 4 start the counter with that command as its argument, 5 fills the
                // instructions, 6 fills the log and 7 clears it; any other value does nothing.
                boolean startsCounter = command >= 1 & command <= 4;
                if(startsCounter) {
                    rakaaPage.startRakaaCounter(command);
                } else if(command == 5) {
                    rakaaPage.fillRakaaInstruction();
                } else if(command == 6) {
                    rakaaPage.fillRakaaLog();
                } else if(command == 7) {
                    rakaaPage.clearRakaaLog();
                }
            });
        }

        @JavascriptInterface
        public void callAutoDetectLocation() {
            browser.post(() -> {
                // The status message appears before detection starts, because detection may stop
                // at a permission or settings dialog, or wait for a provider update.
                controlPanel.displayStatusBarMessage(app.get("detectLocationStr") + "...", 2000, "");
                autoDetectLocation();
            });
        }

        @JavascriptInterface
        public void callGotoPageDelayed(int pageID, int delayTime) {
            // delayTime is passed straight to postDelayed, so it is in milliseconds.
            browser.postDelayed(() -> gotoPage(pageID), delayTime);
        }

        @JavascriptInterface
        public void callFinishDelayed() {
            // Finishing is delayed by 90 ms rather than done inside the script call.
            browser.postDelayed(() -> finish(), 90);
        }

        @JavascriptInterface
        public void showRemainingTime(int timeHH, int timeMin) {
            browser.post(() -> {
                timePages.hoverRemainingTime(timeHH, timeMin);
            });
        }

        @JavascriptInterface
        public void reportResult(String callback, int whichButton, int option, double value) {
            browser.post(() -> {
                // Generic script-to-Java result path: the callback registered under the given name
                // runs on the UI thread with the three values as passed.
                JavaScriptCallback b = boundCallbacks.get(callback);
                if (b != null) b.run(whichButton, option, value);
            });
        }

        @JavascriptInterface
        public void showMultiChoiceDialog(String[] options, int origValue, String callingElementId) {
            browser.post(() -> {
                displayMultiChoiceDialog(options, origValue, callingElementId);
            });
        }

        @JavascriptInterface
        public void showGridDialog(int numColumns, final String[] options, String callingElementId) {
            browser.post(() -> {
                displayGridDialog(numColumns, options, callingElementId);
            });
        }

        @JavascriptInterface
        public void showTimePickerDialog(String title, int origValue, String callingElementId) {
            browser.post(() -> {
                displayTimePickerDialog(title, origValue, callingElementId);
            });
        }

        @JavascriptInterface
        public void showValuePickerDialog(String title, int origValue, int minVal, int maxVal, String suffix, String callingElementId) {
            browser.post(() -> {
                displayValuePickerDialog(title, origValue, minVal, maxVal, suffix, callingElementId);
            });
        }

        @JavascriptInterface
        public void settingsElementClicked(String id, int pos, String oldPrefVal) {
            browser.post(() -> {
            });
        }
    }




    @Override
    @JavascriptInterface
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) Log.w(TAG, "onCreate()");

        app = (MyApplication) getApplication();

        // versionName is parsed as a double, so "6.5" gives 6.5. A name such as "6.5.1" throws
        // NumberFormatException, which is caught, and app.version is left as it was.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            app.version = Double.parseDouble(packageInfo.versionName);
        } catch (Exception e) { e.printStackTrace(); }

        // With readAgain false, defaults from the preferences XML are applied only once and never
        // overwrite values that are already stored.
        PreferenceManager.setDefaultValues(app, R.xml.preferences, false);

        // Options must exist before the page controllers below, which all receive it.
        options = Options.initialize(app);

        if(getActionBar() != null) getActionBar().hide();

        app.applyAndroidFontSizeToActivity(this, false);

        Window w = getWindow();
        // Fullscreen hides the status bar, and the keep-screen-on flag holds the display awake
        // while this window is visible.
        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        RelativeLayout rl = new RelativeLayout(this);
        RelativeLayout.LayoutParams browserLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        browserLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        // The WebView fills the layout; browser is assigned here, inside the addView call.
        rl.addView((browser = new MyWebView(this)), browserLayoutParams);
        setContentView(rl);

        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Every controller gets this activity, the application and the shared options. All are
        // built before loadUrl, so onPageFinished and bridge calls can use them.
        controlPanel = new ControlPanel(this, app, options);
        timePages = new TimePages(this, app, options);
        audioPage = new AudioPage(this, app, options);
        monthPage = new MonthPage(this, app, options);
        qiblaPage = new QiblaPage(this, app, options);
        rakaaPage = new RakaaPage(this, app, options);
        azkarPage = new AzkarPage(this, app, options);
        namesPage = new NamesPage(this, app, options);
        alarmEditor = new AlarmEditor(this, app, options);
        alarmsPage = new AlarmsPage(this, app, options);
        reminderPage = new ReminderPage(this, app, options);
        calendarPage = new CalendarPage(this, app, options);
        eventsPage = new EventsPage(this, app, options);
        aboutPage = new AboutPage(this, app, options);

        // The bundled page and the "activity" bridge both need JavaScript enabled.
        browser.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 19) {
            // chromium, enable hardware acceleration
            browser.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // older android version, disable hardware acceleration
            browser.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        browserInterface = new ActivityInterface(this);
        // Script reaches the ActivityInterface methods through the global object named "activity".
        browser.addJavascriptInterface(browserInterface, "activity");

        browser.setWebViewClient( new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.w(TAG, "onPageFinished()");


                // Set first, so that gotoPage calls from here and from the first-run dialogs are
                // not ignored.
                webViewFinishedLoading = true;

                currentPreferencesVersion = options.PreferencesVersion();
                if(currentPreferencesVersion == -1) {
                    // Fresh install, set some options

                    options.setPreferencesVersion((int)(app.version * 1000));

                    // Screen-on during sujood starts off only for that brand's devices on API 30
                    // or later, and on for all others.
                    options.setScreenOnDuringSujood(
                            !(android.os.Build.BRAND.equalsIgnoreCase("samsung") && android.os.Build.VERSION.SDK_INT >= 30));

                    // The order must match the languageOptions0 to languageOptions8 strings listed
                    // in the dialog below; index 1 is the default until the user picks.
                    String[] languageABBRs = {"ar", "en", "id", "fr", "de", "tr", "ru", "ta", "bs"};
                    app.languageAbbr = languageABBRs[1];
                    options.setLanguage(app.languageAbbr);

                    options.saveToXMLFileAsync();

                    app.loadJSLocale(app.languageAbbr);
                    AlarmLabels.storeFrom(app);

                    ReminderPage.buildAlarmExamplesOnce(app, options);

                    // Display locale dialog:
                    AlertDialog.Builder alert = new AlertDialog.Builder(MyActivity.this);

                    alert.setTitle(app.get("languageStr") + ":");
                    alert.setCancelable(false);

                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MyActivity.this, R.layout.simple_list_item);
                    for (int i = 0; i < languageABBRs.length; i++) {
                        arrayAdapter.add(app.get("languageOptions" + i));
                    }

                    alert.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A pick that equals the current language skips the reload, but the
                            // caution dialog still follows.
                            if(which >= 0 && which < languageABBRs.length) {
                                if(!app.languageAbbr.equals(languageABBRs[which])) {
                                    app.languageAbbr = languageABBRs[which];
                                    options.setLanguage(app.languageAbbr);
                                    app.loadJSLocale(app.languageAbbr);
                                    AlarmLabels.storeFrom(app);

                                    // Redraws in the new language: the font and text direction,
                                    // then the default page, then the menu, and the choice is
                                    // saved last.
                                    scaleHTMLFont();
                                    gotoDefaultPage();
                                    controlPanel.buildMenu();
                                    options.saveToXMLFileAsync();
                                }
                            }
                            dialog.dismiss();

                            // Display cautionary dialog about double checking times:
                            AlertDialog.Builder alert = new AlertDialog.Builder(MyActivity.this);
                            alert.setCancelable(false);

                            String message = "\n" + app.get("checkTimesStr") + ".\n";
                            alert.setMessage(message);

                            alert.setPositiveButton(app.get("okStr"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    autoDetectLocation();
                                }
                            });
                            alert.show();
                        }
                    });
                    alert.show();

                }
                else {
                    // Upgrade from preferences written by an older version
                    if(currentPreferencesVersion < 6400) {
                        options.setPreferencesVersion((int)(app.version * 1000));
                        options.saveToXMLFileAsync();

                        ReminderPage.buildAlarmExamplesOnce(app, options);

                        String[] keysToClear = {
                                "MuteOn0",
                                "MuteOn3",
                                "MuteOn4",
                                "MuteOn5",
                                "MuteOn6",
                                "MuteOff0",
                                "MuteOff3",
                                "MuteOff4",
                                "MuteOff5",
                                "MuteOff6",
                        };
                        // Each listed mute key is reset to an empty string, not removed.
                        for (String key : keysToClear) {
                            options.setGenericStringValue(key, "");
                        }
                    }
                }

                // The page from the last session is restored before the setup sequence below
                // displays it.
                currentPageID = options.CurrentPageIndex();

                // The start page is hidden and the font and direction applied before the page is
                // shown, and the menu is built last.
                controlPanel.hideStartPage();
                scaleHTMLFont();
                gotoCurrentPage();
                controlPanel.buildMenu();
                // On Android 5.1 and below the same four setup steps run again after 100 ms. The
                // Timer fires on its own thread, hence runOnUiThread.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) { // Android 5
                    // repeat the page setup once more after a short delay
                    android5BackupTimer = new Timer();
                    android5BackupTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread( () -> {
                                controlPanel.hideStartPage();
                                scaleHTMLFont();
                                gotoCurrentPage();
                                controlPanel.buildMenu();
                            });
                        }
                    }, 100);
                }

                // Before Lollipop, touch scrolling for some page areas is added by script;
                // setScrollableViaJavascript does this only for older Chrome-based WebViews.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // < android 5
                    setScrollableViaJavascript();
                }

                // Widgets are refreshed after startup with the current options.
                Widget.forceUpdateAll(app, Widget.APP_FORCED_UPDATE, true);
            }

            @Override
            public void onReceivedError(WebView browser, int errorCode, String description, String failingUrl) {
                Log.w(TAG, "Error: "+description);
            }
        });


        browser.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press start is recorded; the long click that follows uses this
                // position.
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    lastTouchXYCoordinates[0] = event.getX();
                    lastTouchXYCoordinates[1] = event.getY();
                }
                // Returning false leaves the event to the WebView, so scrolling and clicks in the
                // page still work.
                return false;
            }
        });

        browser.setLongClickable(true);
        browser.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press only opens the menu; while the menu is visible it does nothing.
                if(! controlPanel.menuVisible) {
                    if(currentPageID != Page.rakaaPgId) { // rakaa page
                        controlPanel.toggleMenu();
                    }
                    else {
                        // on the rakaa page only show the menu if the touch was away from the screen edge

                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);

                        // Landscape means width greater than height, so a square display takes the
                        // portrait test.
                        boolean landscape = (size.x > size.y);


                        if(!landscape) {
                            // A 1080x1920 portrait screen needs the press below y = 384, the top
                            // 20 percent.
                            if(lastTouchXYCoordinates[1] > 0.2*size.y) {
                                controlPanel.toggleMenu();
                            }
                        }
                        else {
                            // A 1920x1080 landscape screen needs x between 192 and 1728, leaving
                            // 10 percent at each side.
                            if(lastTouchXYCoordinates[0] > 0.1*size.x && lastTouchXYCoordinates[0] < 0.9*size.x) {
                                controlPanel.toggleMenu();
                            }
                        }
                    }
                }
                // Returning true consumes the long click, so the WebView's own long-press handling
                // does not run.
                return true;
            }
        });

        // Exists only from API 33. Below that it stays null, and onBackPressed handles the menu
        // and alarm-editor cases itself.
        if(Build.VERSION.SDK_INT >= 33) {
            onBackPressedHandler = new OnBackPressedHandler();
        }

        // Startup continues in onPageFinished once this asset page has loaded.
        browser.loadUrl("file:///android_asset/www/index.html");
    }

    /**
     * Null below API 33; gotoPage checks for null before using it.
     */
    public OnBackPressedHandler onBackPressedHandler;

    /**
     * Keeps the back dispatcher in step with activity state by registering or unregistering one
     * callback per case: menu open, or alarm editor shown.
     */
    public class OnBackPressedHandler {
        /**
         * Reflects menuVisible at the moment of the call, so it must be called again after every
         * change to that flag for back to close the menu.
         */
        public void setupCloseMenuCallback() {
            if(controlPanel.menuVisible) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        closeMenuCallback
                );
            }
            else {
                getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                        closeMenuCallback
                );
            }

        }

        /**
         * Held in a final field so the same instance that was registered can later be
         * unregistered.
         */
        private final OnBackInvokedCallback closeMenuCallback = new OnBackInvokedCallback() {
            @Override
            public void onBackInvoked() {
                onBackPressedCloseMenu();
            }
        };

        /**
         * gotoPage calls this after each navigation, so back closes the alarm editor only while
         * currentPageID is a reserved alarm ID.
         */
        public void setupGoToPageCallingAlarmEditorCallback() {
            if(Alarm.isReservedID(currentPageID)) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        gotoPageCallingSetAlarmCallback
                );
            }
            else {
                getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                        gotoPageCallingSetAlarmCallback
                );
            }
        }

        /**
         * Same single-instance rule as closeMenuCallback, so registering and unregistering match.
         */
        private final OnBackInvokedCallback gotoPageCallingSetAlarmCallback = new OnBackInvokedCallback() {
            @Override
            public void onBackInvoked() {
                onBackPressedGoToPageCallingSetAlarm();
            }
        };

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onResume() {
        if(DEBUG) Log.w(TAG, "onResume()");

        super.onResume();
        browser.onResume();

        // A static flag that is true between onResume and onPause.
        MyApplication.mainActivityVisible = true;

        app.setActivityOrientation(this);

        // refresh things changeable in preferences:
        format24 = options.Use24Hrs();
        // The language can change on the preferences screen; when the stored language differs, the
        // locale and alarm labels are reloaded here.
        if(!app.languageAbbr.equals(options.Language())) {
            app.languageAbbr = options.Language();
            app.loadJSLocale(app.languageAbbr);
            AlarmLabels.storeFrom(app);
        }

        // Before the page has loaded there is nothing to redraw; onPageFinished does the first
        // draw.
        if (webViewFinishedLoading) {
            gotoCurrentPage();

            scaleHTMLFont();

            controlPanel.buildMenu();
        }

        // setup clock to tick at every whole minute:
        int delaySeconds = 60 - new GregorianCalendar().get(Calendar.SECOND);
        int delayMillis = delaySeconds*1000 + 200; // delaySeconds + 200 ms
        onTimeTickTimer = new Timer();
        // Ticks every 60 s at a fixed rate from the aligned start. The Timer thread hands each
        // tick to the UI thread.
        onTimeTickTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread( () -> {
                    timePages.onTimeTick(false);
                    alarmEditor.onTimeTick();
                });
            }
        }, delayMillis, 60000L);

        // The maintenance service runs or stops according to the NotifyEverything option.
        app.toggleMaintenanceService(options.NotifyEverything());
    }

    @Override
    public void onPause() {
        Log.w(TAG, "onPause");
        super.onPause();
        browser.onPause();

        // onResume always creates the timer, so this cancels the ticker started by the latest
        // onResume.
        if (onTimeTickTimer != null) {
            onTimeTickTimer.cancel();
        }

        MyApplication.mainActivityVisible = false;

        // Cancels any pending single update, so a location arriving after pause is not applied.
        // The SecurityException raised without permission is ignored.
        try {
            locationManager.removeUpdates(onLocation);
        } catch (SecurityException ex) {}

        // The page is hidden, audio stopped, and the current page index saved so that
        // onPageFinished can restore it next launch.
        hideCurrentPage();

        AlarmBuzzer.stopAudio(app);

        options.setCurrentPageIndex(currentPageID);
        options.saveToXMLFileAsync();
    }

    /**
     * Picks the cheapest location source: a recent stored reading, then a single update from a
     * provider, then, with Internet and no provider, an address lookup. Each path ends in
     * parseLocation, or in a dialog.
     */
    private void autoDetectLocation() {
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        // From Marshmallow on, location needs a runtime permission. Fine permission allows GPS and
        // network. Coarse allows only the network provider. With neither, both flags stay false,
        // so the permission dialog appears and, with Internet, only the lookup below runs until
        // onRequestPermissionsResult retries.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // marshmallow or later
            if(checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } else if(checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
            else {
                requestLocationPermission();
            }
        }
        else { // android Lollipop or older
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        // With Internet, a stored network reading younger than 2 hours (7,200,000 ms) wins. The
        // stored GPS reading is consulted only when the network provider is off.
        if(isInternetAvailable()) {
            if(networkEnabled) { // try to get last location
                Location loc = null;
                try {
                    loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (SecurityException ex) {}

                // A reading 90 minutes old is used here; one 3 hours old falls through to
                // requesting a new one.
                if(loc != null && System.currentTimeMillis() - loc.getTime() <= 2 * 3600 * 1000) {
                    if(DEBUG) Log.w(TAG, "Detect: Used last known network provider location");
                    parseLocation(loc.getLatitude(), loc.getLongitude());
                    return;
                }
            }
            else if(gpsEnabled) { // try to get last location
                Location loc = null;
                try {
                    loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (SecurityException ex) {}

                if(loc != null && System.currentTimeMillis() - loc.getTime() <= 2 * 3600 * 1000) {
                    if(DEBUG) Log.w(TAG, "Detect: Used last known GPS location");
                    parseLocation(loc.getLatitude(), loc.getLongitude());
                    return;
                }
            }

            // try to get location from provider:
            if (networkEnabled) {
                if(DEBUG) Log.w(TAG, "Detect: Requesting update from network provider");
                try {
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, onLocation, null);
                } catch (SecurityException ex) {}
            }
            else if(gpsEnabled) {
                if(DEBUG) Log.w(TAG, "Detect: Requesting update from GPS provider");
                try {
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, onLocation, null);
                } catch (SecurityException ex) {}
            }
            else new LocationFromInternet().execute(); // neither provider: place of the Internet address
        }
        else {
            // Without Internet, a stored GPS reading is accepted up to 4 hours old (14,400,000
            // ms).
            if(gpsEnabled) { // try to get last location
                Location loc = null;
                try {
                    loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (SecurityException ex) {}

                if(loc != null && System.currentTimeMillis() - loc.getTime() <= 4 * 3600 * 1000) {
                    if(DEBUG) Log.w(TAG, "Detect: No Internet, used last known GPS location");
                    parseLocation(loc.getLatitude(), loc.getLongitude());
                    return;
                }
                else {
                    if(DEBUG) Log.w(TAG, "Detect: No Internet, request update from GPS provider");
                }
            }

            // Checks the provider directly rather than gpsEnabled, since gpsEnabled also stays
            // false when permission is missing.
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Without Internet and with GPS turned off, the user is offered the location-source
                // settings screen instead of a GPS request. The return below skips the request
                // after the dialog.
                AlertDialog.Builder b = new AlertDialog.Builder(MyActivity.this);

                b.setTitle(app.get("locationStr"));
                b.setMessage(app.get("detectLocationStr") + ". " + app.get("requestPermissionStr")
                        .replace("000", app.get("detectLocationStr")).replace("111", app.get("locationStr")) + "?");

                b.setPositiveButton(app.get("yesStr"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 100);
                    }
                });

                b.setNegativeButton(app.get("noStr"), null);

                b.show();
                return;
            }


            // Reached without Internet when GPS is on but has no recent fix. The SecurityException
            // is swallowed when permission is missing.
            try {
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, onLocation, null);
            } catch (SecurityException ex) {}
        }
    }

    /**
     * One listener serves both providers and each single update; onPause removes it. Only
     * onLocationChanged acts.
     */
    LocationListener onLocation = new LocationListener() {

        @Override
        public void onLocationChanged(Location loc) {
            // Each delivered location goes through the same parsing as stored and Internet
            // locations.
            parseLocation(loc.getLatitude(), loc.getLongitude());
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Turns coordinates into the nearest city's settings and writes every location and calculation
     * option: mode, label, coordinates, time zone, DST, methods and tunes. It then saves and
     * refreshes pages, widgets, period times and alarm instances.
     */
    private void parseLocation(double latitude, double longitude) {
        Log.w(TAG, "Parsing latitude " + latitude + " longitude " + longitude);
        // search list to get location
        if(app.countryNames == null) {
            app.readCitiesFile();
        }

        double distance;

        // Index 0 is the country and index 1 the city, both indexes into app.countryList and
        // app.cityList.
        int[] locationDetails = app.findNearestCityTo(latitude, longitude);
        int nearestCountry = locationDetails[0];
        int nearestCity = locationDetails[1];


        // In manual-coordinates mode the detected coordinates are kept, and the nearest city only
        // labels them.
        if(options.DetectMethod().equals("manual_coordinates")) {
            options.setLocationMode("locationLatitudeLongitude");
            // Rounds to four decimals: 21.42251 becomes round(214225.1) = 214225, then 21.4225.
            double lat = Math.round(latitude * 10000)/10000.0;
            double lon = Math.round(longitude * 10000)/10000.0;
            String cityName =  app.cityList[nearestCity].city;
            distance = Qibla.AccurateDistanceKm(lat, lon , app.cityList[nearestCity].latitude, app.cityList[nearestCity].longitude);

            Log.w(TAG, "distance " + distance +  " km to city " + cityName);

            // Within 10 km the city's elevation is used; farther away the elevation is set to 0.
            if(distance < 10) {
                // The label shows two decimals, so 21.4225 appears as 21.42.
                options.setSelectedLoc(cityName + ", " + String.format(Locale.US, "%.2f", lat) + ", " + String.format(Locale.US, "%.2f", lon));

                options.setLatitude(lat);
                options.setLongitude(lon);
                options.setElevation(app.cityList[nearestCity].elevation);

                options.setDistrictLatitude(lat);
                options.setDistrictLongitude(lon);
            }
            else {
                // The label gives the distance to the city with no decimals (23.6 km shows as 24
                // km) and coordinates to one decimal.
                options.setSelectedLoc(String.format(Locale.US, "%.0f", distance) + " km " + app.toStr + " " + cityName + ", " + String.format(Locale.US, "%.1f", lat)+ ", " + String.format(Locale.US, "%.1f", lon));

                options.setLatitude(lat);
                options.setLongitude(lon);
                options.setElevation(0);

                options.setDistrictLatitude(lat);
                options.setDistrictLongitude(lon);
            }
        }
        else {
            // City mode replaces the detected coordinates with the city's own.
            options.setLocationMode("locationCityCountry");
            String countryName =  app.countryList[nearestCountry].country;
            options.setCountry(countryName);

            String cityName =  app.cityList[nearestCity].city;
            options.setCity(cityName);

            String locString = MyApplication.abbreviatedCityCountryString(cityName, countryName);
            options.setSelectedLoc(locString);

            Log.w(TAG, "nearest city " + cityName + ", " + countryName);

            options.setLatitude(app.cityList[nearestCity].latitude);
            options.setLongitude(app.cityList[nearestCity].longitude);
            options.setElevation(app.cityList[nearestCity].elevation);

            options.setDistrictLatitude(app.cityList[nearestCity].latitude);
            options.setDistrictLongitude(app.cityList[nearestCity].longitude);
        }

        // Extra per-city data drives the time zone, DST, calculation method and tune settings
        // below.
        CityExtraDetails ced = app.parseCityOptions(nearestCountry, nearestCity);

        options.setDSTRule(ced.DSTRule);
        options.setTimeZone(ced.timeZone);
        options.setDaylightSaving(ced.DSTEnabled);

        if(options.LocationMode().equals("locationCityCountry")) {
            // District coordinates override the city's only in city mode; manual mode keeps its
            // own.
            if(ced.useDistrictCoordinate) {
                options.setDistrictLatitude(Double.parseDouble(ced.districtLatitude));
                options.setDistrictLongitude(Double.parseDouble(ced.districtLongitude));
            }
        }

        // With city CSV data, its prayer data is loaded under the district name; otherwise the
        // method is marked "NoCCSV".
        if(ced.useCCSV) {
            options.setCityCalculationMethod(ced.districtCCSVName);
            CSV.loadPrayersDataIntoCSV(app.countryList[nearestCountry].country, ced.districtCCSVName, app);
        } else {
            options.setCityCalculationMethod("NoCCSV");
        }

        options.setFajrAndIshaMethod(ced.fajrAndIshaMethod);

        // For method "VV", the fajr and isha values are stored as observations and both angle
        // options are set to "0".
        if(ced.fajrAndIshaMethod.equals("VV")) {
            CSV.saveFajrAndIshaObservationIntoCSV(ced.fajr, ced.isha, options);
        }

        if(ced.fajrAndIshaMethod.equals("VV")) {
            options.setFajrAngleOrMin("0");
            options.setIshaAngleOrMin("0");
        }
        else {
            options.setFajrAngleOrMin(ced.fajr);
            options.setIshaAngleOrMin(ced.isha);
        }

        options.setHighLatitudeMethod(ced.highLatitude);

        options.setJuristic(ced.juristic);

        // Maps the six adjust entries onto tune IDs with 2 skipped: adjust[2] goes to tune 3 and
        // adjust[5] to tune 6.
        int[] tuneIds = {0, 1, 3, 4, 5, 6};
        for(int i = 0; i < tuneIds.length; i++) {
            options.setTune(tuneIds[i], ced.adjust[i]);
        }

        // Options are written out before pages, widgets, period times and alarm instances are
        // refreshed from them.
        options.saveToXMLFileNOW();

        invalidatePages();

        Widget.forceUpdateAll(app, Widget.APP_FORCED_UPDATE, true);

        MaintenanceService.recalculatePeriodTimes(app);

        AlarmStateManager.fixAlarmInstances(app, true);
    }

    /**
     * Routes a page ID to the controller that fills it, using the alarm type derived from the ID.
     */
    public void updateAlarmOrAzanOrReminderPage(int page) {
        int alarmType = Alarm.typeForID(page);
        if(alarmType == Alarm.ALARM_TYPE) { // alarms
            alarmsPage.fillAlarmInfo(page);
        }
        else if(alarmType == Alarm.IQAMA_TYPE) {
            audioPage.fillDuaaAzanIqamaMuteInfo(alarmType, Alarm.eventForID(page));
            timePages.build(true);
        }
        else if(alarmType == Alarm.FASTING_TYPE ||
                (alarmType == Alarm.MUTE_TYPE && page >= Alarm.MUTE_REMINDER_PAGE_BEGIN_ID)) { // reminders
            reminderPage.fillAlarmInfo(page);
        }
        else {
            audioPage.fillDuaaAzanIqamaMuteInfo(alarmType, Alarm.eventForID(page));
        }
    }

    public void gotoPreferences() {
        // The result returns through onActivityResult with GoingToSettingsPageRequestCode.
        Intent settingsActivity = new Intent(this, MyPreferences.class);
        startActivityForResult(settingsActivity, GoingToSettingsPageRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DEBUG) Log.w(TAG, "onActivityResult");

        // Only the preferences code is handled; the code 100 used for the location-settings screen
        // falls into default.
        switch(requestCode) {
            case GoingToSettingsPageRequestCode:
                app.loadJSLocale(app.languageAbbr); // applies the chosen month-name sets
                // Pages are invalidated on every return from preferences, even when the result is
                // not OK.
                invalidatePages();

                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    int result = bundle.getInt("com.seldatec.preferences_action");
                    // Action 10 starts detection and 11 resets all options; any other value
                    // changes nothing here.
                    if (result == 10) { // OPTION_AUTO_DETECT
                        autoDetectLocation();
                    } else if (result == 11) { // OPTION_RESET
                        Options opts = Options.getInstance();
                        // The version is read before clearing, so the reset keeps the stored
                        // preferences version and the next launch does not take the first-run
                        // branch.
                        double currentVersion = app.version;
                        opts.clearToDefaults();
                        opts.setPreferencesVersion((int) (currentVersion * 1000));
                        opts.saveToXMLFileAsync();

                        AlarmNotifications.clearUpcomingNotification(app);

                        invalidatePages();

                        Widget.forceUpdateAll(app, Widget.APP_FORCED_UPDATE, false);

                        MaintenanceService.recalculatePeriodTimes(app);
                    }
                }

                // Alarm instances are rechecked on every return from preferences.
                AlarmStateManager.fixAlarmInstances(app, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (DEBUG) Log.d(TAG, "Processing back button");

        // Below API 33: an open menu closes first, then the alarm editor closes, and otherwise the
        // default back action runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if(controlPanel.menuVisible) {
                onBackPressedCloseMenu();
            }
            else if(Alarm.isReservedID(currentPageID)) {
                onBackPressedGoToPageCallingSetAlarm();
            } else {
                super.onBackPressed();
            }
        }
        else { // Android 13 and above:
            // From API 33 the menu and alarm-editor cases are left to the callbacks registered by
            // onBackPressedHandler.
            super.onBackPressed();
        }
    }

    private void onBackPressedCloseMenu() {
        controlPanel.toggleMenu();
    }

    private void onBackPressedGoToPageCallingSetAlarm() {
        alarmEditor.close();
    }

    public void gotoDefaultPage() {
        controlPanel.hideStartPage();
        // Page 0 is the default page.
        gotoPage(0);
    }

    public void gotoCurrentPage() {
        gotoPage(currentPageID);
    }

    /**
     * Central navigation. It does nothing until the page has loaded, asks for Do Not Disturb
     * access before mute pages, hides the current page and clears swipe actions, then shows the
     * target and updates the status bar and back callback.
     */
    public void gotoPage(int pageIndex) {
        if(!webViewFinishedLoading || browser == null) return;

        // Mute pages need notification-policy access; without it, the request dialog appears and
        // the current page stays.
        if(Alarm.typeForID(pageIndex) == Alarm.MUTE_TYPE &&  !isDoNotDisturbAllowed()) {
            requestDoNotDisturbPermission();
            return;
        }

        // The menu, big message and current page are all hidden before any target is shown.
        controlPanel.hideMenu();
        controlPanel.hideBigMessage();

        hideCurrentPage();

        // Swipes are cleared on every navigation; only the month and calendar pages set them
        // again.
        browser.setSwipeLeftCommand("");
        browser.setSwipeRightCommand("");

        if(Alarm.isReservedID(pageIndex)) {
            // The calling page is recorded only when it is a normal page, so moving between editor
            // IDs keeps the first caller for alarmEditor.close.
            if(currentPageID < Page.MaxPages) {
                alarmEditor.pageCallingAlarmEditor = currentPageID;
            }
            currentPageID = pageIndex;
            alarmEditor.setVisible(true);
        }
        else if(pageIndex < Page.MaxPages) {
            // Settings and mosques open other screens and return before currentPageID changes. The
            // page hidden above is shown again by onResume through gotoCurrentPage.
            if(pageIndex == Page.settingsPgId) { // preferences
                gotoPreferences();
                return;
            }
            else if(pageIndex == Page.mosquesPgId) { // nearby mosques
                launchGoogleMaps();
                return;
            }

            currentPageID = pageIndex;

            // timePages covers several IDs, so it is tested before the single-ID pages.
            if(timePages.handles(currentPageID)) {
                timePages.setVisible(currentPageID, true);
            }
            else if(currentPageID == Page.monthPgId) {
                monthPage.setVisible(true);

                // In Arabic the swipe directions swap, so that left and right match the
                // right-to-left layout.
                if(app.languageAbbr.equals("ar")) {
                    browser.setSwipeLeftCommand("nav0");
                    browser.setSwipeRightCommand("nav2");
                }
                else {
                    browser.setSwipeLeftCommand("nav2");
                    browser.setSwipeRightCommand("nav0");
                }
            }
            else if(currentPageID == Page.audioPgId) {
                audioPage.setVisible(true);
            }
            else if(currentPageID == Page.qiblaPgId) {
                qiblaPage.setVisible(true);
            }
            else if(currentPageID == Page.rakaaPgId) {
                rakaaPage.setVisible(true);
            }
            else if(currentPageID == Page.azkarPgId) {
                azkarPage.setVisible(true);
            }
            else if(currentPageID == Page.namesPgId) {
                namesPage.setVisible(true);
            }
            else if(currentPageID == Page.alarmsPgId) {
                alarmsPage.setVisible(true);
            }
            else if(currentPageID == Page.reminderPgId) {
                reminderPage.setVisible(true);
            }
            else if(currentPageID == Page.calendarPgId) {
                calendarPage.setVisible(true);

                if(app.languageAbbr.equals("ar")) {
                    browser.setSwipeLeftCommand("nav0");
                    browser.setSwipeRightCommand("nav2");
                }
                else {
                    browser.setSwipeLeftCommand("nav2");
                    browser.setSwipeRightCommand("nav0");
                }
            }
            else if(currentPageID == Page.eventsPgId) {
                eventsPage.setVisible(true);
            }
            else if(currentPageID == Page.aboutPgId) {
                aboutPage.setVisible(true);
            }
        }

        // Runs for every shown page, including the alarm editor.
        controlPanel.displayStatusBarMenuStatement();

        if(onBackPressedHandler != null) onBackPressedHandler.setupGoToPageCallingAlarmEditorCallback();
    }

    /**
     * Mirrors the branch order of gotoPage, with reserved alarm IDs tested last, so exactly one
     * controller is hidden for any ID.
     */
    public void hideCurrentPage() {
        if(timePages.handles(currentPageID)) {
            timePages.setVisible(currentPageID, false);
        }
        else if(currentPageID == Page.monthPgId) {
            monthPage.setVisible(false);
        }
        else if(currentPageID == Page.audioPgId) {
            audioPage.setVisible(false);
        }
        else if(currentPageID == Page.qiblaPgId) {
            qiblaPage.setVisible(false);
        }
        else if(currentPageID == Page.rakaaPgId) {
            rakaaPage.setVisible(false);
        }
        else if(currentPageID == Page.azkarPgId) {
            azkarPage.setVisible(false);
        }
        else if(currentPageID == Page.namesPgId) {
            namesPage.setVisible(false);
        }
        else if(currentPageID == Page.alarmsPgId) {
            alarmsPage.setVisible(false);
        }
        else if(currentPageID == Page.reminderPgId) {
            reminderPage.setVisible(false);
        }
        else if(currentPageID == Page.calendarPgId) {
            calendarPage.setVisible(false);
        }
        else if(currentPageID == Page.eventsPgId) {
            eventsPage.setVisible(false);
        }
        else if(currentPageID == Page.aboutPgId) {
            aboutPage.setVisible(false);
        }
        else if(Alarm.isReservedID(currentPageID)) {
            alarmEditor.setVisible(false);
        }
    }


    /**
     * Clears cached month, calendar and events content and rebuilds the time pages with an
     * immediate tick after settings or location change.
     */
    private void invalidatePages() {
        monthPage.invalidate(); calendarPage.invalidate(); eventsPage.invalidate();
        timePages.build(true);
        timePages.onTimeTick(true);
        if(currentPageID == Page.qiblaPgId) gotoCurrentPage(); // the Qibla page shows the new place
    }


    /**
     * Shows checkboxes whose states come from the bits of origValue and returns the new bitmask
     * through the callback for callingElementId.
     */
    public void displayMultiChoiceDialog(String[] menuItems, int origValue, String callingElementId) {
        int numEntries = menuItems.length;

        final boolean[] checkboxStates = new boolean[numEntries];
        // Bit i sets item i: origValue 5 (binary 101) checks items 0 and 2. Only the first 32
        // items map to bits, and later items start unchecked.
        for(int i = 0, mask = 1; i < checkboxStates.length && i < 32; i++, mask <<= 1) {
            checkboxStates[i] = (origValue & mask) != 0;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMultiChoiceItems(menuItems, checkboxStates, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checkboxStates[which] = isChecked;
            }
        });

        builder.setPositiveButton(app.get("okStr"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK rebuilds the mask from all states, with items beyond 32 ignored, and reports
                // (1, mask, 0).
                int value = 0;
                for (int i = 0, mask = 1; i < checkboxStates.length && i < 32; i++, mask <<= 1) {
                    value = checkboxStates[i] ? value | mask : value;
                }
                dialog.dismiss();
                JavaScriptCallback b = boundCallbacks.get(callingElementId);
                if(b != null) b.run(1, value, 0);
            }
        });

        // Cancel reports (0, origValue, 0). Closing the dialog with back or an outside touch calls
        // no callback.
        builder.setNegativeButton(app.get("cancelStr"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                JavaScriptCallback b = boundCallbacks.get(callingElementId);
                if(b != null) b.run(0, origValue, 0);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Shows the items in a grid with numColumns columns and reports the chosen item's original
     * index as whichButton.
     */
    public void displayGridDialog(int numColumns, final String[] menuItems, String callingElementId) {
        if(numColumns < 1) return;

        // Padding scales with text size: a baseTextSize of 20 gives 6 px.
        int cellPadding = (int) (app.baseTextSize * 0.3);

        List<Integer> mapping = new ArrayList<>();
        if(numColumns > 1 && app.languageAbbr.equals("ar")) { // add numbers in reverse
            // For Arabic with more than one column, each full row is listed right to left. With 7
            // items in 3 columns, fullRows is 2 and mapping becomes 2,1,0,5,4,3,6. The leftover partial
            // row keeps left-to-right order.
            int fullRows = menuItems.length / numColumns;
            for(int row = 0; row < fullRows; row++) {
                for(int i = (row+1)*numColumns; i > row*numColumns; i--) {
                    mapping.add(i-1);
                }
            }
            for(int i = fullRows*numColumns; i < menuItems.length; i++) {
                mapping.add(i);
            }
        }
        else {
            for(int i = 0; i < menuItems.length; i++) {
                mapping.add(i);
            }
        }

        // menuContents holds the items in display order, so position i shows
        // menuItems[mapping.get(i)].
        List<String> menuContents = new ArrayList<>();
        for (int i = 0; i < menuItems.length; i++) {
            menuContents.add(menuItems[mapping.get(i)]);
        }
        GridView gridView = new GridView(this);
        gridView.setAdapter(new ArrayAdapter<>(
                this, R.layout.simple_list_item, menuContents));
        gridView.setNumColumns(numColumns);
        gridView.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        gridView.setVerticalSpacing(cellPadding);
        if(numColumns > 1) gridView.setHorizontalSpacing(cellPadding);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setView(gridView);
        final AlertDialog alertDialog = dialogBuilder.create();

        gridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ArrayAdapter IDs equal positions, and the mapping turns a position back into the
                // original index: with 2,1,0,5,4,3,6, tapping the first cell reports 2.
                int selection = mapping.get((int)id);
                alertDialog.dismiss();
                JavaScriptCallback b = boundCallbacks.get(callingElementId);
                if(b != null) b.run(selection, 0, 0);
            }
        });

        alertDialog.show();
    }


    /**
     * Edits a count of minutes as hours and minutes and returns the new total through the callback
     * for callingElementId.
     */
    public void displayTimePickerDialog(String title, int origValue, String callingElementId) {
        final AlertDialog.Builder b = new AlertDialog.Builder(MyActivity.this);
        b.setTitle(title);

        final TimePicker picker = new TimePicker(this);

        int[] hrMin = Clock.minutesToHoursMinutes(origValue);
        // From API 23 the setHour and setMinute methods are used; older releases need the
        // deprecated current-hour methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            picker.setHour(hrMin[0]);
            picker.setMinute(hrMin[1]);
            picker.setIs24HourView(format24);
        }
        else {
            //noinspection deprecation
            picker.setCurrentHour(hrMin[0]);
            //noinspection deprecation
            picker.setCurrentMinute(hrMin[1]);
            picker.setIs24HourView(format24);
        }

        b.setView(picker);

        b.setPositiveButton(app.get("okStr"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing focus commits a value still being typed into the picker's text field
                // before it is read.
                picker.clearFocus();

                int newValue;
                int hour, mins;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hour = picker.getHour();
                    mins = picker.getMinute();
                }
                else {
                    //noinspection deprecation
                    hour = picker.getCurrentHour();
                    //noinspection deprecation
                    mins = picker.getCurrentMinute();
                }
                // 7:30 gives 60*7 + 30 = 450.
                newValue = 60*hour + mins;

                dialog.dismiss();

                JavaScriptCallback bf = boundCallbacks.get(callingElementId);
                if(bf != null) bf.run(1, newValue, 0);
            }
        });

        b.setNegativeButton(app.get("cancelStr"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                JavaScriptCallback bf = boundCallbacks.get(callingElementId);
                // Cancel returns the untouched origValue with whichButton 0.
                if(bf != null) bf.run(0, origValue, 0);
            }
        });

        AlertDialog alertDialog = b.create();
        alertDialog.show();
    }

    /**
     * Shows a ValuePicker limited to min and max with a suffix label, and reports the picked
     * value, or origValue on cancel, through the callback for callingElementId.
     */
    public void displayValuePickerDialog(String title, int origValue, int min, int max, String suffix, String callingElementId) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title);

        ValuePicker picker = new ValuePicker(this);

        picker.setTxtSize((int) (app.baseTextSize * 1.25));
        picker.setLimits(min, max);
        picker.setTrackProperties(2, Color.parseColor("#607D8B"), Color.parseColor("#48788f"));
        picker.setSectionProperties(4, Color.parseColor("#48788f"), 14, 2, false);

        picker.setSuffix(suffix);

        picker.setValue(origValue);

        b.setView(picker);

        b.setPositiveButton(app.get("okStr"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                picker.clearFocus();

                // Read after clearFocus, as in the time picker.
                int newValue = picker.getValue();

                dialog.dismiss();

                JavaScriptCallback bf = boundCallbacks.get(callingElementId);
                if(bf != null) bf.run(1, newValue, 0);
            }
        });

        b.setNegativeButton(app.get("cancelStr"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                JavaScriptCallback bf = boundCallbacks.get(callingElementId);
                if(bf != null) bf.run(0, origValue, 0);
            }
        });

        AlertDialog alertDialog = b.create();
        alertDialog.show();
    }


    /**
     * A square display counts as not portrait.
     */
    public boolean orientationIsPortrait() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size.x < size.y;
    }


    /**
     * Opens a map search for mosques through a view intent on a search URL.
     */
    private void launchGoogleMaps() {
        // Search for mosques in Google Maps:
        Uri gmapsIntentUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=mosque");
        Intent gmapsIntent = new Intent(Intent.ACTION_VIEW, gmapsIntentUri);

        startActivity(gmapsIntent);
    }


    /**
     * Converts the display rotation into an ActivityInfo orientation constant, taking the device's
     * natural orientation into account.
     */
    private int getScreenOrientation(){
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Log.w(TAG, "Unknown screen orientation. Defaulting to "
                            + "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            // if the device's natural orientation is landscape
            // or if the device is square:
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; // 0
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; // 1
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; // 8
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; // 9
                    break;
                default :
                    Log.w(TAG, "Unknown screen orientation. Defaulting to "
                            + "landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    /**
     * Before API 19 the script runs as a javascript: URL; from 19 it goes through
     * evaluateJavascript with no result callback.
     */
    public void runJavaScript(final String script) {
        if (Build.VERSION.SDK_INT < 19) { // "< android KitKat" or "< chromium"
            browser.loadUrl("javascript:" + script);
        }
        else {
            browser.evaluateJavascript("javascript:" + script, null);
        }
    }


    public void set(String jsVariable, String newValue) {
        // Builds an assignment in single quotes without escaping: set("a.b", "x") runs a.b='x';.
        runJavaScript(jsVariable + "='" + newValue + "';");
    }

    /**
     * Applies the chosen font stack, font size, Tall or Wide layout class and text direction to
     * the page. onPageFinished, onResume, onConfigurationChanged and the language choice call it.
     */
    public void scaleHTMLFont() {
        String fontType = options.FontType();
        String typeOfFont;
        if(fontType.equals("georgia")) {
            typeOfFont = "Georgia, \"Times New Roman\", serif, \"sans-serif\"";
        }
        else  if(fontType.equals("times")) {
            typeOfFont =  "\"Times New Roman\", Georgia, serif, \"sans-serif\"";
        }
        else  if(fontType.equals("arial")) {
            typeOfFont =  "Arial, Helvetica, \"sans-serif\", serif";
        }
        else  if(fontType.equals("helvetica")) {
            typeOfFont =  "Helvetica, Arial, \"sans-serif\", serif";
        }
        else  if(fontType.equals("verdana")) {
            typeOfFont =  "Verdana, Tahoma, \"sans-serif\", serif";
        }
        else  if(fontType.equals("tahoma")) {
            typeOfFont =  "Tahoma, Verdana, \"sans-serif\", serif";
        }
        else  if(fontType.equals("courier")) {
            typeOfFont =  "\"Courier New\", Arial, monospace, \"sans-serif\"";
        }
        else {
            // Unknown font types use the same stack as "georgia".
            typeOfFont =  "Georgia, \"Times New Roman\", serif, \"sans-serif\"";
        }
        set("document.body.style.fontFamily", typeOfFont);

        // Scaling factor combining the HTML and system font sizes; the script multiplies it by a
        // window dimension.
        double htmlPlusAndroidFontSize = app.calculateHTMLPlusAndroidFontSizes(this);
        String script = "";
        if(orientationIsPortrait()) {
            script += "var w=window.outerWidth; var h=window.outerHeight;";
            // Portrait uses the larger window side: 1920 x 0.02 gives floor(38.4) = 38 px.
            script += "var f=Math.floor((w > h ? w : h)*" + htmlPlusAndroidFontSize + ")+\"px\";";
            script += "document.body.style.fontSize=f;";
            script += "contentWrapper.className='Tall';";
        }
        else {
            script += "var w=window.outerWidth; var h=window.outerHeight;";
            // Landscape uses the smaller side: 1080 x 0.02 gives floor(21.6) = 21 px.
            script += "var f=Math.floor((w > h ? h : w)*" + htmlPlusAndroidFontSize + ")+\"px\";";
            script += "document.body.style.fontSize=f;";
            script += "contentWrapper.className='Wide';";
        }

        // Arabic is laid out right to left, and the nav element is pinned to the side where
        // reading starts.
        String direction = app.languageAbbr.equals("ar") ? "rtl" : "ltr";
        script += "contentWrapper.style.direction='" + direction + "';";
        if(direction.equals("ltr")) {
            script += "nav.style.left='initial';";
            script += "nav.style.right=0;";
        }
        else {
            script += "nav.style.left=0;";
            script += "nav.style.right='initial';";
        }

        runJavaScript(script);
    }


    /**
     * Shortens to maxLength characters including "...", with a minimum length of 4: "Jerusalem"
     * with 6 gives "Jer..."; "abcdef" with 2 is treated as 4 and gives "a...".
     */
    public String ellipsize(String str, int maxLength) {
        if(maxLength < 4) maxLength = 4;
        if(str.length() > maxLength) {
            str = str.substring(0, maxLength - 3);
            str = str + "...";
        }
        return str;
    }


    public void setScrollableViaJavascript() { // adds touch scrolling for WebViews older than Chrome 34
        double chromeVersion = 100;
        try {
            String ua = browser.getSettings().getUserAgentString();
            // Reads the two characters after "Chrome/": a user agent with "Chrome/33.0" gives 33.
            int start = ua.indexOf("Chrome/");
            if (start > -1) {
                int low = start + 7;
                int high = low + 2;
                chromeVersion = Double.parseDouble(ua.substring(low, high));
            }
        }
        catch(Exception ex) {
        }

        // With no Chrome version found, or one that fails to parse, the value stays 100 and
        // nothing is injected.
        if(chromeVersion >= 34) return;

        String jsText = "";
        try {
            InputStream is = getAssets().open("www/js/touchscroll.js");
            int size = is.available();
            InputStreamReader reader =  new InputStreamReader(is, "utf8");
            BufferedReader bufReader = new BufferedReader(reader, size);
            String line;
            // Lines are joined without newlines, so the script must not rely on line breaks, and a
            // // comment would swallow the code after it.
            while((line = bufReader.readLine()) != null) {
                jsText += line;
            }
            bufReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        runJavaScript(jsText);

        String scriptPiece = "";
        // Applies vertical touch scrolling to these element IDs after the helper script has been
        // defined.
        scriptPiece += "touchScrollVer('monthDetails');";
        scriptPiece += "touchScrollVer('pageP6');";
        scriptPiece += "touchScrollVer('rakaaLog');";
        scriptPiece += "touchScrollVer('rakaaInstruction');";
        scriptPiece += "touchScrollVer('pageP9');";
        runJavaScript(scriptPiece);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any exception from hiding the menu or rescaling is ignored.
        try {
            controlPanel.hideMenu();
            scaleHTMLFont();
        } catch (Exception ex) {}
    }


    /**
     * From API 23 only: asks in a non-cancelable dialog before starting the system fine-location
     * request. No does nothing.
     */
    public void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AlertDialog.Builder b = new AlertDialog.Builder(MyActivity.this);
            b.setCancelable(false);
            b.setTitle(app.get("locationStr"));
            // The template's "000" and "111" are replaced with the detect-location and location
            // strings.
            String msg = app.get("requestPermissionStr")
                    .replace("000", app.get("detectLocationStr"))
                    .replace("111", app.get("locationStr"));
            b.setMessage(msg);

            b.setPositiveButton(app.get("yesStr"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only fine location is requested; onRequestPermissionsResult handles the
                    // answer.
                    requestPermissions(new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION }, LocationPermissionRequestCode);
                }
            });

            b.setNegativeButton(app.get("noStr"), null);

            b.show();
        }
    }


    public boolean isDoNotDisturbAllowed() {
        // Access is checked only from API 24; on older releases mute pages always open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.isNotificationPolicyAccessGranted();
        }
        return true;
    }

    public void requestDoNotDisturbPermission() {
        // Below API 24 nothing is shown, which matches isDoNotDisturbAllowed returning true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AlertDialog.Builder b = new AlertDialog.Builder(MyActivity.this);

            b.setTitle(app.get("muteDeviceStr"));
            String msg = app.get("requestPermissionStr");
            // Uses the same template placeholders as the location request, filled with the mute
            // strings.
            msg = msg.replace("000", app.get("muteDeviceStr"))
                    .replace("111", app.get("muteOptions2")) + ".";

            b.setMessage(msg);

            b.setPositiveButton(app.get("gotoSettingsStr"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        Intent doNotDisturbSettings = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        startActivity(doNotDisturbSettings);
                    }
                    catch(ActivityNotFoundException e) {
                        // no settings screen available, do nothing
                    }
                }
            });

            b.setNegativeButton(app.get("cancelStr"), null);

            b.show();
        }
    }

    public boolean isInternetAvailable() {
        // Tests only that the active network reports connected, not that any server is reachable.
        ConnectivityManager connectivityManager =(ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        @SuppressWarnings("deprecation") NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any answer retries detection. A denial makes autoDetectLocation find no permission and
        // show the explanation dialog again.
        if(requestCode == LocationPermissionRequestCode) {
            if(grantResults.length > 0) { // retry detection once the user answered
                autoDetectLocation();
            }
        }
        else if(requestCode == MyApplication.NotificationsRequestCode) {
            // The denied count updates on each answer. A grant while an alarm editor page is shown
            // enables that alarm.
            if(grantResults.length > 0) { // report if permission was denied
                app.updateNotificationsDeniedCount(grantResults[0] == PackageManager.PERMISSION_DENIED);
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED && Alarm.isReservedID(currentPageID)) {
                    alarmEditor.updateAlarmEnable(true, true);
                }
            }
            // reset flag:
            alarmEditor.requestingNotificationPermission = false;
        }
    }

    /**
     * Looks up coordinates from the device's Internet address when no location provider is
     * enabled; autoDetectLocation starts it.
     */
    private class LocationFromInternet extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            StringBuilder result = new StringBuilder(1000);
            try {
                // A fixed plain-HTTP address that returns one comma-separated record.
                URL url = new URL("http://ip-api.com/csv");
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.connect();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader r = new BufferedReader(new InputStreamReader(in,"UTF-8"));

                String line;
                while ((line = r.readLine()) != null) {
                    result.append(line);
                }

                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection is closed even when reading fails.
                if(urlConnection != null) urlConnection.disconnect();
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(final String response) {
            try {
                // latitude and longitude are fields 7 and 8 of the CSV response
                String[] vals = response.split(",");
                // An empty response splits into one field and returns here without changing the
                // location.
                if(vals.length < 9) return;
                double latitude = Double.parseDouble(vals[7]);
                double longitude = Double.parseDouble(vals[8]);

                parseLocation(latitude, longitude);
            }
            catch(Exception error) {
                error.printStackTrace();
            }
        }
    }
}
