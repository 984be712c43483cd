/*
 * Decodes a device-report reply, collecting timeStamp, the raw encrypted payload, a one-byte
 * device state and optional factory extra data from their tags. Each field is read on its own, so
 * any subset may be present. Missing fields leave state and timeStamp at 0 and the arrays null.
 */
package com.norbetro.ydbleapi.protocol;

import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.HashMap;

public class PostDeviceCommand extends BleCommand {

    public long timeStamp;
    public int  errorCode = -1;// 错误码
    public byte[] encryptData;
    public byte[] extraData;
    public int state;

    /**
     * The no-argument form sets only cmdId; seqId stays 0 and no fields are filled.
     */
    public PostDeviceCommand(){
        super.cmdId = BleCommand.SN_POST_DEVICE_RET;
    }

    public PostDeviceCommand(int seqId, HashMap<Integer, byte[]> fieldList) {
        super(seqId);
        super.cmdId = BleCommand.SN_POST_DEVICE_RET;

        if(fieldList != null) {
            // timestamp
            if(fieldList.containsKey(SNG_TIMESTAMP)) {
                byte[] fieldValue = fieldList.get(SNG_TIMESTAMP);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdPostDeviceRet").log("timeStamp: " + HexUtil.toSpacedHex(fieldValue));
                    timeStamp= (long) ByteUtils.bytesToIntBE(fieldValue);
                }
            }

            if(fieldList.containsKey(SNG_ENCRYPT_DATA)) {
                byte[] fieldValue = fieldList.get(SNG_ENCRYPT_DATA);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdPostDeviceRet").log("encrypt_data: " + HexUtil.toSpacedHex(fieldValue));
                    encryptData = fieldValue;
                }
            }

            if(fieldList.containsKey(SNG_DEVICE_STATE)) {
                byte[] fieldValue = fieldList.get(SNG_DEVICE_STATE);
                if(fieldValue != null && fieldValue.length > 0){
                    // state is one unsigned byte, so a reported state of 0 cannot be told apart
                    // from a missing field.
                    state= (int)fieldValue[0] & 0xff;
                }
            }

            if(fieldList.containsKey(SNG_FACTORY_EXTRA_DATA)) {
                byte[] fieldValue = fieldList.get(SNG_FACTORY_EXTRA_DATA);
                if(fieldValue != null && fieldValue.length > 0){
                    // Stored by reference in full, unlike state, which is reduced to its first
                    // byte.
                    extraData = fieldValue;
                }
            }
        }
    }
}
