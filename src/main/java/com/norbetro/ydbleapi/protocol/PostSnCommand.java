/*
 * Decodes a serial-number reply: the SNG_DEVICE_SN bytes become the sn string, and the
 * SNG_FACTORY_STATE byte becomes factoryState. When these are absent, sn is left null and
 * factoryState 0.
 */
package com.norbetro.ydbleapi.protocol;

import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.HashMap;

public class PostSnCommand extends BleCommand {

    public String sn;
    public int factoryState;
    public int errorCode = -1;

    public PostSnCommand(int seqId, HashMap<Integer, byte[]> fieldList) {
        // This ends in the same state as super(seqId): kind and seqId get the same values.
        super();
        this.seqId=seqId;
        super.cmdId = BleCommand.SN_POST_SN_RET;

        if(fieldList != null) {
            if(fieldList.containsKey(SNG_DEVICE_SN)) {
                byte[] fieldValue = fieldList.get(SNG_DEVICE_SN);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdPostSnRet").log("device sn: " + HexUtil.toSpacedHex(fieldValue));
                    // new String(byte[]) decodes with the platform default charset, so non-ASCII
                    // bytes may decode differently on different platforms.
                    sn = new String(fieldValue);

                    Logger2.tag("BleCmdPostSnRet").log(  "sn:"+ sn );
                }
            }

            if(fieldList.containsKey(SNG_FACTORY_STATE)) {
                byte[] fieldValue = fieldList.get(SNG_FACTORY_STATE);
                if(fieldValue != null && fieldValue.length > 0){
                    factoryState= (int)fieldValue[0] & 0xff;

                    Logger2.tag("BleCmdPostSnRet").log(  "factoryState:"+ factoryState );
                }
            }
        }
    }

}
