package com.seldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Shape of assets/www/cities/cities.csv as MyApplication.readCitiesFile reads it: a line its
 * parser cannot take throws there, and a city outside its country's box is never found.
 */
public class CitiesCsvTest {

    @Test
    public void everyLineParsesAndEveryCitySitsInItsCountryBox() throws Exception {
        // Cp1252 is the charset this test reads the file with, so a name is compared in that
        // decoding.
        List<String> lines = Files.readAllLines(Paths.get("src/main/assets/www/cities/cities.csv"),
                Charset.forName("Cp1252"));
        Set<String> countries = new HashSet<>();
        Set<String> cities = new HashSet<>();
        int bottom = 0, top = 0, left = 0, right = 0;
        // The first line is a header and is skipped.
        for (String line : lines.subList(1, lines.size())) {
            // split drops trailing empty fields, so the length counts only up to the last
            // non-empty field.
            String[] parts = line.split(",");
            assertTrue(line, parts.length >= 4 && parts.length <= 10);
            // An empty first field marks a country line. It sets the box and empties the city set,
            // so each city is checked against the most recent country above it.
            if (parts[0].isEmpty()) {
                assertTrue(line, parts.length >= 9 && countries.add(parts[1]));
                Double.parseDouble(parts[4]);
                bottom = Integer.parseInt(parts[5]);
                // The box is a base plus an extent: bottom 29 with height 5 gives top 34.
                top = bottom + Integer.parseInt(parts[6]);
                left = Integer.parseInt(parts[7]);
                right = left + Integer.parseInt(parts[8]);
                if (!parts[2].matches("Egypt|ISNA|MWL|Makkah|Karachi|UOIF"))
                    assertTrue(line, parts[2].matches("(AA|AM|MA|MM) [0-9.]+ [0-9.]+"));
                assertTrue(line, parts[3].matches("Standard|Hanafi|1.05"));
                cities.clear();
            } else {
                // City names need only be unique within their own country, because the set is
                // cleared at each country line.
                assertTrue(line, parts.length <= 5 && cities.add(parts[0]));
                double lat = Double.parseDouble(parts[1]), lon = Double.parseDouble(parts[2]);
                Integer.parseInt(parts[3]);
                assertTrue(line, lat >= bottom && lat <= top && lon >= left && lon <= right);
                if (parts.length == 5)
                    assertTrue(line, parts[4].matches("Z -?[0-9.]+|CCSV (Aleppo|Damascus|Idlib)"));
            }
        }
        assertEquals(192, countries.size());
    }
}
