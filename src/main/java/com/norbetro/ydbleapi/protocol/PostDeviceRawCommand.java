/*
 * Decodes the raw variant of the device report, keeping only the timestamp and the encrypted
 * payload bytes; any other tags in the map are ignored.
 */
package com.norbetro.ydbleapi.protocol;

import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.HashMap;

public class PostDeviceRawCommand extends BleCommand {

    public int  errorCode = -1;// 错误码
    public byte[] encryptData;
    public long timeStamp;

    /**
     * Sets cmdId only; seqId stays 0.
     */
    public PostDeviceRawCommand(){
        super.cmdId = BleCommand.SN_POST_DEVICE_RAW_RET;
    }

    public PostDeviceRawCommand(int seqId, HashMap<Integer, byte[]> fieldList) {
        super(seqId);
        super.cmdId = BleCommand.SN_POST_DEVICE_RAW_RET;
        if(fieldList != null) {
            // timestamp
            if(fieldList.containsKey(SNG_TIMESTAMP)) {
                byte[] fieldValue = fieldList.get(SNG_TIMESTAMP);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdPostDeviceRawRet").log("timeStamp: " + HexUtil.toSpacedHex(fieldValue));
                    // The timestamp field must be at least four bytes long. The first four are
                    // joined big-endian, so 00 01 00 00 gives 65536.
                    timeStamp= (long) ByteUtils.bytesToIntBE(fieldValue);
                }
            }

            if(fieldList.containsKey(SNG_ENCRYPT_DATA)) {
                byte[] fieldValue = fieldList.get(SNG_ENCRYPT_DATA);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdPostDeviceRawRet").log("encrypt_data: " + HexUtil.toSpacedHex(fieldValue));
                    // The map's array is kept as is, so encryptData and the map share the same
                    // array.
                    encryptData = fieldValue;
                }
            }
        }
    }

}
