package com.dorrobex.ydapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbetro.ydbleapi.manager.YDApartmentSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * YDBleApi's firmware jobs on lock 1002 (DSL-PB10, LegacyOperatorFactory) with the example
 * firmware files: blocks of the lock's own protocol to the legacy stand-in lock, or Nordic's DFU
 * service, which the start runs, to its bootloader.
 */
@RunWith(RobolectricTestRunner.class)
public class YDBleApiFirmwareTest extends LockJobTest {

    private static final String IMAGE = "examples/firmware/lock-1002.bin";
    private static final String PACKAGE = "examples/firmware/lock-1002-dfu.zip";
    /** The image's MD5. */
    private static final String DIGEST = "673704fc2491d2d6a1f824fd8b55fb3d";

    public YDBleApiFirmwareTest() {
        super("1002", "c8478c00100200020000000000001002", "C8:47:8C:00:10:02", "DSL-PB10", "3.1.0.0");
    }

    /** The SDK's version check after an upgrade finds the lock at the new version and reports it, rather than upgrading again. */
    private void assertReported(String version) throws InterruptedException {
        host.run(() -> server.device("1002").latest.containsKey("versions"));
        assertTrue(String.valueOf(server.device("1002").latest.get("versions")).contains(version));
    }

    @Test
    public void updateFirmwareWithAPathUpgradesTheLockByDfu() throws Exception {
        List<String> replies = call("updateFirmware", ",\"path\":\"" + PACKAGE + "\",\"bleVersion\":\"3.2.0.0\"");
        assertTrue(replies.contains("updateFirmware success more {\"stage\":100}"));
        assertEquals("updateFirmware success final {\"errcode\":0,\"message\":\"升级成功啦\"}", last(replies));
        assertReported("3.2.0.0");
    }

    @Test
    public void upgradeMasterControlSendsTheImageInTheLocksWindows() throws Exception {
        // an SDK call that no jsmethod reaches: the wait after each block the lock acknowledges
        YDApartmentSDK.getInstance().setOtaSendTimes(50);
        List<String> replies = call("upgradeMasterControl", ",\"otaVesion\":\"3.2.0.0\",\"otaType\":1,\"path\":\"" + IMAGE + "\"");
        // 880 bytes in blocks of 128, windows of 4: progress before each block
        assertEquals(Arrays.asList("upgradeMasterControl success more {\"stage\":0}", "upgradeMasterControl success more {\"stage\":14}",
                "upgradeMasterControl success more {\"stage\":29}", "upgradeMasterControl success more {\"stage\":43}",
                "upgradeMasterControl success more {\"stage\":58}", "upgradeMasterControl success more {\"stage\":72}",
                "upgradeMasterControl success more {\"stage\":87}",
                "upgradeMasterControl success final {\"errcode\":0,\"message\":\"升级成功啦\"}"), replies);
        assertReported("3.2.0.0");
    }

    @Test
    public void firmwareUpgradeByDfuHandsThePackageToTheLocksBootloader() throws Exception {
        List<String> replies = call("firmwareUpgradeByDfu", ",\"otaVersion\":\"3.2.0.0\",\"otaType\":6,\"otaFilePath\":\""
                + PACKAGE + "\",\"digest\":\"" + DIGEST + "\",\"sign\":\"00\"");
        assertTrue(replies.contains("firmwareUpgradeByDfu success more {\"stage\":100}"));
        assertEquals("firmwareUpgradeByDfu success final {\"errcode\":0,\"message\":\"OTA成功\"}", last(replies));
    }

    @Test
    public void firmwareUpgradeByYdProtoIsRefusedWithAnotherDigestAndTakenWithTheImagesOwn() throws Exception {
        String params = ",\"otaVersion\":\"3.2.0.0\",\"otaType\":1,\"otaFilePath\":\"" + IMAGE + "\",\"sign\":\"00\",\"digest\":";
        assertEquals("firmwareUpgradeByYdProto error final {\"ret\":{\"errcode\":6103},\"err\":{\"errMsg\":\"结束ota失败\"}}",
                last(call("firmwareUpgradeByYdProto", params + "\"00112233445566778899aabbccddeeff\"")));
        List<String> replies = call("firmwareUpgradeByYdProto", params + "\"" + DIGEST + "\"");
        // progress on each block and each acknowledgement: the window's last block's repeats, the end's is 100
        assertEquals(Arrays.asList("firmwareUpgradeByYdProto success more {\"stage\":0}", "firmwareUpgradeByYdProto success more {\"stage\":14}",
                "firmwareUpgradeByYdProto success more {\"stage\":29}", "firmwareUpgradeByYdProto success more {\"stage\":43}",
                "firmwareUpgradeByYdProto success more {\"stage\":58}", "firmwareUpgradeByYdProto success more {\"stage\":58}",
                "firmwareUpgradeByYdProto success more {\"stage\":72}", "firmwareUpgradeByYdProto success more {\"stage\":87}",
                "firmwareUpgradeByYdProto success more {\"stage\":100}",
                "firmwareUpgradeByYdProto success final {\"errcode\":0,\"message\":\"OTA成功\"}"), replies);
    }
}
