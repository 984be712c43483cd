/*
 * Decodes a status report. status is the unsigned first byte of the field under SNG_RESULT_CODE,
 * which shares the value 0x01 with SNG_ERROR_CODE; -1 means no such field arrived.
 */
package com.norbetro.ydbleapi.protocol;

import java.util.HashMap;

public class StatusCommand extends BleCommand {

    public int status = -1;

    public StatusCommand(int seqId, HashMap<Integer, byte[]> fieldList) {
        super(seqId);
        super.cmdId = BleCommand.SN_STATUS;

        if(fieldList != null) {
            if(fieldList.containsKey(BleCommand.SNG_RESULT_CODE)) {
                byte[] fieldValue = fieldList.get(BleCommand.SNG_RESULT_CODE);
                if(fieldValue != null && fieldValue.length > 0){
                    status = (int)fieldValue[0] & 0xff;
                }
            }
        }
    }
}
