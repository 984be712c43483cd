/*
 * Decodes the result of a control operation: the first byte of the SNG_RESULT_CODE field, read
 * unsigned (0 to 255), goes into resultCode. resultCode stays -1 when no such field arrives.
 */
package com.norbetro.ydbleapi.protocol;

import java.util.HashMap;

public class ControlResultCommand extends BleCommand {

    public int resultCode = -1;

    public ControlResultCommand(){
        super.cmdId = BleCommand.SN_CONTROL_RESULT;
    }

    public ControlResultCommand(int seqId, HashMap<Integer, byte[]> fieldList) {
        super(seqId);
        super.cmdId = BleCommand.SN_CONTROL_RESULT;

        if(fieldList != null) {
            if(fieldList.containsKey(SNG_RESULT_CODE)) {
                byte[] fieldValue = fieldList.get(SNG_RESULT_CODE);
                if(fieldValue != null && fieldValue.length > 0){
                    resultCode = (int)fieldValue[0] & 0xFF;
                }
            }
        }
    }
}
