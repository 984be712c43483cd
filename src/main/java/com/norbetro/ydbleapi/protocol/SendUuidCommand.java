/*
 * Decodes the acknowledgement returned after a UUID is sent. The factory picks this class when an
 * SN_REQUEST_CONFIG_RET reply contains SNG_ERROR_CODE. Only that byte is read, unsigned, into
 * errorCode.
 */
package com.norbetro.ydbleapi.protocol;

import com.norbetro.ydbleapi.util.Logger2;
import java.util.HashMap;

public class SendUuidCommand extends BleCommand {

    public int  errorCode = -1;// 错误码

    /**
     * Sets cmdId only, leaving seqId at 0 and errorCode at -1.
     */
    public SendUuidCommand(){
        super.cmdId = BleCommand.SN_REQUEST_CONFIG_RET;
    }

    public SendUuidCommand(int seqId, HashMap<Integer, byte[]> fieldList) {
        super(seqId);
        super.cmdId = BleCommand.SN_REQUEST_CONFIG_RET;

        if(fieldList != null) {
            if(fieldList.containsKey(SNG_ERROR_CODE)) {
                byte[] fieldValue = fieldList.get(SNG_ERROR_CODE);
                if(fieldValue != null && fieldValue.length > 0){

                    errorCode = (int)fieldValue[0] & 0xFF;// 错误码

                    Logger2.tag("BleCmdSendUuidRet").log("errorCode:" + errorCode);
                }
            }
        }
    }
}
