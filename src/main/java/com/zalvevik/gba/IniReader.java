package com.zalvevik.gba;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Reads sections from the .ini file format.
 */
public class IniReader {

    /**
     * Loads a section. This method uses the first section whose header name
     * is a prefix of the given string.
     *
     * @param in the input
     * @param section the section name
     * @return the read section, or null if none matches
     */
    public static Properties loadSection(InputStream in, String section) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            String line;
            // search for the desired section match
            while ((line = reader.readLine()) != null) {
                if (line.length() >= 2 && line.charAt(0) == '[') {
                    int end = line.indexOf(']');
                    // The section argument only has to start with the header name, so the header
                    // "AB" matches "ABCD", and an empty header "[]" matches anything.
                    if (end >= 0 && section.startsWith(line.substring(1, end))) {
                        break;
                    }
                }
            }
            // A null line means the input ended without a matching header.
            if (line == null) {
                return null;
            }
            // found a match in the last loop
            Properties properties = new Properties();
            while ((line = reader.readLine()) != null) {
                // trim whitespace and check for comment
                line = line.trim();
                // Only lines starting with '#' count as comments; a '#' later in a value is kept.
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                if (line.charAt(0) == '[') {
                    // reached the next section
                    break;
                }
                int x = line.indexOf('=');
                if (x >= 0) {
                    String key = line.substring(0, x).trim();
                    String value = line.substring(x + 1).trim();
                    // Keys or values that are empty after trimming are dropped; a repeated key
                    // keeps its last value.
                    if (key.length() > 0 && value.length() > 0) {
                        properties.setProperty(key, value);
                    }
                }
            }
            return properties;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                // don't care
            }
        }
    }
}
