/*
 * Feeds one UTF-8 JavaScript text to JavaScriptVarParser.process and records each callback as
 * key=values, in the order the calls arrive.
 */
package com.seldatec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JavaScriptVarParserTest {

    @Test
    public void readsStringsAndArraysInFileOrder() throws Exception {
        String js = "\uFEFF// locale file\n"
                + "var okStr = \"OK\";\n"
                + "/* a comment; var hidden = \"no\"; */\n"
                + "var periodNames = [\"Fajr\", 'Sunrise', // first two\n"
                + "    \"Dhuhr\" /* noon */,\n"
                + "    \"Asr\"];\n"
                + "var quoteStr = \"say \\\"hi\\\" it\\'s a\\\\b\\u0041\\n// not a comment\";\n"
                + "var count = 5; var single = ['one'];\n"
                + "function f() { return 1; }\n"
                + "var arabicStr = \"\u0627\u0644\u0641\u062c\u0631\";";
        List<String> seen = new ArrayList<>();
        new JavaScriptVarParser().process(new ByteArrayInputStream(js.getBytes(StandardCharsets.UTF_8)),
                (key, values) -> seen.add(key + "=" + values));
        assertEquals(Arrays.asList(
                "okStr=[OK]",
                "periodNames=[Fajr, Sunrise, Dhuhr, Asr]",
                "quoteStr=[say \"hi\" it's a\\bA\n// not a comment]",
                "single=[one]",
                "arabicStr=[\u0627\u0644\u0641\u062c\u0631]"), seen);
    }
}
