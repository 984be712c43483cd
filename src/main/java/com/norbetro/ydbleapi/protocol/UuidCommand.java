/*
 * Decodes a UUID reply: a status byte from SNG_RESULT_CODE and the UUID text from SNG_UUID. Either
 * may be missing, which leaves status at 0 and uuid null.
 */
package com.norbetro.ydbleapi.protocol;

import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.HashMap;

public class UuidCommand extends BleCommand {

    public String uuid;
    public int status;

    public UuidCommand(){
        super();
        super.cmdId = SN_UUID;
    }

    public UuidCommand(int seqId, HashMap<Integer, byte[]> fieldList) {
        super(seqId);
        super.cmdId = BleCommand.SN_UUID;

        if(fieldList != null) {
            if(fieldList.containsKey(BleCommand.SNG_RESULT_CODE)) {
                byte[] fieldValue = fieldList.get(BleCommand.SNG_RESULT_CODE);
                if(fieldValue != null && fieldValue.length > 0){
                    // There is no 0xff mask here, so the byte is sign-extended: 0x7F gives 127,
                    // but 0xFF gives -1.
                    status = (int)fieldValue[0];
                }
            }

            if(fieldList.containsKey(BleCommand.SNG_UUID)) {
                byte[] fieldValue = fieldList.get(BleCommand.SNG_UUID);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdUuidRet").log("uuid: " + HexUtil.toSpacedHex(fieldValue));
                    // The bytes are decoded with the platform default charset.
                    uuid = new String(fieldValue);
                }
            }
        }
    }
}
