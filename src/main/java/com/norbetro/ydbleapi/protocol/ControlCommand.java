/*
 * Decodes a control reply by reading the first byte of the SNG_RESULT_CODE field as an unsigned
 * value into resultCode. resultCode stays -1 if the map is null or the field is absent or empty.
 */
package com.norbetro.ydbleapi.protocol;

import java.util.HashMap;

public class ControlCommand extends BleCommand {

    public int resultCode = -1;

    public ControlCommand(){
        super.cmdId = BleCommand.SN_CONTROL;
    }

    public ControlCommand(int seqId, HashMap<Integer, byte[]> fieldList) {
        super(seqId);
        super.cmdId = BleCommand.SN_CONTROL;

        if(fieldList != null) {
            if(fieldList.containsKey(BleCommand.SNG_RESULT_CODE)) {
                byte[] fieldValue = fieldList.get(BleCommand.SNG_RESULT_CODE);
                if(fieldValue != null && fieldValue.length > 0){
                    resultCode = (int)fieldValue[0] & 0xFF;
                }
            }
        }
    }
}
