package com.seldatec;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The nine languages of the settings: switching to each loads every key that en.js has, and the
 * classic page is labelled in it.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {

    @Test
    public void eachLanguageGivesEveryKeyAndLabelsTheClassicPage() throws Exception {
        ActivityController<MyActivity> controller = AppHost.start();
        MyActivity activity = controller.get();
        activity.gotoPage(1); // classic
        MyApplication app = (MyApplication) activity.getApplication();
        Map<String, List<String>> english = variablesOf(app, "en");

        // English, the first run's language, comes last, so that every step changes the language
        for (String language : new String[] {"ar", "id", "fr", "de", "tr", "ru", "ta", "bs", "en"}) {
            // The language is changed between pause and resume and saved at once, so resume loads
            // the new file.
            controller.pause();
            // the loader keeps what a file lacks in its own fields: empty them, so that only this file fills them
            for (String key : english.keySet()) {
                Field field = dedicatedField(key);
                // Arrays are emptied in place, keeping their length, so each item must be filled
                // again.
                if (field != null && field.getType().isArray()) Arrays.fill((Object[]) field.get(app), null);
                else if (field != null) field.set(app, null);
            }
            AppHost.scripts.setLength(0);
            Options.getInstance().setLanguage(language); // as the settings screen does
            Options.getInstance().saveToXMLFileNOW();
            controller.resume();

            for (Map.Entry<String, List<String>> variable : english.entrySet()) {
                String key = variable.getKey();
                // A one-value key is read by its own name. A longer one is read as
                // key0..key(size-1).
                int size = variable.getValue().size();
                Field field = dedicatedField(key);
                if (field != null) {
                    Object value = field.get(app);
                    assertNotNull(language + " " + key, value);
                    if (field.getType().isArray())
                        for (Object item : (Object[]) value) assertNotNull(language + " " + key, item);
                } else if (size == 1) {
                    assertNotEquals(language + " " + key, "~", app.get(key));
                } else {
                    for (int i = 0; i < size; i++) assertNotEquals(language + " " + key + i, "~", app.get(key + i));
                }
            }
            List<String> periodNames = variablesOf(app, language).get("periodNames");
            // Index 2 is left out: only these rows are checked for a prayerKL label.
            for (int t : new int[] {0, 1, 3, 4, 5, 6}) {
                String label = "prayerKL" + t + ".innerHTML='" + periodNames.get(t) + "';";
                assertTrue(language + " " + label, AppHost.sent(label));
            }
        }
    }

    private static Map<String, List<String>> variablesOf(MyApplication app, String language) throws Exception {
        Map<String, List<String>> variables = new LinkedHashMap<>();
        // A LinkedHashMap keeps the keys in file order. A repeated key keeps its first place and
        // its last value.
        new JavaScriptVarParser().process(app.getAssets().open("www/locale/" + language + ".js"), variables::put);
        return variables;
    }

    /** The field of MyApplication that the loader fills with the key's value, or null if get() reads the key. */
    private static Field dedicatedField(String key) {
        try {
            // Keys spell "WeekDay" where the fields spell "Weekday".
            return MyApplication.class.getField(key.replace("WeekDay", "Weekday"));
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
