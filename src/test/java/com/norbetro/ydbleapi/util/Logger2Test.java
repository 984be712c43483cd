/*
 * Checks Logger2's file and logcat output, with the log folder set on LogManager before init. The
 * file and logcat switches are shared: turning one on through the BaseBleManager logger affects
 * lines logged under other tags through tag, forTag, get and with. tearDown switches both off on
 * the shared instance after each test.
 */
package com.norbetro.ydbleapi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbetro.ydbleapi.log.LogManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Logger2Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String dir;

    @Before
    public void setUp() {
        // A folder named YDASDKLog under the rule's temporary root, removed after each test.
        dir = new File(folder.getRoot(), "YDASDKLog").getAbsolutePath();
        // The directory is set before init so that init uses it.
        LogManager.getInstance().setLogDir(dir);
        LogManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Logger2.getInstance().setLogEnabled(false);
        Logger2.getInstance().setLogCatEnabled(false);
    }

    @Test
    public void logFilesAreWrittenOnlyWhileLoggingIsEnabled() throws Exception {
        Logger2.tag("BaseBleManager").info("before");
        // Nothing is written while logging is off, and getLogData is null when no file exists.
        assertTrue(Logger2.getInstance().getLogFiles().isEmpty());
        assertNull(Logger2.getInstance().getLogData());

        // Enabled through the BaseBleManager logger, yet the LKBleManager and ApiRequests lines
        // below are written, since the switch is shared.
        Logger2.getLogger("BaseBleManager").setLogEnabled(true);
        Logger2.tag("LKBleManager").info("first line");
        Logger2.forTag("ApiRequests").error("second line");
        Logger2.getLogger("BaseBleManager").setLogEnabled(false);
        // Logged after disabling, so this line must not reach the file.
        Logger2.get("LKBleManager").debug("after");

        List<File> files = Logger2.getInstance().getLogFiles();
        // Both lines go into a single file, whose path getLogData returns.
        assertEquals(1, files.size());
        assertEquals(files.get(0).getAbsolutePath(), Logger2.getInstance().getLogData());
        assertEquals(dir, Logger2.getFileLogger().getLogDir());
        String text = new String(Files.readAllBytes(files.get(0).toPath()), StandardCharsets.UTF_8);
        // Lines take the form of the level letter, a slash, the tag, a colon and the message.
        assertTrue(text.contains("I/LKBleManager: first line"));
        assertTrue(text.contains("E/ApiRequests: second line"));
        assertTrue(!text.contains("before") && !text.contains("after"));
    }

    @Test
    public void logcatGetsLinesOnlyWhileEnabled() {
        ShadowLog.clear();
        // Nothing reaches logcat while the logcat switch is off.
        Logger2.with("OtaManager").log("hidden");
        assertTrue(ShadowLog.getLogsForTag("OtaManager").isEmpty());

        Logger2.getLogger("BaseBleManager").setLogCatEnabled(true);
        Logger2.with("OtaManager").warn("shown");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OtaManager");
        assertEquals(1, logs.size());
        assertEquals("shown", logs.get(0).msg);
        // Turning logcat on does not turn on the file output.
        assertTrue(Logger2.getInstance().getLogFiles().isEmpty());
    }
}
