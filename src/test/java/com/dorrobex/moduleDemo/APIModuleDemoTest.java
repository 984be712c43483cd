/*
 * Drives APIModuleDemo's jsmethods through an EngineHost under Robolectric and checks each reply
 * line. A reply line holds the method name, success, more or final, and the JSON result. setUp
 * builds a new host for every test, but the lock state survives between tests. Tests that act on a
 * lock therefore first run initLock, which resets, prepares the Bluetooth service, scans and
 * initialises, in that order. Lock, passcode, IC card, hotel, firmware and gateway jobs are judged
 * by their reply lines. Dialog, vibration, view and activity jobs are judged through Robolectric
 * shadows and the host's activity.
 */
package com.dorrobex.moduleDemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.TextView;

import com.uzmap.pkg.uzcore.EngineHost;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** APIModuleDemo's jobs under the engine host, over the TTLock SDK stand-in's stubs/ttlock-devices.txt. */
@RunWith(RobolectricTestRunner.class)
public class APIModuleDemoTest {

    /**
     * The lockData value in LOCK and in initLock's reply embeds this MAC's hex digits without the
     * colons.
     */
    private static final String MAC = "52:8C:4F:1A:20:01";
    /**
     * A JSON member list without braces, joined to other params with a comma. Its lockData must be
     * the value initLock returns, or lock jobs answer LOCK_NOT_FOUND, as the last controlLock
     * check shows.
     */
    private static final String LOCK = "\"lockData\":\"lockData-528C4F1A2001\",\"lockMac\":\"" + MAC + "\"";
    /**
     * Matches the gatewayMac that the gateway scan reports, so connect and init name that gateway.
     */
    private static final String GATEWAY = "\"gatewayMac\":\"6A:3E:51:00:10:01\"";

    /**
     * host.call returns, as a list, every reply line the module sent for one jsmethod call.
     */
    private EngineHost host;

    @Before
    public void setUp() throws Exception {
        // The host loads the module by this class name; host.module() is later cast back to
        // APIModuleDemo.
        host = new EngineHost("com.dorrobex.moduleDemo.APIModuleDemo");
    }

    /**
     * Wraps the fragments in one JSON object, so callers can join pieces such as LOCK with commas;
     * empty params give {}.
     */
    private List<String> call(String method, String params) throws Exception {
        return host.call(method, "{" + params + "}");
    }

    /**
     * With no arguments this gives an empty list, the expected reply of jsmethods that answer
     * nothing.
     */
    private static List<String> replies(String... lines) {
        return List.of(lines);
    }

    /** The stand-in's locks outlive a test: put the lock back into setting mode, scan and initialise it. */
    private void initLock() throws Exception {
        // Puts the lock back into setting mode even if an earlier test initialised it. The reply
        // is ignored because a lock already reset answers LOCK_NOT_FOUND.
        call("resetLock", LOCK);
        // Without a prepared service, startScanLock answers BLUETOOTH_SERVICE_NOT_PREPARED instead
        // of scanning.
        call("prepareBTService", "");
        // initLock finds only MACs that a scan has reported, so the scan must come first.
        call("startScanLock", "");
        // The lockData returned equals the one in LOCK, so later calls that carry LOCK reach this
        // lock.
        assertEquals(replies("initLock success final {\"lockData\":\"lockData-528C4F1A2001\"}"),
                call("initLock", "\"lockMac\":\"" + MAC + "\",\"hotelInfo\":\"h\",\"buildingNumber\":1,\"floorNumber\":2"));
    }

    @Test
    public void scansInitialisesAndResetsLocks() throws Exception {
        call("resetLock", LOCK);
        call("prepareBTService", "");
        // A MAC that no scan reported is answered with an error.
        assertEquals(replies("initLock success final {\"error\":\"lock not found in scan\"}"), call("initLock", "\"lockMac\":\"\""));
        // The scan gives two reply lines, and only the first, for MAC, is checked in full.
        List<String> scan = call("startScanLock", "");
        assertEquals(2, scan.size());
        // lockVersion is JSON carried as a string, hence the doubly escaped quotes; isInited false
        // marks a lock still in setting mode.
        assertEquals("startScanLock success more {\"lockMac\":\"" + MAC + "\",\"lockName\":\"S202_1a2001\",\"lockVersion\":"
                + "\"{\\\"protocolType\\\":5,\\\"protocolVersion\\\":3,\\\"scene\\\":2}\",\"isInited\":false}", scan.get(0));
        // The first init succeeds. Initialising takes the lock out of setting mode, so the second
        // init of the same MAC fails.
        assertEquals(replies("initLock success final {\"lockData\":\"lockData-528C4F1A2001\"}"), call("initLock", "\"lockMac\":\"" + MAC + "\""));
        assertEquals(replies("initLock success final {\"error\":\"LOCK_NOT_IN_SETTING_MODE\"}"), call("initLock", "\"lockMac\":\"" + MAC + "\""));
        // A new scan now reports the same lock with isInited true.
        assertTrue(call("startScanLock", "").get(0).endsWith("\"isInited\":true}"));

        // A reset succeeds once. The second reset with the same lockData finds no lock and answers
        // LOCK_NOT_FOUND.
        assertEquals(replies("resetLock success final {\"success\":1}"), call("resetLock", LOCK));
        assertEquals(replies("resetLock success final {\"error\":\"LOCK_NOT_FOUND\"}"), call("resetLock", LOCK));
    }

