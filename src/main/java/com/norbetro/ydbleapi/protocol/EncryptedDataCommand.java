/*
 * Decodes an encrypted-data reply for whichever command id the factory passes in. It keeps
 * errorCode, timeStamp and the raw SNG_ENCRYPT_DATA bytes in encryptData for the caller to
 * decrypt; unlike EncryptRetCommand, it does no decryption itself. Absent fields leave errorCode
 * at -1, timeStamp at 0 and encryptData null.
 */
package com.norbetro.ydbleapi.protocol;

import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.HashMap;

public class EncryptedDataCommand extends BleCommand {

    public long timeStamp;
    public int  errorCode = -1;// 错误码
    public byte[] encryptData;

    public EncryptedDataCommand(int cmdId, int seqId, HashMap<Integer, byte[]> fieldList) {
        super(seqId);
        // cmdId comes from the caller rather than a constant, so this one class serves several
        // reply ids.
        super.cmdId = cmdId;

        if(fieldList != null) {
            // 错误码
            if(fieldList.containsKey(BleCommand.SNG_ERROR_CODE)) {
                byte[] fieldValue = fieldList.get(BleCommand.SNG_ERROR_CODE);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdEncryptRet").log("errorCode: " + HexUtil.toSpacedHex(fieldValue));
                    errorCode = (int)fieldValue[0] & 0xff;
                }
            }

            // timestamp
            if(fieldList.containsKey(BleCommand.SNG_TIMESTAMP)) {
                byte[] fieldValue = fieldList.get(BleCommand.SNG_TIMESTAMP);
                if(fieldValue != null && fieldValue.length > 0){
                    // This is a four-byte big-endian read; a field shorter than four bytes makes
                    // bytesToIntBE index past the end of the array.
                    timeStamp= (long) ByteUtils.bytesToIntBE(fieldValue);
                    Logger2.tag("BleCmdEncryptRet").log("timeStamp: " + timeStamp);
                }
            }

            if(fieldList.containsKey(BleCommand.SNG_ENCRYPT_DATA)) {
                byte[] fieldValue = fieldList.get(BleCommand.SNG_ENCRYPT_DATA);
                if(fieldValue != null && fieldValue.length > 0){
                    Logger2.tag("BleCmdEncryptRet").log("encrypt_data: " + HexUtil.toSpacedHex(fieldValue));
                    encryptData = fieldValue;
                }
            }


        }
    }
}
