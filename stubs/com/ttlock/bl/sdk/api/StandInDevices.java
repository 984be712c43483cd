/*
 * Part of the stand-in for the TTLock SDK (com.ttlock.bl.sdk), which no registry serves: reads the
 * locks, gateways and Wi-Fi networks the stand-in holds from the file the system property
 * "ttlock.devices" names (default stubs/ttlock-devices.txt), one device a line, '#' starts a comment.
 */
package com.ttlock.bl.sdk.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class StandInDevices {

    private StandInDevices() {
    }

    /** The fields of each line of the given kind ("lock", "gateway", "wifi"), without the kind. */
    public static List<String[]> lines(String kind, int fields) {
        List<String[]> found = new ArrayList<>();
        String file = System.getProperty("ttlock.devices", "stubs/ttlock-devices.txt");
        try {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("\\s+", fields + 1);
                if (parts[0].equals(kind) && parts.length == fields + 1) {
                    String[] values = new String[fields];
                    System.arraycopy(parts, 1, values, 0, fields);
                    found.add(values);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("TTLock stand-in: cannot read " + file, e);
        }
        return found;
    }
}
