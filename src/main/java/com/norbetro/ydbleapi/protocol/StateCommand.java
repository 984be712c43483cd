/*
 * Decodes a state reply into resultCode, which is the unsigned first byte of the SNG_RESULT_CODE
 * field, or -1 when the map is null or that field is absent or empty.
 */
package com.norbetro.ydbleapi.protocol;

import java.util.HashMap;

public class StateCommand extends BleCommand {

    public int resultCode = -1;

    public StateCommand(int seqId, HashMap<Integer, byte[]> fieldList) {
        super(seqId);
        super.cmdId = BleCommand.SN_STATE;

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
