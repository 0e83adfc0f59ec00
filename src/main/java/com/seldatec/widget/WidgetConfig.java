/*
 * Provides a configuration screen, opened with an app widget ID, where the user sets the widget
 * font scale, the widget transparency and a switch that enables all notifications. Each choice is
 * written to the shared Options instance and saved asynchronously. onCreate sets the result up
 * front, loads the locale strings and wires the dialogs and listeners. When the switch needs
 * notification permission, mRequestingNotificationPermission is set so that either
 * onRequestPermissionsResult or onResume can finish turning the option on. finish is overridden so
 * that each call to it, including from the Done button, forces all widgets to refresh.
 */
package com.seldatec.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.R;

import java.util.Objects;

@SuppressWarnings({"SpellCheckingInspection"})
public class WidgetConfig extends Activity {

  private final boolean DEBUG = false;
  private final String TAG = "PG::WidgetConfig";

  // Static so the overridden finish and the listeners can reach it; it is reassigned in both
  // onCreate and onResume.
  static MyApplication app;
  private Options options = null;

  @SuppressLint("SetTextI18n")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Get the widget ID from the Intent that launched the activity.
    Bundle extras = getIntent().getExtras();
    // With no extras the ID stays 0, which equals INVALID_APPWIDGET_ID, so that case also reaches
    // finish.
    int appWidgetId = 0;
    if (extras != null)
    {
      appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
          AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
    {
      finish();
    }

    // The result is set to RESULT_OK with the widget ID before any setting is chosen, so leaving
    // the screen by any route reports the widget as configured.
    setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
    app = (MyApplication) getApplication();
    if (app == null)
    {
      finish();
    }

    // The dialogs and the switch below all read and write this Options instance.
    options = Options.initialize(app);
    app.applyAndroidFontSizeToActivity(this,false);

    try {
      // A failed locale load is only logged, so the screen is still built.
      app.loadJSLocale(options.Language());
    } catch (Exception e) {
      Log.w(TAG, "Could not read locale file!");
    }

    setContentView(R.layout.widget_config);
    LinearLayout configurations = findViewById(R.id.widget_config);
    // Arabic gets a right-to-left layout; every other language is forced to left-to-right.
    if (app.languageAbbr.equals("ar")) {
      configurations.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    } else {
      configurations.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }
    setTitle(app.get("widgetStr") + " - " + app.get("settingsStr"));

    TextView widgetFontScaleText = findViewById(R.id.widget_font_size);
    final String fontSizeStr = app.get("fontSizeStr");
    // Keys are the stored values, and fontSizeValues holds the label at the same index. A stored
    // "1.2" is at index 6 and shows "x 1.2". A value not in the list falls back to index 4, which
    // shows "x 1.0". Arabic labels drop the "x " prefix.
    final String[] fontSizeKeys = {"0.6", "0.7", "0.8", "0.9", "1.0", "1.1", "1.2", "1.3", "1.4"};
    final String[] fontSizeValues = app.languageAbbr.equals("ar") ? new String[]{"0.6", "0.7", "0.8", "0.9", "1.0", "1.1", "1.2", "1.3", "1.4"} : new String[]{"x 0.6", "x 0.7", "x 0.8", "x 0.9", "x 1.0", "x 1.1", "x 1.2", "x 1.3", "x 1.4"};
    widgetFontScaleText.setText(fontSizeStr + "\n" + fontSizeValues[findIn(fontSizeKeys, options.WidgetFontScale(), 4)]);
    widgetFontScaleText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfig.this);
        builder.setTitle(fontSizeStr);
        builder.setItems(fontSizeValues, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int position) {
            // Guards the index before it is used in the parallel arrays.
            if (position >= fontSizeValues.length) return;
            // Picking the current value does nothing, which avoids a needless save.
            if (fontSizeKeys[position].equals(options.WidgetFontScale())) return;
            widgetFontScaleText.setText(fontSizeStr + "\n" + fontSizeValues[position]);
            options.setWidgetFontScale(fontSizeKeys[position]);
            options.saveToXMLFileAsync();
          }
        });
        AlertDialog alert = builder.create();
        alert.show();
      }
    });

    TextView widgetTransparencyText = findViewById(R.id.widget_transparency);
    final String transparencyStr = app.get("transparencyStr");
    // Keys pair by index with the labels, running in opposite directions, so "0" shows "100%" and
    // "255" shows "0%". A stored value that matches none of the keys shows index 4, "153",
    // labelled "40%". The match is exact, so "51.0" would not match "51".
    final String[] transparencyKeys = {"0", "51", "102", "127", "153", "204", "255"};
    final String[] transparencyValues = {"100%", "80%", "60%", "50%", "40%", "20%", "0%"};
    widgetTransparencyText.setText(transparencyStr + "\n" + transparencyValues[findIn(transparencyKeys, options.WidgetTransparency(), 4)]);
    widgetTransparencyText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfig.this);
        builder.setTitle(transparencyStr);
        builder.setItems(transparencyValues, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int position) {
            if (position >= transparencyValues.length) return;
            if (transparencyKeys[position].equals(options.WidgetTransparency())) return;
            widgetTransparencyText.setText(transparencyStr + "\n" + transparencyValues[position]);
            options.setWidgetTransparency(transparencyKeys[position]);
            options.saveToXMLFileAsync();
          }
        });
        AlertDialog alert = builder.create();
        alert.show();
      }
    });

    TextView widgetFreezing = findViewById(R.id.widget_freezing);
    widgetFreezing.setText(app.get("widgetFreezingStr"));

    TextView disableOptimizer = findViewById(R.id.disable_optimizer);
    // May be null. That decides which of the three visibility cases below applies.
    final Intent settingsIntent = MyApplication.firstCallablePowerManagerIntent(this);
    disableOptimizer.setText(app.messageDisableBatteryOptimizer(settingsIntent));

    Button goToSettings = findViewById(R.id.go_to_settings);
    goToSettings.setText(app.get("gotoSettingsStr"));

    TextView andOrStr = findViewById(R.id.and_str);
    andOrStr.setText(app.get("andStr").trim() + " / " + app.get("orStr").trim());

    // There are three cases. When an intent is found, everything is shown and the button opens it.
    // With no intent on Lollipop or later, the texts are shown but the button is hidden. On older
    // versions the whole block is hidden.
    if (settingsIntent != null)
    {
      widgetFreezing.setVisibility(View.VISIBLE);
      disableOptimizer.setVisibility(View.VISIBLE);
      goToSettings.setVisibility(View.VISIBLE);
      andOrStr.setVisibility(View.VISIBLE);
      goToSettings.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          WidgetConfig.this.startActivity(settingsIntent);
        }
      });
    }
    else
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        widgetFreezing.setVisibility(View.VISIBLE);
        disableOptimizer.setVisibility(View.VISIBLE);
        goToSettings.setVisibility(View.GONE);
        andOrStr.setVisibility(View.VISIBLE);
      }
      else {
        widgetFreezing.setVisibility(View.GONE);
        disableOptimizer.setVisibility(View.GONE);
        goToSettings.setVisibility(View.GONE);
        andOrStr.setVisibility(View.GONE);
      }
    }

    // This second text only gets its string; its visibility is never changed here.
    TextView widgetFreezing2 = findViewById(R.id.widget_freezing_2);
    widgetFreezing2.setText(app.get("widgetFreezingStr"));

    mNotifyEverything = findViewById(R.id.notify_everything);
    mNotifyEverything.setText(app.get("activateStr") + " " + app.get("notificationsStr") + ": " + app.get("alarmStr") + app.commaStr + " " + app.get("audioStr") + app.get("andStr") + app.prayerStr);
    // Clears any pending request left from an earlier creation of the activity.
    mRequestingNotificationPermission = false;
    mNotifyEverything.setChecked(options.NotifyEverything());
    mNotifyEverything.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // setChecked calls made inside this listener fire it again. Comparing against the stored
        // option makes those re-entries do nothing, which prevents loops and double saves.
        if (isChecked != options.NotifyEverything()) {
          if (isChecked) {
            // Without permission the switch is turned back off and the flag is set. The option is
            // then enabled later, by onRequestPermissionsResult or onResume.
            if (!app.isNotificationsAllowed()) {
              mNotifyEverything.setChecked(false);
              mRequestingNotificationPermission = true;
              app.requestNotificationsPermission(WidgetConfig.this);
              return;
            }
            mNotifyEverything.setChecked(true);
            mRequestingNotificationPermission = false;
            options.setNotifyEverything(true);
            options.saveToXMLFileAsync();
          } else {
            mRequestingNotificationPermission = false;
            options.setNotifyEverything(false);
            options.saveToXMLFileAsync();
          }
          // The maintenance service follows the saved option. The permission path returns early
          // and never reaches this line.
          app.toggleMaintenanceService(options.NotifyEverything());
        }
      }
    });

    Button done = findViewById(R.id.done);
    done.setText(app.get("doneStr"));
    done.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  @Override
  public void finish() {
    // Redraws all widgets so the font scale and transparency just saved take effect.
    Widget.forceUpdateAll(app, Widget.APP_FORCED_UPDATE, true);
    super.finish();
  }

  @Override
  public void onResume() {
    super.onResume();
    try {
      app = (MyApplication) getApplication();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Returns the same instance that Options.initialize set up in onCreate.
    options = Options.getInstance();
    // The language may have changed elsewhere while this screen was paused, so the locale is
    // reloaded to match.
    if (!options.Language().equals(app.languageAbbr)) {
      app.languageAbbr = options.Language();
      app.loadJSLocale(app.languageAbbr);
    }

    // The permission is checked again on return, for example when it was granted outside the
    // request callback. The flag is cleared either way, so this runs once per request.
    if (mRequestingNotificationPermission) {
      if (app.isNotificationsAllowed()) {
        if (mNotifyEverything != null) {
          mNotifyEverything.setChecked(true);
        }
        options.setNotifyEverything(true);
        options.saveToXMLFileAsync();
        app.toggleMaintenanceService(true);
      }
      mRequestingNotificationPermission = false;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == MyApplication.NotificationsRequestCode) {
      if (grantResults.length > 0) {
        // Only the first result is considered; the denied count is updated from it.
        app.updateNotificationsDeniedCount(grantResults[0] == PackageManager.PERMISSION_DENIED);
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          if (mNotifyEverything != null) {
            // If the switch is off, this fires its listener, which runs its own enable path before
            // the option is set here.
            mNotifyEverything.setChecked(true);
          }
          options.setNotifyEverything(true);
          options.saveToXMLFileAsync();
        }
      }
      // Cleared so that onResume does not repeat the work for the same request.
      mRequestingNotificationPermission = false;
    }
  }

  // Set while a notification permission request started by the switch is still pending.
  private boolean mRequestingNotificationPermission = false;
  private Switch mNotifyEverything;

  // Returns the first index whose element equals target under Objects.equals, which also matches
  // null elements. Returns -1 when the array is null or has no match.
  public static <T> int findIn(T[] values,T target)
  {
    if (values == null) return -1;
    for (int i = 0; i < values.length; i++)
    {
      if (Objects.equals(values[i],target)) return i;
    }
    return -1;
  }

  // Works like the two-argument form, but returns defaultValue when nothing matches. A null array
  // still returns -1, not defaultValue. For example, with the font keys and "2.0" it returns 4.
  public static <T> int findIn(T[] values,T target,int defaultValue)
  {
    if (values == null) return -1;
    for (int i = 0; i < values.length; i++)
    {
      if (Objects.equals(values[i],target)) return i;
    }
    return defaultValue;
  }
}
