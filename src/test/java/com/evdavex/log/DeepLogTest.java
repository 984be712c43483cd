/*
 * Checks DeepLog through Robolectric's ShadowLog. Engine messages and JS console messages land
 * under their own tag at their level. isDebugEnabled follows the loggable level set for the
 * "evdavex" tag.
 */
package com.evdavex.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.uzmap.pkg.uzcore.console.JsConsoleMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepLogTest {

    @Test
    public void forwardsEngineAndJsErrorMessagesAtTheirLevel() {
        DeepLog.log(Log.WARN, "engine", "low memory", null);
        DeepLog.logJsError(new JsConsoleMessage(Log.ERROR, "main.js", "x is undefined", 12));
        // Only one item is expected under "main.js", so this INFO console message must produce no
        // log line while the ERROR one does.
        DeepLog.logJsError(new JsConsoleMessage(Log.INFO, "main.js", "hello", 3));

        List<ShadowLog.LogItem> engine = ShadowLog.getLogsForTag("engine");
        assertEquals(1, engine.size());
        assertEquals(Log.WARN, engine.get(0).type);
        List<ShadowLog.LogItem> js = ShadowLog.getLogsForTag("main.js");
        assertEquals(1, js.size());
        assertEquals(Log.ERROR, js.get(0).type);
        assertTrue(js.get(0).msg.contains("x is undefined"));
    }

    @Test
    public void debugEnabledFollowsTheLoggersTag() {
        // At INFO the DEBUG level is not loggable, so debug is reported off; lowering the tag to
        // DEBUG turns it on.
        ShadowLog.setLoggable("evdavex", Log.INFO);
        assertFalse(DeepLog.isDebugEnabled());
        ShadowLog.setLoggable("evdavex", Log.DEBUG);
        assertTrue(DeepLog.isDebugEnabled());
    }
}
