/*
 * Decodes the configuration reply that SN_REQUEST_CONFIG_RET carries when it has no error-code
 * field. It reads the serial number, model, MAC and version strings, plus two one-byte flags, from
 * their tags. Each tag is optional and read independently; string fields stay null and flag fields
 * stay 0 when absent.
 */
package com.norbetro.ydbleapi.protocol;

import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.HashMap;

public class RequestConfigCommand extends BleCommand {

    public int  errorCode = -1;// 错误码
    public String sn;
    public String model;
    public String mac;
    public String hardwareVersion;
    public String appVersion;
    public String protocolVersion;
    public int hasSuper;
    public int factoryState;
    public String zigbeeVersion;

    /**
     * Sets only cmdId; seqId stays 0 and every parsed field keeps its default.
     */
    public RequestConfigCommand(){
        super.cmdId = BleCommand.SN_REQUEST_CONFIG_RET;
    }

    public RequestConfigCommand(int seqId, HashMap<Integer, byte[]> fieldList) {
        // Calling super() and then assigning seqId leaves the object in the same state that
        // super(seqId) would.
        super();
        this.seqId=seqId;
        super.cmdId = BleCommand.SN_REQUEST_CONFIG_RET;

        if(fieldList != null) {

            if(fieldList.containsKey(SNG_DEVICE_SN)) {
                byte[] fieldValue = fieldList.get(SNG_DEVICE_SN);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdRequestConfigRet").log("device sn: " + HexUtil.toSpacedHex(fieldValue));
                    // The raw bytes are decoded with the platform default charset; the hex dump
                    // logged just above shows the bytes before decoding.
                    sn = new String(fieldValue);

                    Logger2.tag("BleCmdRequestConfigRet").log(  "sn:"+ sn );
                }
            }

            if(fieldList.containsKey(SNG_DEVICE_MODEL)) {
                byte[] fieldValue = fieldList.get(SNG_DEVICE_MODEL);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdRequestConfigRet").log("device model: " + HexUtil.toSpacedHex(fieldValue));
                    model = new String(fieldValue);
                }
            }

            if(fieldList.containsKey(SNG_DEVICE_MAC)) {
                byte[] fieldValue = fieldList.get(SNG_DEVICE_MAC);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdRequestConfigRet").log("device mac: " + HexUtil.toSpacedHex(fieldValue));
                    // The MAC is kept as the text its bytes decode to. No hex formatting is
                    // applied, so it reads correctly only if the device sends it as characters.
                    mac = new String(fieldValue);
                }
            }

            if(fieldList.containsKey(SNG_HARDWARE_VERSION)) {
                byte[] fieldValue = fieldList.get(SNG_HARDWARE_VERSION);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdRequestConfigRet").log("hardware_version: " + HexUtil.toSpacedHex(fieldValue));
                    hardwareVersion = new String(fieldValue);
                }
            }

            if(fieldList.containsKey(SNG_APP_VERSION)) {
                byte[] fieldValue = fieldList.get(SNG_APP_VERSION);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdRequestConfigRet").log("app_version: " + HexUtil.toSpacedHex(fieldValue));
                    appVersion = new String(fieldValue);
                }
            }

            if(fieldList.containsKey(SNG_PROTOCOL_VERSION)) {
                byte[] fieldValue = fieldList.get(SNG_PROTOCOL_VERSION);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdRequestConfigRet").log("protocol_version: " + HexUtil.toSpacedHex(fieldValue));
                    // Versions are stored as decoded text, so the caller must parse them before
                    // comparing them numerically.
                    protocolVersion = new String(fieldValue);
                }
            }

            if(fieldList.containsKey(SNG_HAS_SUPER)) {
                byte[] fieldValue = fieldList.get(SNG_HAS_SUPER);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdRequestConfigRet").log("has_super: " + HexUtil.toSpacedHex(fieldValue));
                    // hasSuper takes the first byte unsigned (0 to 255) and ignores any extra
                    // bytes in the field; an absent field also gives 0.
                    hasSuper = (int)fieldValue[0] & 0xff;
                }
            }
            if(fieldList.containsKey(SNG_FACTORY_STATE)) {
                byte[] fieldValue = fieldList.get(SNG_FACTORY_STATE);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdRequestConfigRet").log("factory_state: " + HexUtil.toSpacedHex(fieldValue));
                    // Follows the same one-byte rule as hasSuper, so a field of 01 00 gives
                    // factoryState 1.
                    factoryState= (int)fieldValue[0] & 0xff;
                }
            }
            if(fieldList.containsKey(SNG_ZIGBEE_VERSION)) {
                byte[] fieldValue = fieldList.get(SNG_ZIGBEE_VERSION);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdRequestConfigRet").log("zigbee version: " + HexUtil.toSpacedHex(fieldValue));
                    // This is read last, but order does not matter, since each tag is a separate
                    // map lookup.
                    zigbeeVersion = new String(fieldValue);
                }
            }
        }
    }
}
