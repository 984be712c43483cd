package com.uzmap.pkg.uzcore;

import com.evdavex.log.DeepLog;
import com.uzmap.pkg.uzcore.console.JsConsoleMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * The DeepLog start: plays the engine's part for com.evdavex.log.DeepLog, handing it the engine and
 * console messages of a file (its format is in examples/deeplog-messages.txt) one a line, and prints
 * the Android log lines each produced, "(dropped)" where none. Run it as the README says:
 * mvn -q test -Dtest=DeepLogStart -Dmessages=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLogStart {

    private static final List<String> LEVELS = Arrays.asList("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR");

    @Test
    public void run() throws Exception {
        ShadowLog.clear();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages", "examples/deeplog-messages.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(" ", line.startsWith("console") ? 5 : 4);
            System.out.println("> " + line);
            if (f[0].equals("debug")) {
                DeepLog.setDebugMode(Boolean.parseBoolean(f[1]));
            } else if (f[0].equals("console")) {
                DeepLog.logJsError(new JsConsoleMessage(LEVELS.indexOf(f[1]) + 2, f[2], f[4], Integer.parseInt(f[3])));
            } else {
                DeepLog.log(LEVELS.indexOf(f[1]) + 2, f[2], f[3], null);
            }
            if (ShadowLog.getLogs().isEmpty()) {
                System.out.println("  (dropped)");
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                System.out.println("  " + LEVELS.get(item.type - 2) + " " + item.tag + ": " + item.msg);
            }
            if (f[0].equals("debug")) {
                System.out.println("  isDebugEnabled: " + DeepLog.isDebugEnabled());
            }
            ShadowLog.clear();
        }
    }
}