    @Test
    public void stopsScansAndTheService() throws Exception {
        // The service must be prepared, or the scan started below would answer an error instead of
        // scanning.
        call("prepareBTService", "");
        // The scan is started on the module directly so its callback can be watched.
        List<JSONObject> seen = new ArrayList<>();
        ((APIModuleDemo) host.module()).jsmethod_startScanLock(new UZModuleContext(new JSONObject(),
                (success, ret, err, isFinal) -> seen.add(ret)));
        // Once stopScanLock has run, the scan started above has reported nothing, so seen stays
        // empty.
        call("stopScanLock", "");
        assertTrue(seen.isEmpty());

        // After stopBTService the service counts as not prepared again, so a new scan is refused.
        call("stopBTService", "");
        assertEquals(replies("startScanLock success final {\"error\":\"BLUETOOTH_SERVICE_NOT_PREPARED\"}"), call("startScanLock", ""));
    }

    @Test
    public void requestsBluetooth() throws Exception {
        // Bluetooth reads as disabled at the start of a test.
        assertEquals(replies("isBLEEnabled success final {\"isBLEEnabled\":false}"), call("isBLEEnabled", ""));
        // requestBleEnable sends no reply line at all, yet the next check finds Bluetooth enabled.
        assertEquals(replies(), call("requestBleEnable", ""));
        assertEquals(replies("isBLEEnabled success final {\"isBLEEnabled\":true}"), call("isBLEEnabled", ""));
    }

    @Test
    public void operatesTheLockAndLogsIt() throws Exception {
        initLock();
        // Each job on the initialised lock answers with exactly one final line.
        assertEquals(replies("modifyAdminPasscode success final {\"success\":1}"), call("modifyAdminPasscode", "\"adminPasscode\":\"135790\"," + LOCK));
        assertEquals(replies("controlLock success final {\"onControlLockSuccess\":1}"), call("controlLock", LOCK));
        assertEquals(replies("getBatteryLevel success final {\"electricQuantity\":86}"), call("getBatteryLevel", LOCK));
        assertEquals(replies("setLockTime success final {\"success\":1}"), call("setLockTime", "\"timeValue\":1767225600000," + LOCK));

        // Type 1 asks for the operation log, whose reply holds the lock's record list.
        List<String> log = call("getOperationLog", "\"type\":1," + LOCK);
        // Cutting at the first brace drops the method, success and final prefix, leaving the JSON
        // result.
        JSONObject reply = new JSONObject(log.get(0).substring(log.get(0).indexOf('{')));
        // operateRecord is a JSON array carried as a string, so it is checked as text.
        String records = reply.getString("operateRecord");
        // The record from initLock comes first; the later jobs are only checked to be present.
        assertTrue(records.startsWith("[{\"recordType\":\"initLock\""));
        assertTrue(records.contains("\"recordType\":\"modifyAdminPasscode\""));
        assertTrue(records.contains("{\"recordType\":\"controlLock\""));
        // operateDate holds the timeValue passed to setLockTime, matched on its leading digits.
        assertTrue(records.contains("{\"recordType\":\"setLockTime\",\"operateDate\":176722560"));

        // A lockData that no lock carries fails under errorMsg, where initLock used the key error.
        assertEquals(replies("controlLock success final {\"errorMsg\":\"LOCK_NOT_FOUND\"}"),
                call("controlLock", "\"lockData\":\"lockData-000000000000\",\"lockMac\":\"" + MAC + "\""));
    }

