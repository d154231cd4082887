package com.jaltatia.deskphoneservices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses the platform's settings file: lines of the form {@code SET <NAME> <VALUE>}, the value
 * being the rest of the line. Other lines are skipped.
 */
public class DeskPhoneSettingsFileParser {

    /**
     * The trailing space is part of the prefix, so a bare "SET" line or "SETX ..." is skipped. The
     * match is case-sensitive.
     */
    private static final String SET = "SET ";

    /**
     * Kept across parseStream calls. A name seen again overwrites the earlier value.
     */
    private final Map<String, String> settingsMap = new HashMap<>();

    public void parseStream(InputStream inputStream) throws IOException {
        // Decoded as UTF-8. The stream is not closed here; the caller keeps ownership of it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.startsWith(SET)) {
                continue;
            }
            // Example: "SET  A  b c " trims to "A  b c", which gives name "A" and value "b c".
            String setting = line.substring(SET.length()).trim();
            int space = setting.indexOf(' ');
            // A name with no value maps to the empty string. A line of just "SET " maps "" to "".
            if (space < 0) {
                settingsMap.put(setting, "");
            } else {
                settingsMap.put(setting.substring(0, space), setting.substring(space + 1).trim());
            }
        }
    }

    /**
     * The live map is returned, so later parseStream calls change what the caller holds.
     */
    public Map<String, String> getSettingsMap() {
        return settingsMap;
    }
}
