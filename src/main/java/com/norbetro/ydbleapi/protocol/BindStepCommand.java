/*
 * Reads the bind step the device reports from the SNG_BIND_STEP tag as one unsigned byte. A null
 * map or a missing or empty field leaves bindStep at 0.
 */
package com.norbetro.ydbleapi.protocol;

import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.HashMap;

public class BindStepCommand extends BleCommand {

    public int bindStep;
    public int errorCode = -1;

    public BindStepCommand(int seqId, HashMap<Integer, byte[]> fieldList) {
        // Calling super() and then assigning seqId ends in the same state as super(seqId): kind is
        // KIND_BLE_COMMAND either way.
        super();
        this.seqId=seqId;
        super.cmdId = BleCommand.SN_POST_BIND_STEP_RET;

        if(fieldList != null && fieldList.containsKey(SNG_BIND_STEP)) {
            byte[] fieldValue = fieldList.get(SNG_BIND_STEP);
            if(fieldValue != null && fieldValue.length > 0){
                Logger2.tag("BleCmdPostBindStepRet").log("device sn: " + HexUtil.toSpacedHex(fieldValue));
                bindStep= (int)fieldValue[0] & 0xff;

                Logger2.tag("BleCmdPostBindStepRet").log(  "lock_bind_step_num:"+ bindStep );
            }
        }
    }
}