    @Test
    public void keepsPasscodes() throws Exception {
        initLock();
        // The validity window in epoch milliseconds, shared by the create and modify calls.
        String period = "\"startDate\":1767225600000,\"endDate\":1798761600000,";
        assertEquals(replies("createCustomPasscode success final {\"success\":1}"), call("createCustomPasscode", period + "\"customPasscode\":\"246810\"," + LOCK));
        // modifyPasscode finds the entry by oldPasscode and replaces its value with newPasscode.
        assertEquals(replies("modifyPasscode success final {\"success\":1}"), call("modifyPasscode", period + "\"oldPasscode\":\"246810\",\"newPasscode\":\"112233\"," + LOCK));
        // After the change 246810 no longer exists, so modifying it again answers
        // PASSCODE_NOT_FOUND.
        assertEquals(replies("modifyPasscode success final {\"errorMsg\":\"PASSCODE_NOT_FOUND\"}"), call("modifyPasscode", period + "\"oldPasscode\":\"246810\",\"newPasscode\":\"1\"," + LOCK));
        // Deleting 112233 succeeds once, and the repeat finds nothing to delete.
        assertEquals(replies("deletePasscode success final {\"success\":1}"), call("deletePasscode", "\"passcode\":\"112233\"," + LOCK));
        assertEquals(replies("deletePasscode success final {\"errorMsg\":\"PASSCODE_NOT_FOUND\"}"), call("deletePasscode", "\"passcode\":\"112233\"," + LOCK));
    }

    @Test
    public void keepsIcCards() throws Exception {
        initLock();
        String period = "\"startDate\":1767225600000,\"endDate\":1798761600000,";
        // addICCard answers twice. First comes a more line when the lock enters add mode, then a
        // final line carrying the new card number.
        List<String> added = call("addICCard", period + LOCK);
        assertEquals("addICCard success more {\"onEnterAddMode\":1}", added.get(0));
        // The card number is read from the second line so that the later calls can name it.
        String cardNum = new JSONObject(added.get(1).substring(added.get(1).indexOf('{'))).getString("cardNum");
        // Only the leading digits of the card number are fixed, so only they are matched.
        assertTrue(added.get(1).startsWith("addICCard success final {\"success\":1,\"cardNum\":1712129"));
        assertEquals(replies("modifyICCardValidityPeriod success final {\"success\":1}"), call("modifyICCardValidityPeriod", period + "\"cardNumber\":\"" + cardNum + "\"," + LOCK));
        assertEquals(replies("deleteICCard success final {\"success\":1}"), call("deleteICCard", "\"cardNumber\":\"" + cardNum + "\"," + LOCK));
        // A failed delete carries success 0 next to errorMsg, whereas a failed modify at the next
        // line has errorMsg alone.
        assertEquals(replies("deleteICCard success final {\"success\":0,\"errorMsg\":\"IC_CARD_NOT_FOUND\"}"), call("deleteICCard", "\"cardNumber\":\"" + cardNum + "\"," + LOCK));
        assertEquals(replies("modifyICCardValidityPeriod success final {\"errorMsg\":\"IC_CARD_NOT_FOUND\"}"), call("modifyICCardValidityPeriod", period + "\"cardNumber\":\"" + cardNum + "\"," + LOCK));
    }

    @Test
    public void setsHotelDataAndConfig() throws Exception {
        initLock();
        // The sector is passed as a comma-separated string.
        assertEquals(replies("setHotelCardSector success final {\"success\":1}"), call("setHotelCardSector", "\"sector\":\"1,2\"," + LOCK));
        assertEquals(replies("setHotelData success final {\"success\":1}"), call("setHotelData", "\"hotelInfo\":\"h\",\"buildingNumber\":2,\"floorNumber\":5," + LOCK));
        // Config type 1 comes back named TAMPER_ALERT with success 1.
        assertEquals(replies("setLockConfig success final {\"success\":1,\"type\":\"TAMPER_ALERT\"}"), call("setLockConfig", "\"type\":1,\"on\":true," + LOCK));
        // Without a type the config is refused as CONFIG_TYPE_UNKNOWN.
        assertEquals(replies("setLockConfig success final {\"success\":0,\"errorMsg\":\"CONFIG_TYPE_UNKNOWN\"}"), call("setLockConfig", "\"on\":true," + LOCK));
        // Hotel data for a lockData that no lock carries fails with success 0 and LOCK_NOT_FOUND.
        assertEquals(replies("setHotelData success final {\"success\":0,\"errorMsg\":\"LOCK_NOT_FOUND\"}"), call("setHotelData", "\"lockData\":\"x\""));
    }

    @Test
    public void upgradesFirmware() throws Exception {
        initLock();
        // startDfu streams status and progress as more lines and ends with one final line.
        List<String> dfu = call("startDfu", "\"TTAppkey\":\"k\",\"accessToken\":\"t\",\"lockId\":3001," + LOCK);
        assertEquals("startDfu success more {\"callback\":\"onStatusChanged\",\"status\":1}", dfu.get(0));
        // By the sixth line, progress for the lock's MAC has already reached 100 percent.
        assertTrue(dfu.get(5).startsWith("startDfu success more {\"status\":\"onProgressChanged\",\"deviceAddress\":\"" + MAC + "\",\"percent\":100,"));
        assertEquals("startDfu success final {\"callback\":\"onDfuSuccess\",\"deviceAddress\":\"" + MAC + "\",\"success\":1}", dfu.get(dfu.size() - 1));
        // An unknown lockData fails at once with a single final onError line.
        assertEquals(replies("startDfu success final {\"status\":\"onError\",\"errorCode\":1,\"errorContent\":\"LOCK_NOT_FOUND\"}"), call("startDfu", "\"lockData\":\"x\""));
    }

