package com.seldatec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Java side reaches page elements as bare globals named by their ids (window.X), which a
 * duplicate id or a script global of the same name silently breaks.
 */
public class WebPageTest {

    /**
     * The path is relative, so the tests must run from the module's directory.
     */
    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get("src/main/assets/www", file)), StandardCharsets.UTF_8);
    }

    @Test
    public void idsAreUniqueAndNoScriptGlobalHidesOne() throws IOException {
        Set<String> names = new HashSet<>();
        // Only double-quoted ids made of word characters are matched.
        Matcher id = Pattern.compile("\\bid=\"(\\w+)\"").matcher(read("index.html"));
        while (id.find()) assertTrue("duplicate id " + id.group(1), names.add(id.group(1)));
        // the bridge object and the globals that MyActivity.scaleHTMLFont declares
        names.addAll(Arrays.asList("activity", "w", "h", "f"));
        for (String script : new String[] {"js/page.js", "js/touchscroll.js"}) {
            // Matches window.X assignments, and var or function declarations at the start of a
            // line, where top-level globals sit.
            Matcher global = Pattern.compile("window\\.(\\w+)\\s*=|^(?:var|function)\\s+(\\w+)", Pattern.MULTILINE).matcher(read(script));
            while (global.find()) {
                // Whichever of the two alternatives matched holds the name.
                String name = global.group(1) != null ? global.group(1) : global.group(2);
                assertFalse(script + " declares " + name, names.contains(name));
            }
        }
        // MyActivity joins the lines of touchscroll.js without line breaks
        assertFalse(read("js/touchscroll.js").contains("//"));
    }
}
