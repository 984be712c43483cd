/*
 * Builds a battery-report reply from a tag-to-bytes field map, filling timeStamp, errorCode and
 * battery from whichever of their tags are present and non-empty. Each tag is looked up on its
 * own, so their order does not matter. Missing fields keep their initial values: -1 for errorCode
 * and battery, 0 for timeStamp.
 */
package com.norbetro.ydbleapi.protocol;

import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.HashMap;

public class BatteryRetCommand extends BleCommand {

    public int  errorCode = -1;// 错误码
    /**
     * -1 means no battery field arrived; a received byte gives a value from 0 to 255.
     */
    public int battery = -1;
    public long timeStamp ;

    public BatteryRetCommand(int seqId, HashMap<Integer, byte[]> fieldList) {
        super(seqId);
        super.cmdId = BleCommand.SN_BATTERY_RET;

        if(fieldList != null) {
            
            if(fieldList.containsKey(BleCommand.SNG_TIMESTAMP)) {
                byte[] fieldValue = fieldList.get(BleCommand.SNG_TIMESTAMP);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdBatteryRet").log("timeStamp: " + HexUtil.toSpacedHex(fieldValue));
                    // bytesToIntBE reads exactly the first four bytes big-endian, so the field
                    // needs at least four. For example, 00 00 01 00 gives 256. A first byte of
                    // 0x80 or above gives a negative int, which stays negative when widened to
                    // long.
                    timeStamp= (long) ByteUtils.bytesToIntBE(fieldValue);
                }
            }
            
            // 错误码
            if(fieldList.containsKey(BleCommand.SNG_ERROR_CODE)) {
                byte[] fieldValue = fieldList.get(BleCommand.SNG_ERROR_CODE);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdBatteryRet").log("errorCode: " + HexUtil.toSpacedHex(fieldValue));
                    // Masking with 0xff keeps the byte unsigned, so 0xFE becomes 254, not -2.
                    errorCode = (int)fieldValue[0] & 0xff;
                }
            } 
            
            // 电量
            if(fieldList.containsKey(BleCommand.SNG_DATA)) {
                byte[] fieldValue = fieldList.get(BleCommand.SNG_DATA);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdBatteryRet").log("battery: " + HexUtil.toSpacedHex(fieldValue));
                    battery= (int)fieldValue[0] & 0xff;
                }
            } 
            
            
        }
    }
}