    @Test
    public void configuresAGateway() throws Exception {
        // The gateway scan answers with one final line giving the gateway's name, MAC, RSSI and
        // type.
        assertEquals(replies("startScanGateway success final {\"gatewayName\":\"G2_001001\",\"gatewayMac\":\"6A:3E:51:00:10:01\",\"RSSI\":-55,\"type\":2}"), call("startScanGateway", ""));
        assertEquals(replies("connectGateway success final {\"connectStatus\":1}"), call("connectGateway", GATEWAY));
        // The Wi-Fi scan sends the networks in one more line, then a final line with isFinished
        // true.
        assertEquals(replies("scanWiFiByGateway success more {\"WiFiArr\":[{\"SSID\":\"office-2g\",\"RSSI\":-48},{\"SSID\":\"office guest\",\"RSSI\":-67}],\"isFinished\":false}",
                "scanWiFiByGateway success final {\"isFinished\":true}"), call("scanWiFiByGateway", GATEWAY));
        // With an SSID the Wi-Fi scan reported, init succeeds and reports model and revisions.
        assertEquals(replies("initGateway success final {\"status\":true,\"modelNum\":\"GW-2\",\"hardwareRevision\":\"1.3\",\"firmwareRevision\":\"2.1.0\"}"),
                call("initGateway", "\"uid\":1,\"SSID\":\"office-2g\",\"wifiPwd\":\"p\"," + GATEWAY));
        // With no SSID the gateway sees no matching network, and status is false.
        assertEquals(replies("initGateway success final {\"status\":false,\"error\":\"the gateway sees no Wi-Fi network of that SSID\"}"),
                call("initGateway", "\"uid\":1,\"wifiPwd\":\"p\"," + GATEWAY));
    }

    @Test
    public void showsAnAlertAndAnswersItsButton() throws Exception {
        List<JSONObject> seen = new ArrayList<>();
        ((APIModuleDemo) host.module()).jsmethod_showAlert(new UZModuleContext(new JSONObject("{\"msg\":\"hello\"}"),
                (success, ret, err, isFinal) -> seen.add(ret)));
        // Robolectric keeps the last dialog shown, which is the module's alert.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("hello", shadowOf(dialog).getMessage().toString());
        // Clicking the positive button answers the module's context, and the main looper is idled
        // before seen is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button is reported as buttonIndex 1.
        assertEquals("{\"buttonIndex\":1}", seen.get(0).toString());
    }

    @Test
    public void vibratesAndStops() throws Exception {
        // The host activity's vibrator is shadowed by Robolectric, which records length and state.
        Vibrator vibrator = (Vibrator) host.activity().getSystemService(Context.VIBRATOR_SERVICE);
        // The milliseconds param becomes the vibration length that the shadow reports.
        call("vibrate", "\"milliseconds\":60000");
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(60000, shadowOf(vibrator).getMilliseconds());
        call("stopVibrate", "");
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void addsAndRemovesItsView() throws Exception {
        // The module's views go into the first child of the activity's content frame.
        ViewGroup window = (ViewGroup) ((ViewGroup) host.activity().findViewById(android.R.id.content)).getChildAt(0);
        // x and y place the view and w sets its width; no h is passed.
        call("addView", "\"x\":20,\"y\":40,\"w\":300");
        TextView view = (TextView) window.getChildAt(0);
        assertEquals("我是自定义View", view.getText().toString());
        // x 20 ends up as the left margin of the view's layout params.
        assertEquals(20, ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin);
        // With no h given, the view's height fills its parent.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        call("removeView", "");
        // removeView leaves the container with no children.
        assertEquals(0, window.getChildCount());
    }

    @Test
    public void startsDemoActivityWithAndWithoutResult() throws Exception {
        // startActivity sends no reply; the host records the activity it started.
        assertEquals(replies(), call("startActivity", "\"appParam\":\"p1\""));
        DemoActivity shown = (DemoActivity) host.started().get(0);
        // DemoActivity shows the appParam it was given in its app_param view and stays open.
        assertEquals("p1", ((TextView) shown.findViewById(R.id.app_param)).getText().toString());
        assertFalse(shown.isFinishing());

        // startActivityForResult answers only when the activity returns, echoing appParam beside
        // DemoActivity's result string.
        assertEquals(replies("startActivityForResult success final {\"appParam\":\"p2\",\"result\":\"DemoActivity已返回\"}"),
                call("startActivityForResult", "\"appParam\":\"p2\""));
    }
}
