/*
 * Holds an encrypted reply. The constructor keeps errorCode, timeStamp and the raw
 * SNG_ENCRYPT_DATA bytes, and decryptPayload later turns those bytes into a tag-to-bytes map using
 * session credentials. Callers must call decryptPayload before reading decryptedData.
 * decryptedData is null until then, and stays null when no encrypted field arrived.
 */
package com.norbetro.ydbleapi.protocol;

import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;
import java.util.HashMap;

public class EncryptRetCommand extends BleCommand {
    private byte[] encryptedData;
    public HashMap<Integer,byte[]> decryptedData;
    public long timeStamp;
    public int errorCode = -1;
    
    public EncryptRetCommand(int cmdId, int seqId, HashMap<Integer,byte[]> fieldList){
        super(seqId);
        this.cmdId = cmdId;

        if(fieldList != null) {

            // 加密解密错误码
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
                    // Needs at least four bytes; the first four are read big-endian, so 00 00 00
                    // 2A gives 42.
                    timeStamp = (long)ByteUtils.bytesToIntBE(fieldValue);
                    Logger2.tag("BleCmdEncryptRet").log("timeStamp: " + timeStamp);
                }
            }

            if(fieldList.containsKey(BleCommand.SNG_ENCRYPT_DATA)) {
                byte[] fieldValue = fieldList.get(BleCommand.SNG_ENCRYPT_DATA);
                if(fieldValue != null && fieldValue.length > 0){
                    // The array is stored by reference, not copied, so later changes to the map's
                    // array show up here.
                    encryptedData = fieldValue;
                }
            }
        }
    }
    
    public void decryptPayload(String sessionToken, String sessionSecret ){
        if(encryptedData != null) {
            decryptedData = StackL2Protocol.decryptDataWithKeys(encryptedData, sessionToken, sessionSecret);
        }
    }
}
