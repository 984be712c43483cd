/*
 * Builds outgoing byte commands for a Bluetooth door lock and parses the lock's replies. Most
 * builders follow one path: fields go into a HashMap of tag-length-value (TLV) entries, which are
 * serialized with a trailing tag-9 checksum entry by buildSignedOriginalData or
 * buildFramedCommand. The result is XOR-masked with an AES-derived keystream by encryptBlock32 or
 * encryptBlock16, wrapped by a StackL2Protocol packet builder, and framed by
 * BleFrame.encodeMessage. Incoming chunks are appended to the static pendingData buffer by
 * parseStackFrame or parseCborResponse, and the buffer is cleared once a whole frame parses. Both
 * parsers share that one unsynchronized buffer, so their calls must not interleave.
 */
package com.norbetro.ydbleapi.protocol;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.RoomInfo;
import com.norbetro.ydbleapi.bean.ydv3.UpdateBlekeyInfo;
import com.norbetro.ydbleapi.crypto.AesCipher;
import com.norbetro.ydbleapi.codec.StringCodec;
import com.norbetro.ydbleapi.response.BasePayload;
import com.norbetro.ydbleapi.response.BaseResponse;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so every caller shares one pendingData buffer and no instance state
 * exists.
 */
public class BleCommandBuilder {

    /**
     * Receive buffer that holds bytes across calls until a full frame parses. Null means empty. It
     * is reset to null after an ACK, a parsed L2 command or a parsed CBOR frame. It is left
     * untouched when parsing returns null, so the next chunk is appended to it.
     */
    public static byte[] pendingData = null;

    /**
     * 向下发送开锁指令
     * @param key
     * @param randomKey
     * @param isFobUnlock
     * @return
     */
    public static byte[] buildUnlockCommand(BleKeyInfo key,int randomKey,int isFobUnlock) {
        // Any of these three guards makes the method return null instead of a frame, so callers
        // must null-check before writing to the link.
        if (key == null) return null;
        if (TextUtils.isEmpty(key.getToken())) return null;
        if (TextUtils.isEmpty(key.getUuid())) return null;

        Logger2.getLogger("BleStack").warn("key.getAesSecret(): ***");
        // Epoch seconds. The same value feeds both the keystream input in encryptBleKeyOnce and
        // the L2 packet, so the two must stay identical.
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        // The UUID loses its first 10 characters, and a UUID shorter than 10 throws
        // StringIndexOutOfBoundsException. The token must be exactly 32 bytes, otherwise
        // encryptBleKeyOnce returns null and that null is passed on to the packet builder.
        byte[] originalBlekeyData = encryptBleKeyOnce(key.getToken().getBytes(),
                key.getAesSecret(),key.getUuid().substring(10),timeStamp);
        // The random value is offset by 0xff before packing; for example, randomKey 5 is sent as
        // 260.
        byte[] bleDataL2 = StackL2Protocol.buildUnlockPacket(key.getId(),
                originalBlekeyData,randomKey + 0xff,isFobUnlock,timeStamp);
        byte[] blekeydata = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").info("unlock blekeydata:" + HexUtil.toSpacedHex(blekeydata));
        return blekeydata;
    }

    /**
     * 构建下发添加密码命令
     * @param pwdInfo
     * @param macAddress
     * @param ownerSecret
     * @return
     */
    public static byte[] buildAddPasswordCommand(LockPasswordInfo pwdInfo,String macAddress, String ownerSecret) {
        //构建TLV
        int packetLength = 23;
        // The value fills offsets 0..21: id(2), password(6), type(1), isDefault(1), start(6) and
        // end(6). Byte 22 of the 23-byte array is never written and stays 0.
        HashMap<Integer, byte[]> tlvMap = new HashMap<>();
        byte[] addpwdData = new byte[packetLength];
        int index = 0;
        //密码 id
        byte[] id = ByteUtils.shortToBytesBE(pwdInfo.getId());
        // shortToBytesBE gives a big-endian id, so id 258 becomes 01 02.
        System.arraycopy(id, 0, addpwdData, index, 2);
        index += 2;
        //密码的值
        System.arraycopy(pwdInfo.getPwdValue().getBytes(), 0, addpwdData, index, 6);
        index += 6;
        //添加密码类型（message.type）
        byte[] pwdType = ByteUtils.intToByte(pwdInfo.getPermission().getStatus());
        System.arraycopy(pwdType, 0, addpwdData, index, 1);
        index += 1;
        Logger2.getLogger("BleStack").info("addpwd.getStatus():" + pwdInfo.getPermission().getStatus());
        //是否为自动生成的密码
        byte[] isDefault = ByteUtils.intToByte(pwdInfo.getIs_default());
        System.arraycopy(isDefault, 0, addpwdData, index, 1);
        index += 1;
        // Permission times are treated as milliseconds here and divided down to seconds before
        // writeTimeBytes.
        long startTime = pwdInfo.getPermission().getBegin() / 1000;
        //密码有效期开始日期
        byte[] startTimeBytes = new byte[6];
        // Status 1 sends six zero bytes for each date instead of a real date. Every password,
        // fingerprint and key builder in this class uses the same rule.
        if (pwdInfo.getPermission().getStatus() == 1) {
            zeroTimeBytes(startTimeBytes);
        } else {
            writeTimeBytes(startTimeBytes, startTime);
        }
        System.arraycopy(startTimeBytes, 0, addpwdData, index, 6);
        index += 6;
        //密码有效期结束日期
        long endTime = pwdInfo.getPermission().getEnd() / 1000;
        byte[] endTimeBytes = new byte[6];
        if (pwdInfo.getPermission().getStatus() == 1) {
            zeroTimeBytes(endTimeBytes);
        } else {
            writeTimeBytes(endTimeBytes, endTime);
        }
        System.arraycopy(endTimeBytes, 0, addpwdData, index, 6);
        // Tag 0x55 marks the add-password value. Because it is the map's only entry, the
        // serialized TLV is 26 bytes before the signature.
        tlvMap.put(0x55, addpwdData);
        Logger2.getLogger("BleStack").info("ret:" + 23);

        //添加密码L1的层数据
        byte[] blekeydata = buildSignedOriginalData(tlvMap,ownerSecret);
        Logger2.getLogger("BleStack").info("owner pwd data:" + HexUtil.toSpacedHex(blekeydata));
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        // Masks with a keystream derived from ownerSecret and the MAC string minus its first 10
        // characters. A 33-byte input is padded to 64 for the XOR and cut back to 33.
        byte[] lblekeydata = encryptBlock32(blekeydata,ownerSecret,macAddress.substring(10),timeStamp);
        byte[] bleDataL2 = StackL2Protocol.buildBleAddServicePacket(lblekeydata,timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").info("构建下发密码命令成功");
        return data;
    }

    /**
     * 构建签过名的TLV指令
     * @param uuid
     * @param blekey
     * @param count
     * @param tlvMap
     * @return
     */
    public static byte[] buildSignedCommand(String uuid,String blekey, int count, HashMap<Integer, byte[]> tlvMap) {
        // The caller's count goes into the command TLV (tag 10), and a count above 255 switches it
        // to a two-byte value. The result is masked with blekey and the UUID tail, then sent in an
        // L2 packet of type 0x91.
        byte[] lblekeydata = buildCommandWithCount(tlvMap, blekey, count);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] bleDataL2 = StackL2Protocol.buildEncryptDataPacket(0x91,encryptBlock32(lblekeydata,blekey,uuid.substring(10),timeStamp),timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        return data;
    }

    /**
     * 蓝牙下发指令转换为 蓝牙协议栈L2层
     * @param rspBlekey
     * @return STACK_COMMAND
     */
    public static BleCommand parseStackFrame(byte[] rspBlekey){
        // concatBytes joins the earlier partial chunk with the new one, so a frame split across
        // several notifications is rebuilt here.
        pendingData = CommonUtils.concatBytes(pendingData, rspBlekey);
        final BleCommand l1 = BleFrame.parseMessage(pendingData);

        Logger2.getLogger("BleStack").debug("BleStack parse StackL1 ok");
        // A null result means the buffered bytes are not yet a frame. pendingData keeps them so
        // the next call can complete it.
        if(l1 == null) {
            Logger2.getLogger("BleStack").debug("BleStack parse L1 return null");
            return null;
        }
        // Kind 1 is an acknowledgement. The buffer is dropped and only the sequence id is
        // returned, wrapped in a SimpleCommand.
        if (l1.kind == 1) {
            Logger2.getLogger("BleStack").debug("BleStack commond BleMessage.MSG_TYPE_ACK");
            pendingData = null;
            BleCommand bleCommand = new SimpleCommand(l1.seqId);
            return bleCommand;
        }

        BleCommand l1Packet = l1;
        // CRC 出错时丢弃帧头及其后的非帧头字节，然后重新解析
        while (l1Packet != null && l1Packet.reserved == 0x03) {
            Logger2.getLogger("BleStack").debug("ERROR_CODE_CRC_ERROR");
            byte[] BLE_CODE_MSG_HEAD_SIGNAL = new byte[]{(byte) 0xab};
            byte[] result = CommonUtils.removePrefix(pendingData,BLE_CODE_MSG_HEAD_SIGNAL);
            pendingData = result;
            // Iterates over the snapshot in result while pendingData shrinks. It stops at the
            // first 0xab, which is treated as the start of the next frame.
            for (byte b : result){
                if((b & 0xff) != 0xab){
                    byte[] data = new byte[]{b};
                    byte[] ret = CommonUtils.removePrefix(pendingData,data);
                    pendingData = ret;
                } else {
                    break;
                }
            }
            l1Packet = BleFrame.parseMessage(pendingData);
        }
        // If no valid frame remains after recovery, the trimmed bytes stay in pendingData for the
        // next chunk to extend.
        if (l1Packet == null) return null;

        // Decodes the layer-2 command from the recovered frame. The buffer is cleared only after
        // this succeeds.
        BleCommand stack_command = StackL2Protocol.parseCommandObject(l1Packet);
        Logger2.getLogger("BleStack").debug("BleStack start parse StackL2: " + stack_command.cmdId);
        pendingData = null;
        return stack_command;
    }

    /**
     * 构建下发删除密码命令
     * @param pwdId
     * @param macAddress
     * @param ownerSecret
     * @return
     */
    public static byte[] buildDeletePasswordCommand(int pwdId,String macAddress,String ownerSecret) {
        //构建TLV
        int packetLength = 2;
        // The value is just the 2-byte big-endian password id under tag 0x56, so the signed
        // plaintext is 5 + 7 = 12 bytes.
        HashMap<Integer, byte[]> tlvMap = new HashMap<>();
        byte[] delpwdData = new byte[packetLength];
        int index = 0;
        //密码 id
        byte[] id = ByteUtils.shortToBytesBE(pwdId);
        Logger2.getLogger("BleStack").info("deletepwd.id:" + pwdId);
        System.arraycopy(id, 0, delpwdData, index, 2);
        tlvMap.put(0x56, delpwdData);
        Logger2.getLogger("BleStack").info("ret:" + 2);

        //删除密码L1的层数据
        byte[] blekeydata = buildSignedOriginalData(tlvMap,ownerSecret);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] lblekeydata = encryptBlock32(blekeydata,ownerSecret,macAddress.substring(10),timeStamp);
        byte[] bleDataL2 = StackL2Protocol.buildBleAddServicePacket(lblekeydata,timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").info("构建删除密码命令成功");
        return data;
    }

    /**
     * 把L1层的payload数据转化k-v集合
     * @param originalData
     * @return
     */
    public static HashMap<Integer, byte[]> parseTlvMap(byte[] originalData) {
        Logger2.getLogger("BleStack").info("originalDataToMap original:" + HexUtil.toSpacedHex(originalData));

        HashMap<Integer, byte[]> map = new HashMap<>();
        byte[] keyBytes;
        byte[] lengthBytes;
        byte[] dataBytes;
        int key;

        int index = 0;
        try{
            // Walks TLVs as a 1-byte tag, a 2-byte big-endian length and the value. Values with a
            // repeated tag overwrite earlier ones in the map.
            while (originalData.length - index > 0) {
                keyBytes = new byte[1];
                lengthBytes = new byte[2];

                System.arraycopy(originalData, index, keyBytes, 0, 1);
                key = keyBytes[0] & 0xff;
                index += 1;
                // 0x09 为签名TLV，之后不再解析
                if (key == 0x09) {
                    Logger2.getLogger("BleStack").info("key:" + key);
                    return map;
                }

                System.arraycopy(originalData, index,lengthBytes, 0, 2);
                index += 2;

                // Example: bytes 55 00 02 00 01 09 … produce {0x55: [00 01]} and then stop at tag
                // 9.
                int length = ByteUtils.packShortBE(lengthBytes[0], lengthBytes[1]);
                dataBytes = new byte[length];
                // A declared length larger than the bytes left makes arraycopy throw. The catch
                // below then returns the entries parsed so far.
                System.arraycopy(originalData, index, dataBytes, 0, length);
                index += length;
                Logger2.getLogger("BleStack").info("key=" + key + " length=" + length + " value=" + HexUtil.toSpacedHex(dataBytes));
                map.put(key, dataBytes);
            }

        }catch (Exception e){
            Logger2.getLogger("BleStack").info("originalDataToMap e: " + e.toString());
        }
        return map;
    }

    public static byte[] buildPingCommand() {
        // The frame carries only the short L2 header: no TLVs, no checksum and no masking.
        byte[] bleDataL2 = StackL2Protocol.buildShortHeader();
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        return data;
    }

    /**
     * 构建蓝牙门锁校对时间的指令
     * @param cmdId
     * @param timeStamp
     * @param blekey
     * @return
     */
    public static byte[] buildTimeSyncCommand(int cmdId,String timeStamp,String blekey) {
        // Expects milliseconds as decimal text. Non-numeric input throws NumberFormatException,
        // and the value is divided to seconds for the 6-byte date.
        long currentTimeStamp = Long.parseLong(timeStamp);
        long timeSecond = currentTimeStamp / 1000;
        HashMap<Integer,byte[]> tlvMap = new HashMap<>();
        byte[] utcTime = new byte[6];
        writeTimeBytes(utcTime,timeSecond);
        tlvMap.put(0x80,utcTime);
        // The blekey string is read as hex into raw bytes under tag 0x6e. The TLV map goes to the
        // L2 builder without signing or masking here.
        byte[] lockactivekey = ByteUtils.parseHex(blekey);
        tlvMap.put(0x6e, lockactivekey);
        byte[] bleDataL2 = StackL2Protocol.buildSetDeviceStatusPacket(cmdId, tlvMap);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        return data;
    }

    /**
     * 构建蓝牙门锁普通简单指令
     * @param cmd
     * @return
     */
    public static byte[] buildSimpleCommand(int cmd) {
        byte[] bleDataL2 = StackL2Protocol.buildStatusPacket(cmd);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        return data;
    }

    /**
     * 发送蓝牙门锁连接鉴权的指令
     * @param uuid
     * @param token
     * @return
     */
    public static byte[] buildChallengeCommand(String uuid,String token) {
        byte[] bleDataL2 = StackL2Protocol.buildSendUuidPacket(uuid, token);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        return data;
    }

    /**
     * 构建校对时间蓝牙指令
     * @param uuid
     * @param blekey
     * @param currentTimeStamp
     * @return
     */
    public static byte[] buildTimeStampCommand(String uuid,String blekey, long currentTimeStamp) {
        HashMap<Integer, byte[]> tlvMap = new HashMap<>();
        byte[] utcTime = new byte[6];
        writeTimeBytes(utcTime, currentTimeStamp/1000);
        tlvMap.put(0x80,utcTime);
        byte[] bleDataL2;
        // With a key, the time TLV is signed and masked. With a null key, the unsigned bytes from
        // buildUnsignedData become the whole L2 body and are framed directly, without an L2 header
        // call.
        if(blekey != null){
            // Command value 0x14 marks time sync. It fits in one byte, so the signed plaintext is
            // 9 + 11 = 20 bytes.
            byte[] lblekeydata = buildCommandWithCount(tlvMap, blekey, 0x14);
            long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
            Logger2.getLogger("BleStack").info("timeStamp:" + timeStamp);
            Logger2.getLogger("BleStack").info("utctime originalData:" + ByteUtils.bytesToString(lblekeydata));
            bleDataL2 = StackL2Protocol.buildEncryptDataPacket(0x91,
                    encryptBlock32(lblekeydata,blekey,uuid.substring(10),timeStamp),timeStamp);
        }
        else{
            byte[] blekeydata = buildUnsignedData(tlvMap, 0x14);
            bleDataL2 = blekeydata;
        }
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        return data;
    }

    /**
     * 构建蓝牙门锁新鉴权协议AES加密
     * @param originalData
     * @param blekey
     * @param uuid
     * @param timeStamp
     * @return AES加密
     */
    public static byte[] encryptBlock16(byte[] originalData,String blekey,String uuid,long timeStamp) {
        if(originalData == null) {
            Logger2.getLogger("BleStack").info("originalData is null");
            return null;
        }
        byte [] ret = new byte[0];
        byte [] encryptBytes = new byte[0];
        try {
            // The keystream is the AES output for the UUID argument's bytes under blekey, and the
            // code indexes it in 16-byte cycles. Callers in the new-protocol builders pass
            // macAddress as blekey and ownerSecret as uuid.
            encryptBytes = AesCipher.encrypt(blekey, uuid.getBytes());
            Logger2.getLogger("BleStack").info("out: " + HexUtil.toSpacedHex(encryptBytes) + encryptBytes.length);
            // Three cases by input length. Inputs of 16 bytes or more keep their length. Shorter
            // inputs always come back as exactly 16 bytes.
            if(originalData.length >= 16) {
                if (originalData.length % 16 != 0) {
                    int length = originalData.length;
                    ret = new byte[length];
                    // Example: 20 input bytes pad to 32, each byte i is XORed with encryptBytes[i
                    // % 16], and only the first 20 results are kept. The padding therefore never
                    // reaches the output.
                    int paddedLength = (originalData.length / 16 + 1) * 16;
                    byte[] padded = new byte[paddedLength];
                    System.arraycopy(originalData, 0, padded, 0, originalData.length);
                    for (int i = originalData.length; i < paddedLength; i++) {
                        padded[i] = 0;
                    }
                    byte[] masked = new byte[paddedLength];
                    for (int i = 0; i < paddedLength; i++) {
                        byte key = encryptBytes[i % 16];
                        masked[i] = (byte)(padded[i] ^ key);
                    }
                    System.arraycopy(masked, 0, ret, 0, originalData.length);
                    Logger2.getLogger("BleStack").info("ret>16: " + HexUtil.toSpacedHex(ret) + length);
                } else {
                    ret = new byte[originalData.length];
                    byte[] masked = new byte[originalData.length];
                    for (int i = 0; i < originalData.length; i++) {
                        byte key = encryptBytes[i % 16];
                        masked[i] = (byte)(originalData[i] ^ key);
                    }
                    System.arraycopy(masked, 0, ret, 0, originalData.length);
                }
                return ret;
            } else {
                // Short input is zero-padded to 16 bytes. For example, a 12-byte input yields 16
                // output bytes, and the last 4 equal the keystream bytes because they were XORed
                // with zero.
                ret = new byte[16];
                byte[] padded = new byte[16];
                System.arraycopy(originalData, 0, padded, 0, originalData.length);
                for (int i = originalData.length; i < 16; i++) {
                    padded[i] = 0;
                }
                for (int i = 0; i < 16; i++) {
                    // Rewrites the AES output array in place and returns it. This relies on
                    // AesCipher.encrypt returning at least 16 bytes.
                    encryptBytes[i]= (byte)(encryptBytes[i]^padded[i]);
                }
                ret = encryptBytes;
                Logger2.getLogger("BleStack").info("ret<16: " + HexUtil.toSpacedHex(ret) + ret.length);
                return ret;
            }
        } catch (Exception e) {
            Logger2.getLogger("BleStack").warn("encryptEbc error: " + e);
            e.printStackTrace();
            return ret;
        }
    }

    /**
     * 构建蓝牙门锁写入蓝牙蓝牙钥匙指令
     * @param bleKey
     * @param macAddress
     * @param ownerSecret
     * @return
     */
    public static byte[] buildWriteBleKeyCommand(BleKeyInfo bleKey,String macAddress,String ownerSecret) {
        //构建TLV

        HashMap<Integer, byte[]> tlvMap = new HashMap<>();
        // 2 + 32 + 16 + 1 + 1 + 6 + 6 fills all 64 bytes exactly. The token must give at least 32
        // bytes and the secret at least 16, or arraycopy throws.
        byte[] bleKeyData = new byte[64];
        int index = 0;

        //blekeyid
        byte[] id = ByteUtils.shortToBytesBE(bleKey.getId());
        Logger2.getLogger("BleStack").info("bleKey.id:" + bleKey.getId());
        System.arraycopy(id, 0, bleKeyData, index, 2);
        index += 2;

        //blekey token
        System.arraycopy(bleKey.getToken().getBytes(), 0, bleKeyData, index, 32);
        index += 32;

        //原始协议的aesSecret
        System.arraycopy(bleKey.getAesSecret().getBytes(), 0, bleKeyData, index, 16);
        index += 16;

        //permission_status
        byte[] status = ByteUtils.intToByte(bleKey.getPermission_status());
        Logger2.getLogger("BleStack").info("ble key status:" + bleKey.getPermission_status());
        System.arraycopy(status, 0, bleKeyData, index, 1);
        index += 1;

        //is_default
        byte[] isDefault = ByteUtils.intToByte(bleKey.getIs_default());
        System.arraycopy(isDefault, 0, bleKeyData, index, 1);
        index += 1;

        // Unlike the password builders, begin is passed to writeTimeBytes without dividing by
        // 1000, so it is read in whatever unit getBegin returns.
        long startTime = bleKey.getPermission().getBegin();
        //蓝牙钥匙有效期开始日期
        byte[] startTimeBytes = new byte[6];
        if (bleKey.getPermission_status() == 1) {
            zeroTimeBytes(startTimeBytes);
            Logger2.getLogger("BleStack").debug("beginTimeBytes:" + "000000");
        } else {
            writeTimeBytes(startTimeBytes, startTime);
            // Builds a debug string of the six date bytes as signed decimals for the log only. It
            // has no effect on the packet.
            StringBuffer debugSb = new StringBuffer();
            for (int i = 0; i < 6; i++) {
                debugSb.append(startTimeBytes[i]);
            }
            Logger2.getLogger("BleStack").debug("beginTimeBytes:" + debugSb.toString());
        }
        System.arraycopy(startTimeBytes, 0, bleKeyData, index, 6);
        index += 6;
        //蓝牙钥匙有效期结束日期
        long endTime = bleKey.getPermission().getEnd();
        byte[] endTimeBytes = new byte[6];
        if (bleKey.getPermission_status() == 1) {
            zeroTimeBytes(endTimeBytes);
            Logger2.getLogger("BleStack").debug("endTimeBytes:" + "000000");
        } else {
            writeTimeBytes(endTimeBytes, endTime);
            StringBuffer debugSb = new StringBuffer();
            for (int i = 0; i < 6; i++) {
                debugSb.append(endTimeBytes[i]);
            }
            Logger2.getLogger("BleStack").debug("endTimeBytes:" + debugSb.toString());
        }
        System.arraycopy(endTimeBytes, 0, bleKeyData, index, 6);
        index += 6;
        tlvMap.put(0x5d, bleKeyData);
        Logger2.getLogger("BleStack").info("ret:" + 64);
        // The 64-byte value under tag 0x5d gives a 67-byte TLV, so the signed plaintext is 74
        // bytes. It is signed and masked with ownerSecret and carried in an add-service L2 packet.
        byte[] blekeydata = buildSignedOriginalData(tlvMap,ownerSecret);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] lblekeydata = encryptBlock32(blekeydata,ownerSecret,macAddress.substring(10),timeStamp);
        byte[] bleDataL2 = StackL2Protocol.buildBleAddServicePacket(lblekeydata,timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").info("构建蓝牙钥匙命令成功");
        Logger2.getLogger("BleStack").info("write blekeydata:" + HexUtil.toSpacedHex(data));
        return data;
    }

    /**
     * 构建蓝牙门锁删除密码指令
     * @param pwdId
     * @param macAddress
     * @param ownerSecret
     * @return
     */
    public static byte[] buildDeletePasswordSecureCommand(int pwdId,String macAddress,String ownerSecret) {
        //构建TLV
        int packetLength = 2;
        HashMap<Integer, byte[]> tlvMap = new HashMap<>();
        byte[] delpwdData = new byte[packetLength];
        int index = 0;
        //密码 id
        byte[] id = ByteUtils.shortToBytesBE(pwdId);
        Logger2.getLogger("BleStack").info("deletepwd.id:" + pwdId);
        System.arraycopy(id, 0, delpwdData, index, 2);
        tlvMap.put(0x56, delpwdData);
        Logger2.getLogger("BleStack").info("ret:" + 2);

        //删除密码L1的层数据
        byte[] blekeydata = buildSignedOriginalData(tlvMap,macAddress);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] lblekeydata = encryptBlock16(blekeydata,macAddress,ownerSecret,timeStamp);
        // The masked bytes go into the new-protocol add packet instead of the add-service packet
        // used by the 32-byte variant.
        byte[] bleDataL2 = StackL2Protocol.buildNewProtocolAddPacket(lblekeydata,timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").info("构建删除密码命令成功");
        return data;
    }

    /**
     * 构建门锁远程蓝牙服务响应
     * @param uuid
     * @param blekey
     * @param cmdId
     * @param result
     * @return
     */
    public static byte[] buildFinRemoteRspCommand(String uuid,String blekey,int cmdId,int result) {
        HashMap<Integer,byte[]> tlvMap = new HashMap<>();
        // Tag 0x82 carries the command id as 4 big-endian bytes, and tag 0x01 carries the one-byte
        // result. The order they are written in follows the HashMap's iteration order.
        tlvMap.put(0x82,ByteUtils.intToBytesBE(cmdId));
        tlvMap.put(0x01,ByteUtils.intToByte(result));
        byte[] blekeydata = buildSignedOriginalData(tlvMap,blekey);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        // L2 type 0x9a marks this as a response. The body is signed and masked with blekey and the
        // UUID tail.
        byte[] bleDataL2 = StackL2Protocol.buildEncryptDataPacket(0x9a,
                encryptBlock32(blekeydata,blekey,uuid.substring(10),timeStamp),timeStamp);
        Logger2.getLogger("BleStack").info("FinRemoteServiceRsp l2.length:" + bleDataL2.length);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").info("构建FinRemoteServiceRsp命令成功");
        return data;
    }

    /**
     * 用blekey与uuid加时间戳生成的AES结果对32字节的蓝牙钥匙做异或
     * @param bleKeyData
     * @param aesSecret
     * @param uuid
     * @param timeStamp
     * @return
     */
    public static byte[] encryptBleKeyOnce(byte[] bleKeyData,String aesSecret,String uuid,long timeStamp) {
        if(bleKeyData == null) {
            Logger2.getLogger("BleStack").warn("blekey is null");
            return null;
        }
        // Only 32-byte key data is accepted, and anything else returns null. buildUnlockCommand
        // relies on this when it passes token bytes.
        if(bleKeyData.length != 32) {
            Logger2.getLogger("BleStack").warn("blekey is invalide, length=" + bleKeyData.length);
            return null;
        }
        // The keystream input is the UUID text followed by the decimal seconds, for example "X"
        // and 1700000000 give "X1700000000". A changed timestamp therefore changes the whole mask.
        String keySource = uuid + timeStamp;
        byte[] masked;
        try {
            masked = AesCipher.encrypt(aesSecret, keySource.getBytes());
        } catch (Exception e) {
            Logger2.getLogger("BleStack").warn("encryptEbc error: " + e);
            return null;
        }
        // XORs the 32 key bytes into the AES output in place. This requires the cipher to return
        // at least 32 bytes.
        for (int i = 0; i < bleKeyData.length; i++) {
            masked[i] = (byte)(masked[i]^bleKeyData[i]);
        }
        return masked;
    }

    /**
     * 构建未签名的原始数据
     * @param tlvMap
     * @param cmdId
     * @return
     */
    public static byte[] buildUnsignedData(HashMap<Integer, byte[]> tlvMap, int cmdId) {
        int length = 0;
        for (Map.Entry<Integer, byte[]> entry : tlvMap.entrySet()) {
            length += tlvLength(entry.getValue());
        }
        // The four extra bytes hold the trailing command TLV: tag 10, length 1 and a one-byte
        // cmdId. For example, a lone 6-byte time entry gives 9 + 4 = 13 bytes.
        length += 4;
        byte[] data = new byte[length];
        int index = 0;
        for (Map.Entry<Integer, byte[]> entry : tlvMap.entrySet()) {
            byte[] tlv = encodeTlv(entry.getKey(), entry.getValue());
            System.arraycopy(tlv, 0, data, index, tlv.length);
            index += tlv.length;
        }
        // No tag-9 checksum follows, so this form is only used where the lock takes unsigned data:
        // the null-key time commands and buildMapCommand.
        data[index] = 10;
        int cursor = index + 1;
        System.arraycopy(ByteUtils.shortToBytesBE(1), 0, data, cursor, 2);
        System.arraycopy(ByteUtils.intToByte(cmdId), 0, data, cursor + 2, 1);
        Logger2.getLogger("BleStack").info("constructUnsignOriginalData: " + HexUtil.toSpacedHex(data));
        Logger2.getLogger("BleStack").info("constructUnsignOriginalData length: " + length);
        return data;
    }

    /**
     * 构建蓝牙门锁删除指纹指令
     * @param fpId 指纹ID
     * @param macAddress
     * @param ownerSecret
     * @return
     */
    public static byte[] buildDeleteFingerprintCommand(int fpId, String macAddress, String ownerSecret) {
        //构建TLV
        HashMap<Integer,byte[]> tlvMap = new HashMap<>();
        byte[] delfpData = new byte[2];
        int index = 0;
        byte[] id = ByteUtils.shortToBytesBE(fpId);
        System.arraycopy(id, 0, delfpData, index, 2);
        // Tag 0x51 holds the 2-byte fingerprint id. Signing and masking follow
        // buildDeletePasswordSecureCommand, with macAddress as the key and ownerSecret as the
        // keystream source.
        tlvMap.put(0x51, delfpData);
        byte[] blekeydata = buildSignedOriginalData(tlvMap,macAddress);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;

        byte[] lblekeydata = encryptBlock16(blekeydata,macAddress,ownerSecret,timeStamp);
        byte[] bleDataL2 = StackL2Protocol.buildNewProtocolAddPacket(lblekeydata,timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").warn("构建删除指纹命令成功");
        return data;
    }

    /**
     * 构建蓝牙钥匙的数据
     * @param blekey
     * @param bleKeyData
     * @return
     */
    public static byte[] encryptNewBleKey(String blekey, String bleKeyData) {
        if(blekey == null) {
            Logger2.getLogger("BleStack").warn("blekey is null");
            return null;
        }
        // The key string must be exactly 16 characters. buildUnlockCommandWithChallenge passes the
        // token tail from index 16, so only 32-character tokens pass this check.
        if(blekey.length() != 16) {
            Logger2.getLogger("BleStack").warn("blekey is invalide, length=" + blekey.length());
            return null;
        }

        byte[] masked;
        try {
            // Encrypts the challenge text itself under the 16-character key, rather than deriving
            // a keystream from it.
            masked = AesCipher.encrypt(blekey, bleKeyData.getBytes());
        } catch (Exception e) {
            Logger2.getLogger("BleStack").warn("encryptEbc error: " + e);
            return null;
        }
        // A fixed 16-byte hex constant is XORed into the first 16 bytes of the ciphertext, so the
        // cipher output must be at least that long.
        byte[] iv = ByteUtils.parseHex("01000000000000000079756E64696E67");
        for (int i = 0; i < iv.length; i++) {
            masked[i] = (byte)(masked[i]^iv[i]);
        }
        Logger2.getLogger("BleStack").warn("encryptNewProtocolBlekey :" + HexUtil.toSpacedHex(masked));
        return masked;
    }

    /**
     * BLE响应报文的解析
     * @param l1_valueArray 蓝牙通道下发报文
     * @param blekey
     * @return
     */
    public static BaseResponse parseCborResponse(byte[] l1_valueArray,byte[] blekey) {
        // Shares pendingData with parseStackFrame, so a leftover partial frame from either parser
        // would be prefixed to this data.
        pendingData = CommonUtils.concatBytes(pendingData, l1_valueArray);
        Logger2.getLogger("BleStack").debug("parse cbor data: " + HexUtil.toHex(pendingData));
        //解析L1 Frame层
        BaseResponse l1_reponse = BleFrame.parseCbor(pendingData);
        Logger2.getLogger("BleStack").debug("parse cbor data(L1): " + new Gson().toJson(l1_reponse));
        // Returns null with the buffer intact when the CBOR frame is not yet complete.
        if (l1_reponse == null) {
            Logger2.getLogger("BleStack").debug("parse l1 cbor return null");
            return null;
        }
        pendingData = null;

        //如果是加密的则先进行解密
        BasePayload payload;
        // Flag 0x01 means the payload is encrypted. A failed decryption returns null here after
        // pendingData has already been cleared, so those bytes are dropped.
        if(l1_reponse.flagEncryption == 0x01){
            Logger2.getLogger("BleStack").debug("解密");
            l1_reponse.payload = decryptPayload(blekey, l1_reponse.payload);
            if (l1_reponse.payload == null) {
                Logger2.getLogger("BleStack").warn("decrypt payload failed");
                return null;
            }
        }
        //解析L2 载荷层
        payload = StackL2Protocol.parsePayload((BasePayload) l1_reponse);
        if (payload != null) return payload;

        return StackL2Protocol.parseDeviceActivePayload(l1_reponse);
    }

    /**
     * 构建蓝牙门锁同步蓝牙钥匙ID列表指令
     * @param bleKeyIds
     * @param macAddress
     * @param ownerSecret
     * @return
     */
    public static byte[] buildSyncBleKeyIdsCommand(ArrayList<Integer> bleKeyIds,String macAddress,String ownerSecret) {
        //构建TLV
        HashMap<Integer,byte[]> tlvMap = new HashMap<>();
        // Each id becomes 2 big-endian bytes. An empty list yields a zero-length id block but
        // still sends the wrapper TLVs.
        byte[] bleKeyIdsData = new byte[bleKeyIds.size() * 2];
        int index = 0;
        for (int i = 0;i < bleKeyIds.size();i++) {
            byte[] bleKeyId = ByteUtils.shortToBytesBE(bleKeyIds.get(i));
            Logger2.getLogger("BleStack").info("bleKeyId:" + bleKeyIds.get(i));
            System.arraycopy(bleKeyId,0,bleKeyIdsData,index,2);
            index += 2;
        }

        //以下为复杂的结构TLV
        byte[] ids = new byte[6 + bleKeyIdsData.length];
        ids[0] = (byte)0x45;
        System.arraycopy(ByteUtils.shortToBytesBE(bleKeyIdsData.length + 3),0,ids,1,2);
        ids[3] = 0x46;
        System.arraycopy(ByteUtils.shortToBytesBE(bleKeyIdsData.length),0,ids,4,2);
        System.arraycopy(bleKeyIdsData,0,ids,6,bleKeyIdsData.length);
        tlvMap.put(0xa2,ids);
        Logger2.getLogger("BleStack").info("ret:" + ids.length);
        byte[] blekeydata = buildSignedOriginalData(tlvMap,ownerSecret);
        Logger2.getLogger("BleStack").info("blekey ids data:" + HexUtil.toSpacedHex(blekeydata));

        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] lblekeydata = encryptBlock32(blekeydata,ownerSecret,macAddress.substring(10),timeStamp);
        // Unlike the add/delete builders, the result goes into the remote-service L2 packet.
        byte[] bleDataL2 = StackL2Protocol.buildRemoteServicePacket(lblekeydata,timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").info("构建同步蓝牙钥匙ID列表命令成功");
        return data;

    }

    /**
     * 构建蓝牙门锁蓝牙钥匙指令
     * @param bleKeyId
     * @param macAddress
     * @param ownerSecret
     * @return
     */
    public static byte[] buildBleKeyCommand(int bleKeyId,String macAddress,String ownerSecret) {
        //构建TLV
        HashMap<Integer,byte[]> tlvMap = new HashMap<>();
        byte[] data = new byte[2];

        byte[] id = ByteUtils.shortToBytesBE(bleKeyId);
        Logger2.getLogger("BleStack").info("bleKey.id:" + bleKeyId);
        System.arraycopy(id,0,data,0,2);
        // Tag 0x5f with the 2-byte key id. It uses the new-protocol pipeline, with macAddress as
        // checksum and AES key and ownerSecret as keystream source.
        tlvMap.put(0x5f,data);
        Logger2.getLogger("BleStack").info("ret:" + 2);

        byte[] blekeydata = buildSignedOriginalData(tlvMap,macAddress);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] lblekeydata = encryptBlock16(blekeydata,macAddress,ownerSecret,timeStamp);
        byte[] bleDataL2 = StackL2Protocol.buildNewProtocolAddPacket(lblekeydata,timeStamp);
        byte[] bledata = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").info("构建蓝牙钥匙命令成功");
        Logger2.getLogger("BleStack").info("write blekeydata:" + HexUtil.toSpacedHex(bledata));
        return bledata;
    }

    /**
     * 构建新协议写入蓝牙钥匙指令
     * @param bleKey
     * @param macAddress
     * @param ownerSecret
     * @return
     */
    public static byte[] buildNewProtocolWriteBleKeyCommand(BleKeyInfo bleKey,String macAddress,String ownerSecret) {
        //构建TLV
        HashMap<Integer, byte[]> tlvMap = new HashMap<>();
        byte[] bleKeyData;
        // An optional remind value adds a 65th byte. Without it the layout matches
        // buildWriteBleKeyCommand's 64 bytes.
        if (bleKey.getBack_rent_remind() == null) {
            bleKeyData = new byte[64];
        } else {
            bleKeyData = new byte[65];
        }
        int index = 0;

        //blekeyid
        byte[] id = ByteUtils.shortToBytesBE(bleKey.getId());
        Logger2.getLogger("BleStack").info("bleKey.id:" + bleKey.getId());
        System.arraycopy(id, 0, bleKeyData, index, 2);
        index += 2;

        //blekey token
        System.arraycopy(bleKey.getToken().getBytes(), 0, bleKeyData, index, 32);
        index += 32;

        //aesSecret
        System.arraycopy(bleKey.getAesSecret().getBytes(), 0, bleKeyData, index, 16);
        index += 16;

        //permission_status
        byte[] status = ByteUtils.intToByte(bleKey.getPermission_status());
        Logger2.getLogger("BleStack").info("ble key status:" + bleKey.getPermission_status());
        System.arraycopy(status, 0, bleKeyData, index, 1);
        index += 1;

        //is_default
        byte[] isDefault = ByteUtils.intToByte(bleKey.getIs_default());
        System.arraycopy(isDefault, 0, bleKeyData, index, 1);
        index += 1;

        // As in buildWriteBleKeyCommand, begin and end reach writeTimeBytes without the /1000
        // step.
        long startTime = bleKey.getPermission().getBegin();
        //蓝牙钥匙有效期开始日期
        byte[] startTimeBytes = new byte[6];
        if (bleKey.getPermission_status() == 1) {
            zeroTimeBytes(startTimeBytes);
            Logger2.getLogger("BleStack").debug("beginTimeBytes:" + "000000");
        } else {
            writeTimeBytes(startTimeBytes, startTime);
            StringBuffer debugSb = new StringBuffer();
            for (int i = 0; i < 6; i++) {
                debugSb.append(startTimeBytes[i]);
            }
            Logger2.getLogger("BleStack").debug("beginTimeBytes:" + debugSb.toString());
        }
        System.arraycopy(startTimeBytes, 0, bleKeyData, index, 6);
        index += 6;
        //蓝牙钥匙有效期结束日期
        long endTime = bleKey.getPermission().getEnd();
        byte[] endTimeBytes = new byte[6];
        if (bleKey.getPermission_status() == 1) {
            zeroTimeBytes(endTimeBytes);
            Logger2.getLogger("BleStack").debug("endTimeBytes:" + "000000");
        } else {
            writeTimeBytes(endTimeBytes, endTime);
            StringBuffer debugSb = new StringBuffer();
            for (int i = 0; i < 6; i++) {
                debugSb.append(endTimeBytes[i]);
            }
            Logger2.getLogger("BleStack").debug("endTimeBytes:" + debugSb.toString());
        }
        System.arraycopy(endTimeBytes, 0, bleKeyData, index, 6);
        index += 6;
        // After the two dates, index is 64, the final slot of the 65-byte array. Only the remind
        // value's low byte is kept.
        if (bleKey.getBack_rent_remind() != null) {
            bleKeyData[index] = (byte) bleKey.getBack_rent_remind().intValue();
        }
        tlvMap.put(0x5d, bleKeyData);
        Logger2.getLogger("BleStack").info("ret:" + bleKeyData.length);
        byte[] blekeydata = buildSignedOriginalData(tlvMap,macAddress);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] lblekeydata = encryptBlock16(blekeydata,macAddress,ownerSecret,timeStamp);
        byte[] bleDataL2 = StackL2Protocol.buildNewProtocolAddPacket(lblekeydata,timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").info("构建蓝牙钥匙命令成功");
        Logger2.getLogger("BleStack").info("write blekeydata:" + HexUtil.toSpacedHex(data));
        return data;
    }

    /**
     * 把一个TLV编码为字节数组：1字节tag，2字节长度，值
     * @param tag
     * @param value
     * @return
     */
    public static byte[] encodeTlv(int tag, byte[] value) {
        // Example: tag 0x80 with 6 value bytes encodes as 80 00 06 followed by the 6 bytes, 9 in
        // total. The tag is cast to its low byte, so tags above 0xff lose their high bits.
        byte[] tlv = new byte[value.length + 3];
        tlv[0] = (byte) tag;
        System.arraycopy(ByteUtils.shortToBytesBE(value.length), 0, tlv, 1, 2);
        System.arraycopy(value, 0, tlv, 3, value.length);
        return tlv;
    }

    /**
     * Must stay consistent with encodeTlv. The builders size their arrays with this before copying
     * encoded TLVs in.
     */
    public static int tlvLength(byte[] value) {
        return value.length + 3;
    }

    public static byte[] buildCommandWithCount(HashMap<Integer, byte[]> tlvMap, String blekey, int count) {
        // Fixes the command tag at 10. Only buildDoorOtaCommand and buildDataCommand call
        // buildFramedCommand directly with another tag, 0xdf.
        return buildFramedCommand(tlvMap, blekey, 10, count);
    }

    /**
     * 构建带命令TLV与签名TLV的原始数据
     * @param tlvMap
     * @param blekey 签名密钥
     * @param cmdTag
     * @param count 大于255时用2字节编码
     * @return
     */
    public static byte[] buildFramedCommand(HashMap<Integer, byte[]> tlvMap, String blekey, int cmdTag, int count) {
        int length = 0;
        for (Map.Entry<Integer, byte[]> entry : tlvMap.entrySet()) {
            length += tlvLength(entry.getValue());
        }
        byte[] data;
        // Fixed overhead is the command TLV (4 bytes, or 5 when count needs two bytes) plus the
        // 7-byte checksum TLV, giving 11 or 12.
        if (count > 255) {
            length += 12;
            data = new byte[length];
        } else {
            length += 11;
            data = new byte[length];
        }
        int index = 0;
        // TLVs are written in HashMap iteration order. The checksum is computed over this same
        // serialized order, so sender and checksum always agree.
        for (Map.Entry<Integer, byte[]> entry : tlvMap.entrySet()) {
            byte[] tlv = encodeTlv(entry.getKey(), entry.getValue());
            System.arraycopy(tlv, 0, data, index, tlv.length);
            index += tlv.length;
        }
        data[index] = (byte) cmdTag;
        index += 1;
        if (count > 255) {
            System.arraycopy(ByteUtils.shortToBytesBE(2), 0, data, index, 2);
            index += 2;
            System.arraycopy(ByteUtils.shortToBytesBE(count), 0, data, index, 2);
            index += 2;
        } else {
            System.arraycopy(ByteUtils.shortToBytesBE(1), 0, data, index, 2);
            index += 2;
            System.arraycopy(ByteUtils.intToByte(count), 0, data, index, 1);
            index += 1;
        }
        //签名前的数据（不含7字节的签名TLV）
        int unsignLength = data.length - 7;
        byte[] dataUnsign2 = new byte[unsignLength];
        System.arraycopy(data, 0, dataUnsign2, 0, data.length - 7);
        Logger2.getLogger("BleStack").info("dataUnsign2 length:" + unsignLength);
        // The checksum entry is tag 9 with length 4, holding two 2-byte values.
        data[index] = 9;
        index += 1;
        System.arraycopy(ByteUtils.shortToBytesBE(4), 0, data, index, 2);
        index += 2;
        // The first checksum covers the unsigned bytes followed by the key string's bytes. The
        // second covers the unsigned bytes alone. Changing the key therefore changes only the
        // first value.
        int signLength = blekey.getBytes().length + unsignLength;
        byte[] dataUnsign1 = new byte[signLength];
        System.arraycopy(dataUnsign2, 0, dataUnsign1, 0, unsignLength);
        System.arraycopy(blekey.getBytes(), 0, dataUnsign1, unsignLength, blekey.getBytes().length);
        Logger2.getLogger("BleStack").info("dataUnsign1 length:" + signLength);
        // Example with an empty map and count 0x14: data is 0A 00 01 14 09 00 04 followed by four
        // checksum bytes. The key-mixed value takes bytes 7–8 and the plain one bytes 9–10.
        byte[] signLow = ByteUtils.shortToBytesBE(SignCalculator.calculate(dataUnsign1));
        Logger2.getLogger("BleStack").info("signLow: " + HexUtil.toSpacedHex(signLow) + signLow.length);
        System.arraycopy(signLow, 0, data, index, 2);
        byte[] signHigh = ByteUtils.shortToBytesBE(SignCalculator.calculate(dataUnsign2));
        Logger2.getLogger("BleStack").info("signHigh: " + HexUtil.toSpacedHex(signHigh) + signHigh.length);
        System.arraycopy(signHigh, 0, data, index + 2, 2);
        Logger2.getLogger("BleStack").info("constructOriginalData: " + HexUtil.toSpacedHex(data));
        Logger2.getLogger("BleStack").info("constructOriginalData length: " + data.length);
        return data;
    }

    /**
     * 构建带签名TLV的原始数据
     * @param tlvMap
     * @param blekey 签名密钥
     * @return
     */
    public static byte[] buildSignedOriginalData(HashMap<Integer, byte[]> tlvMap, String blekey) {
        Logger2.getLogger("BleStack").info("map size:" + tlvMap.size());
        int length = 0;
        for (Map.Entry<Integer, byte[]> entry : tlvMap.entrySet()) {
            length += tlvLength(entry.getValue());
            Logger2.getLogger("BleStack").info("length:" + length);
        }
        // Seven bytes are reserved for the tag-9 checksum TLV. For example, a delete-password map
        // {0x56: 2 bytes} gives 5 + 7 = 12 bytes.
        length += 7;
        byte[] data = new byte[length];
        int index = 0;
        for (Map.Entry<Integer, byte[]> entry : tlvMap.entrySet()) {
            byte[] tlv = encodeTlv(entry.getKey(), entry.getValue());
            System.arraycopy(tlv, 0, data, index, tlv.length);
            index += tlv.length;
        }
        // The checksums use the same rule as buildFramedCommand, but there is no command TLV, so
        // the unsigned part is only the map's TLVs.
        int unsignLength = length - 7;
        byte[] dataUnsign2 = new byte[unsignLength];
        System.arraycopy(data, 0, dataUnsign2, 0, unsignLength);
        int signLength = blekey.getBytes().length + unsignLength;
        byte[] dataUnsign1 = new byte[signLength];
        System.arraycopy(dataUnsign2, 0, dataUnsign1, 0, unsignLength);
        System.arraycopy(blekey.getBytes(), 0, dataUnsign1, unsignLength, blekey.getBytes().length);
        Logger2.getLogger("BleStack").info("dataUnsign1 length:" + signLength);
        Logger2.getLogger("BleStack").info("dataUnsign2 length:" + unsignLength);
        // Index equals unsignLength here, so the checksum TLV starts immediately after the last
        // data TLV.
        data[index] = 9;
        index++;
        System.arraycopy(ByteUtils.shortToBytesBE(4), 0, data, index, 2);
        int cursor = index + 2;
        byte[] signLow = ByteUtils.shortToBytesBE(SignCalculator.calculate(dataUnsign1));
        Logger2.getLogger("BleStack").info("signLow: " + HexUtil.toSpacedHex(signLow) + signLow.length);
        System.arraycopy(signLow, 0, data, cursor, 2);
        byte[] signHigh = ByteUtils.shortToBytesBE(SignCalculator.calculate(dataUnsign2));
        Logger2.getLogger("BleStack").info("signHigh: " + HexUtil.toSpacedHex(signHigh) + signHigh.length);
        System.arraycopy(signHigh, 0, data, cursor + 2, 2);
        Logger2.getLogger("BleStack").info("constructOriginalData2: " + HexUtil.toSpacedHex(data));
        Logger2.getLogger("BleStack").info("constructOriginalData2 length: " + length);
        return data;
    }

    /**
     * Writes six zero bytes. The builders use it in place of a date when permission status is 1.
     */
    private static void zeroTimeBytes(byte[] timeBytes) {
        timeBytes[0] = 0;
        timeBytes[1] = 0;
        timeBytes[2] = 0;
        timeBytes[3] = 0;
        timeBytes[4] = 0;
        timeBytes[5] = 0;
    }

    /**
     * 构建新协议签过名的TLV指令
     * @param macAddress
     * @param ownerSecret
     * @param count
     * @param tlvMap
     * @return
     */
    public static byte[] buildNewProtocolSignedCommand(String macAddress,String ownerSecret, int count, HashMap<Integer, byte[]> tlvMap) {
        // macAddress serves as the checksum key and, in encryptBlock16, as the AES key.
        // ownerSecret is the keystream source, and the packet type is 0x91.
        byte[] lblekeydata = buildCommandWithCount(tlvMap, macAddress, count);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] bleDataL2 = StackL2Protocol.buildNewProtocolEncryptPacket(0x91,encryptBlock16(lblekeydata,macAddress,ownerSecret,timeStamp),timeStamp);
        return BleFrame.encodeMessage(bleDataL2);
    }

    /**
     * 构建新协议校对时间蓝牙指令
     * @param macAddress
     * @param ownerSecret
     * @param currentTimeStamp
     * @return
     */
    public static byte[] buildNewProtocolTimeStampCommand(String macAddress,String ownerSecret, long currentTimeStamp) {
        HashMap<Integer, byte[]> tlvMap = new HashMap<>();
        byte[] utcTime = new byte[6];
        writeTimeBytes(utcTime, currentTimeStamp/1000);
        tlvMap.put(0x80,utcTime);
        byte[] data;
        // A null macAddress sends the time TLV unsigned and unmasked, matching
        // buildTimeStampCommand's null-key path.
        if(macAddress != null){
            byte[] lblekeydata = buildCommandWithCount(tlvMap, macAddress, 0x14);
            long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
            Logger2.getLogger("BleStack").info("timeStamp:" + timeStamp);
            data = BleFrame.encodeMessage(StackL2Protocol.buildNewProtocolEncryptPacket(0x91,
                    encryptBlock16(lblekeydata,macAddress,ownerSecret,timeStamp),timeStamp));
        }
        else{
            data = BleFrame.encodeMessage(buildUnsignedData(tlvMap, 0x14));
        }
        return data;
    }

    /**
     * 构建向门锁发关OTA数据命令
     * @param macAddress
     * @param ownerSecret
     * @param upgradeFailedDeviceId
     * @param fileType 固件类型
     * @param fileVersion 固件的版本号
     * @param filePackageCount
     * @param otaData 具体OTA数据
     * @return
     */
    public static byte[] buildDoorOtaCommand(String macAddress, String ownerSecret,
                                              int upgradeFailedDeviceId, int fileType, int fileVersion,
                                              int filePackageCount, byte[] otaData) {
        //构建TLV
        HashMap<Integer,byte[]> tlvMap = new HashMap<>();

        // Despite the variable name, tag 0xd8 carries filePackageCount as 2 bytes.
        // upgradeFailedDeviceId becomes the command count under tag 0xdf instead.
        byte[] upgradeFailedDeviceBytes = ByteUtils.shortToBytesBE(filePackageCount);
        tlvMap.put(0xd8,upgradeFailedDeviceBytes);
        // fileType is sent as 4 big-endian bytes under 0x38 and fileVersion as 2 bytes under 0x39.
        // The OTA chunk goes under 0x41 unchanged.
        byte[] fileTypeBytes = ByteUtils.intToBytesBE(fileType);
        tlvMap.put(0x38,fileTypeBytes);
        byte[] fileVersionBytes = ByteUtils.shortToBytesBE(fileVersion);
        tlvMap.put(0x39,fileVersionBytes);
        tlvMap.put(0x41,otaData);

        // Command tag 0xdf replaces the usual 10. Counts above 255 switch to a two-byte value.
        byte[] blekeydata = buildFramedCommand(tlvMap,macAddress,0xdf,upgradeFailedDeviceId);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] lblekeydata = encryptBlock16(blekeydata,macAddress,ownerSecret,timeStamp);
        // OTA data travels in L2 packet type 0x54 rather than the 0x91 used by the signed command
        // builders.
        byte[] bleDataL2 = StackL2Protocol.buildNewProtocolEncryptPacket(0x54,lblekeydata,timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").warn("构建向门锁发关OTA数据命令成功");
        return data;
    }

    /**
     * 以blekey对uuid加时间戳的AES结果与数据逐字节异或（32字节分组）
     * @param originalData
     * @param blekey
     * @param uuid
     * @param timeStamp
     * @return
     */
    public static byte[] encryptBlock32(byte[] originalData,String blekey,String uuid,long timeStamp) {
        if(originalData == null) {
            Logger2.getLogger("BleStack").info("originalData is null");
            return null;
        }
        byte [] ret = new byte[0];
        // The keystream is the AES output for the UUID text plus decimal seconds, as in
        // encryptBleKeyOnce. This function then uses it in 32-byte cycles, so AES must return at
        // least 32 bytes.
        String keySource = uuid + timeStamp;
        byte [] encryptBytes = new byte[0];
        try {
            encryptBytes = AesCipher.encrypt(blekey, keySource.getBytes());
            Logger2.getLogger("BleStack").info("out: " + HexUtil.toSpacedHex(encryptBytes) + encryptBytes.length);
            if(originalData.length >= 32) {
                if (originalData.length % 32 != 0) {
                    int length = originalData.length;
                    ret = new byte[length];
                    // Example: 40 input bytes pad to 64, byte 35 is XORed with encryptBytes[3],
                    // and the output is cut back to 40 bytes.
                    int paddedLength = (originalData.length / 32 + 1) * 32;
                    byte[] padded = new byte[paddedLength];
                    System.arraycopy(originalData, 0, padded, 0, originalData.length);
                    for (int i = originalData.length; i < paddedLength; i++) {
                        padded[i] = 0;
                    }
                    byte[] masked = new byte[paddedLength];
                    for (int i = 0; i < paddedLength; i++) {
                        byte key = encryptBytes[i % 32];
                        masked[i] = (byte)(padded[i] ^ key);
                    }
                    System.arraycopy(masked, 0, ret, 0, originalData.length);
                    Logger2.getLogger("BleStack").info("ret>32: " + HexUtil.toSpacedHex(ret) + length);
                } else {
                    ret = new byte[originalData.length];
                    byte[] masked = new byte[originalData.length];
                    for (int i = 0; i < originalData.length; i++) {
                        byte key = encryptBytes[i % 32];
                        masked[i] = (byte)(originalData[i] ^ key);
                    }
                    System.arraycopy(masked, 0, ret, 0, originalData.length);
                }
                return ret;
            } else {
                // Inputs under 32 bytes always return exactly 32 bytes, so the masked output is
                // longer than the plaintext.
                ret = new byte[32];
                byte[] padded = new byte[32];
                System.arraycopy(originalData, 0, padded, 0, originalData.length);
                for (int i = originalData.length; i < 32; i++) {
                    padded[i] = 0;
                }
                for (int i = 0; i < 32; i++) {
                    // Overwrites the AES output array in place and returns that same array.
                    encryptBytes[i]= (byte)(encryptBytes[i]^padded[i]);
                }
                ret = encryptBytes;
                Logger2.getLogger("BleStack").info("ret<32: " + HexUtil.toSpacedHex(ret) + ret.length);
                return ret;
            }
        } catch (Exception e) {
            Logger2.getLogger("BleStack").warn("encryptEbc error: " + e);
            e.printStackTrace();
            return ret;
        }
    }

    /**
     * 构建蓝牙门锁保存指纹模板命令
     * @param macAddress
     * @param ownerSecret
     * @param size
     * @param fpInfo 指纹的信息
     * @return
     */
    public static byte[] buildSaveFingerprintCommand(String macAddress, String ownerSecret, int size, FingerPrintInfo fpInfo) {
        //构建TLV
        HashMap<Integer,byte[]> tlvMap = new HashMap<>();

        byte[] tempId = ByteUtils.shortToBytesBE(fpInfo.getId());
        tlvMap.put(0x49,tempId);

        /***********************************************开始****************************************************/
        byte[] permission = new byte[22];
        //指纹权限
        permission[0] = 0x4c;
        System.arraycopy(ByteUtils.shortToBytesBE(1),0,permission,1,2);
        //permission
        System.arraycopy(ByteUtils.intToByte(fpInfo.getPermission().getStatus()),0,permission,3,1);
        //有效期
        permission[4] = 0x4d;
        //时间格式
        System.arraycopy(ByteUtils.shortToBytesBE(6),0,permission,5,2);
        long startTime = fpInfo.getPermission().getBegin() / 1000;
        //有效期开始日期
        byte[] startTimeBytes = new byte[6];
        if (fpInfo.getPermission().getStatus() == 1) {
            zeroTimeBytes(startTimeBytes);
        } else {
            Logger2.getLogger("BleStack").warn("constructNewProtocolSaveFpTemplate beginTime:" + startTime);
            writeTimeBytes(startTimeBytes, startTime);
        }
        System.arraycopy(startTimeBytes,0,permission,7,6);

        //结束时间标识
        permission[13] = 0x4e;
        System.arraycopy(ByteUtils.shortToBytesBE(6),0,permission,14,2);
        long endTime = fpInfo.getPermission().getEnd() / 1000;
        byte[] endTimeBytes = new byte[6];
        if (fpInfo.getPermission().getStatus() == 1) {
            zeroTimeBytes(endTimeBytes);
        } else {
            writeTimeBytes(endTimeBytes, endTime);
        }
        System.arraycopy(endTimeBytes,0,permission,16,6);
        /***********************************************结束****************************************************/

        //是否需要激活后多少天提醒用户提醒退租进行关闭
        if(fpInfo.getBack_rent_remind() != null){
            byte[] remindTime = ByteUtils.intToByte(fpInfo.getBack_rent_remind().intValue());
            tlvMap.put(0xdc,remindTime);
        }
        tlvMap.put(0x4b,permission);
        Logger2.getLogger("BleStack").warn("constructNewProtocolSaveFpTemplate ret:" + 22);

        // size becomes the command count under tag 10. A size above 255 switches to the two-byte
        // form and the 12-byte overhead.
        byte[] tlvMap_TEMP = buildCommandWithCount(tlvMap,macAddress,size);
        Logger2.getLogger("BleStack").info("@@@@@@@@@@@ : " + HexUtil.toSpacedHex(tlvMap_TEMP));
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] lblekeydata = encryptBlock16(tlvMap_TEMP,macAddress,ownerSecret,timeStamp);
        byte[] bleDataL2 = StackL2Protocol.buildNewProtocolEncryptPacket(0x91,lblekeydata,timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").warn("constructNewProtocolSaveFpTemplate 构建向锁发送指纹模板保存命令成功");
        return data;
    }

    /**
     * 所有标志性命令动作
     * @param cmdId
     * @param isEncrypt
     * @return
     */
    public static byte[] buildFlagCommand(int cmdId, boolean isEncrypt) {
        // Delegates entirely to BleFrame.buildAck. No TLVs, signing or masking are added here.
        return BleFrame.buildAck(cmdId, isEncrypt);
    }

    /**
     * 对传入数据通过AES加密
     * @param token
     * @return
     */
    public static String deriveNewProtocolBlekey(String token) {
        String newProtocolBlekey = "";
        if(token == null) {
            Logger2.getLogger("BleStack").warn("token is null");
            return null;
        }

        // Null input returns null, and a length other than 16 also returns null. A cipher failure
        // below returns the initial empty string instead, so callers can tell the cases apart.
        if(token.length() != 16) {
            Logger2.getLogger("BleStack").warn("token is invalide, length=" + token.length());
            return null;
        }
        //偏移量
        byte[] iv = new byte[16];
        iv[0] = 1;
        byte[] stringBytes = "exampco".getBytes(StandardCharsets.UTF_8);
        Logger2.getLogger("BleStack").warn("newProtocolBlekey : stringBytes-" + stringBytes.length);
        System.arraycopy(stringBytes, 0, iv, 9, stringBytes.length);

        try {
            byte[] out = AesCipher.encryptIv("", token.getBytes(),iv);
            Logger2.getLogger("BleStack").warn("newProtocolBlekey : ret-" + out.length);
            // The cipher output is turned into a String by StringCodec with "utf-8" and returned
            // in place of the raw bytes.
            newProtocolBlekey = StringCodec.encode(out, "utf-8");
        } catch (Exception e) {
            Logger2.getLogger("BleStack").warn("newProtocolBlekey error: " + e);
            return newProtocolBlekey;
        }
        return newProtocolBlekey;
    }

    /**
     * AES加密
     * @param key
     * @param data
     * @return
     */
    public static byte[] encryptPayload(byte[] key,byte[] data) {
        // A failed encryption returns the empty array rather than null. encodeEchoCbor checks only
        // for null, so it would frame zero bytes.
        byte[] encryptedBytes = new byte[0];
        try {
            encryptedBytes = AesCipher.encryptPayload("", key, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedBytes;
    }

    /**
     * 构建新协议下发密码命令
     * @param pwdInfo
     * @param macAddress
     * @param ownerSecret
     * @return
     */
    public static byte[] buildPasswordCommand(LockPasswordInfo pwdInfo,String macAddress, String ownerSecret) {
        //构建TLV
        HashMap<Integer,byte[]> tlvMap = new HashMap<>();

        //封装新协议添加密码的数据包
        int status = pwdInfo.getPermission().getStatus();
        byte[] addpwdData;
        // The remind value adds a 23rd byte at offset 22. Otherwise the 22-byte layout is id,
        // password, status, default flag and two dates at fixed offsets.
        if (pwdInfo.getBack_rent_remind() != null) {
            addpwdData = new byte[23];
        } else {
            addpwdData = new byte[22];
        }
        System.arraycopy(ByteUtils.shortToBytesBE(pwdInfo.getId()),0,addpwdData,0,2);
        // The password string must give at least 6 bytes, or arraycopy throws. Longer values are
        // cut to 6.
        System.arraycopy(pwdInfo.getPwdValue().getBytes(),0,addpwdData,2,6);
        System.arraycopy(ByteUtils.intToByte(status),0,addpwdData,8,1);
        Logger2.getLogger("BleStack").info("addpwd.getStatus():" + status);
        System.arraycopy(ByteUtils.intToByte(pwdInfo.getIs_default()),0,addpwdData,9,1);
        long startTime = pwdInfo.getPermission().getBegin() / 1000;
        byte[] startTimeBytes = new byte[6];
        if (pwdInfo.getPermission().getStatus() == 1) {
            zeroTimeBytes(startTimeBytes);
        } else {
            writeTimeBytes(startTimeBytes, startTime);
        }
        System.arraycopy(startTimeBytes,0,addpwdData,10,6);
        long endTime = pwdInfo.getPermission().getEnd() / 1000;
        byte[] endTimeBytes = new byte[6];
        if (pwdInfo.getPermission().getStatus() == 1) {
            zeroTimeBytes(endTimeBytes);
        } else {
            writeTimeBytes(endTimeBytes, endTime);
        }
        System.arraycopy(endTimeBytes,0,addpwdData,16,6);
        //是否需要激活后多少天提醒用户提醒退租进行关闭，1字节长度
        if (pwdInfo.getBack_rent_remind() != null) {
            addpwdData[22] = (byte)pwdInfo.getBack_rent_remind().intValue();
        }
        tlvMap.put(0x55,addpwdData);
        Logger2.getLogger("BleStack").info("ret:" + addpwdData.length);

        // Status 5 adds a 30-byte 0xb4 entry: period type (1), limit count (2) and last count (2).
        // The remaining 25 bytes stay zero.
        if (status == 5) {
            byte[] addpwdRepeatData = new byte[30];
            System.arraycopy(ByteUtils.intToByte(pwdInfo.getPeriodLimit().getPeriod_type()),
                    0,addpwdRepeatData,0,1);
            System.arraycopy(ByteUtils.shortToBytesBE(pwdInfo.getPeriodLimit().getLimit_count()),
                    0,addpwdRepeatData,1,2);
            System.arraycopy(ByteUtils.shortToBytesBE(pwdInfo.getPeriodLimit().getLast_count()),
                    0,addpwdRepeatData,3,2);
            Logger2.getLogger("BleStack").info("repeat:" + 30);
            tlvMap.put(0xb4,addpwdRepeatData);
        }

        //添加密码L1的层数据
        byte[] blekeydata = buildSignedOriginalData(tlvMap,macAddress);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] lblekeydata = encryptBlock16(blekeydata,macAddress,ownerSecret,timeStamp);
        byte[] bleDataL2 = StackL2Protocol.buildNewProtocolAddPacket(lblekeydata,timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").info("构建下发密码命令成功");
        return data;
    }


    /**
     * 构建蓝牙门锁更新密码命令
     * @param pwdInfo
     * @param pwdCmd
     * @param macAddress
     * @param ownerSecret
     * @return
     */
    public static byte[] buildUpdatePasswordCommand(LockPasswordInfo pwdInfo,int pwdCmd,String macAddress, String ownerSecret) {
        //构建TLV
        HashMap<Integer,byte[]> tlvMap = new HashMap<>();

        int length = 0;
        // Sizes follow the layout below. Cases 1/2 are the id TLV (5) plus 0x6a with one byte (4),
        // giving 9. Cases 3/5 are 5 + 3 + 22 = 30. Case 4 is 5 + 4 + 9 + 25 = 43.
        switch (pwdCmd) {
            case 1:
            case 2:
                //启用或者禁用密码
                length = 9;
                break;
            case 3:
                //修改密码生效日期
                length = 30;
                break;
            case 5:
                //修改密码为重复密码生效日期
                length = 30;
                break;
            case 4:
                //更新密码
                length = 43;
                break;
            // Any other pwdCmd leaves length 0, or 4 with a remind, which is too small for the
            // 5-byte id TLV. The writes below then throw ArrayIndexOutOfBoundsException.
            default:

        }
        // The remind TLV is 0xdc with length 1 and one value byte, so it adds 4 bytes.
        if (pwdInfo.getBack_rent_remind() != null) {
            length += 4;
        }

        int index = 0;
        byte[] updatepwdData = new byte[length];
        updatepwdData[index++] = 0x49;
        System.arraycopy(ByteUtils.shortToBytesBE(2),0,updatepwdData,index,2);
        index += 2;
        System.arraycopy(ByteUtils.shortToBytesBE(pwdInfo.getId()),0,updatepwdData,index,2);
        index += 2;

        // Cases 1, 2 and 4 open a 0x6a field with length 1. The value byte comes next: 0x01, 0x02,
        // or 0x01 in case 4.
        if (pwdCmd == 1 || pwdCmd == 2 || pwdCmd == 4) {
            //密码值修改类型的字段
            updatepwdData[index++] = 0x6a;
            System.arraycopy(ByteUtils.shortToBytesBE(1),0,updatepwdData,index,2);
            index += 2;
        }
        if (pwdCmd == 1) {
            //启用密码
            updatepwdData[index++] = 0x01;
        } else if (pwdCmd == 2) {
            //禁用密码
            updatepwdData[index++] = 0x02;
        } else if (pwdCmd == 3 ||pwdCmd == 5) {
            // Cases 3 and 5 produce identical bytes. The permission block is 0x4b with length 22,
            // wrapping status, start and end TLVs as in buildSaveFingerprintCommand.
            updatepwdData[index++] = 0x4b;
            System.arraycopy(ByteUtils.shortToBytesBE(22),0,updatepwdData,index,2);
            index += 2;
            //权限
            updatepwdData[index++] = 0x4c;
            System.arraycopy(ByteUtils.shortToBytesBE(1),0,updatepwdData,index,2);
            index += 2;
            //permission
            System.arraycopy(ByteUtils.intToByte(pwdInfo.getPermission().getStatus()),0,updatepwdData,index,1);
            index += 1;
            //有效期
            updatepwdData[index++] = 0x4d;
            //时间格式
            System.arraycopy(ByteUtils.shortToBytesBE(6),0,updatepwdData,index,2);
            index += 2;
            long startTime = pwdInfo.getPermission().getBegin() / 1000;
            //有效期开始日期
            byte[] startTimeBytes = new byte[6];
            if (pwdInfo.getPermission().getStatus() == 1) {
                zeroTimeBytes(startTimeBytes);
            } else {
                writeTimeBytes(startTimeBytes, startTime);
            }
            System.arraycopy(startTimeBytes,0,updatepwdData,index,6);
            index += 6;

            //结束时间标识
            updatepwdData[index++] = 0x4e;
            System.arraycopy(ByteUtils.shortToBytesBE(6),0,updatepwdData,index,2);
            index += 2;
            long endTime = pwdInfo.getPermission().getEnd() / 1000;
            byte[] endTimeBytes = new byte[6];
            if (pwdInfo.getPermission().getStatus() == 1) {
                zeroTimeBytes(endTimeBytes);
            } else {
                writeTimeBytes(endTimeBytes, endTime);
            }
            System.arraycopy(endTimeBytes,0,updatepwdData,index,6);
            index += 6;
        } else if(pwdCmd == 4) {
            //更新密码
            updatepwdData[index++] = 0x01;
            // Case 4 also sends the new 6-byte password under 0x69 before the permission block.
            updatepwdData[index++] = 0x69;
            System.arraycopy(ByteUtils.shortToBytesBE(6),0,updatepwdData,index,2);
            index += 2;
            System.arraycopy(pwdInfo.getPwdValue().getBytes(),0,updatepwdData,index,6);
            index += 6;
            updatepwdData[index++] = 0x4b;
            System.arraycopy(ByteUtils.shortToBytesBE(22),0,updatepwdData,index,2);
            index += 2;
            //权限
            updatepwdData[index++] = 0x4c;
            System.arraycopy(ByteUtils.shortToBytesBE(1),0,updatepwdData,index,2);
            index += 2;
            //permission
            System.arraycopy(ByteUtils.intToByte(pwdInfo.getPermission().getStatus()),0,updatepwdData,index,1);
            index += 1;
            //有效期
            updatepwdData[index++] = 0x4d;
            //时间格式
            System.arraycopy(ByteUtils.shortToBytesBE(6),0,updatepwdData,index,2);
            index += 2;
            long startTime = pwdInfo.getPermission().getBegin() / 1000;
            //有效期开始日期
            byte[] startTimeBytes = new byte[6];
            if (pwdInfo.getPermission().getStatus() == 1) {
                zeroTimeBytes(startTimeBytes);
            } else {
                writeTimeBytes(startTimeBytes, startTime);
            }
            System.arraycopy(startTimeBytes,0,updatepwdData,index,6);
            index += 6;

            //结束时间标识
            updatepwdData[index++] = 0x4e;
            System.arraycopy(ByteUtils.shortToBytesBE(6),0,updatepwdData,index,2);
            index += 2;
            long endTime = pwdInfo.getPermission().getEnd() / 1000;
            byte[] endTimeBytes = new byte[6];
            if (pwdInfo.getPermission().getStatus() == 1) {
                zeroTimeBytes(endTimeBytes);
            } else {
                writeTimeBytes(endTimeBytes, endTime);
            }
            System.arraycopy(endTimeBytes,0,updatepwdData,index,6);
            index += 6;
        }

        if (pwdInfo.getBack_rent_remind() != null) {
            updatepwdData[index++] = (byte) 0xdc;
            System.arraycopy(ByteUtils.shortToBytesBE(1),0,updatepwdData,index,2);
            index += 2;
            updatepwdData[index] = (byte) pwdInfo.getBack_rent_remind().intValue();
        }
        Logger2.getLogger("BleStack").info("constructNewProtocolUpdatePwd type:" + pwdCmd);
        // The whole nested structure travels as one value under tag 0xa0. Its inner tags are not
        // separate map entries.
        tlvMap.put(0xa0,updatepwdData);
        Logger2.getLogger("BleStack").info("ret:" + length);

        // Unlike buildPasswordCommand, the 0xb4 period entry is added whenever a period limit
        // exists, whatever pwdCmd is.
        if (pwdInfo.getPeriodLimit() != null){
            //重复密码的周期限制TLV
            byte[] addPwdRepeatData = new byte[30];
            addPwdRepeatData[0] = (byte)pwdInfo.getPeriodLimit().getPeriod_type();
            System.arraycopy(ByteUtils.shortToBytesBE(pwdInfo.getPeriodLimit().getLimit_count()),
                    0 ,addPwdRepeatData, 1,2);
            System.arraycopy(ByteUtils.shortToBytesBE(pwdInfo.getPeriodLimit().getLast_count()),
                    0 ,addPwdRepeatData, 3,2);
            tlvMap.put(0xb4,addPwdRepeatData);
        }

        //更新密码指令L1的层数据
        byte[] blekeydata = buildSignedOriginalData(tlvMap,macAddress);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] lblekeydata = encryptBlock16(blekeydata,macAddress,ownerSecret,timeStamp);
        byte[] bleDataL2 = StackL2Protocol.buildNewProtocolAddPacket(lblekeydata,timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").info("constructNewProtocolUpdatePwd 构建冻结或解冻密码命令成功");
        return data;
    }

    /**
     * 把原始日期转为蓝牙数据包的字节数组
     * @param timeBytes
     * @param timeSecond
     */
    public static void writeTimeBytes(byte[] timeBytes, long timeSecond) {
        Logger2.getLogger("BleStack").info("timeSecond:" + timeSecond);
        // Six bytes hold year (short form), month, day, hour, minute and second, each from
        // CommonUtils for the given epoch seconds and each cut to one byte by the cast.
        timeBytes[0] = (byte)CommonUtils.getShortYear(timeSecond);
        Logger2.getLogger("BleStack").info("---year:" + CommonUtils.getShortYear(timeSecond));
        timeBytes[1] = (byte)CommonUtils.getMonth(timeSecond);
        Logger2.getLogger("BleStack").info("---month:" + CommonUtils.getMonth(timeSecond));
        timeBytes[2] = (byte)CommonUtils.getDayOfMonth(timeSecond);
        Logger2.getLogger("BleStack").info("---day:" + CommonUtils.getDayOfMonth(timeSecond));
        timeBytes[3] = (byte)CommonUtils.getHour(timeSecond);
        Logger2.getLogger("BleStack").info("---hour:" + CommonUtils.getHour(timeSecond));
        timeBytes[4] = (byte)CommonUtils.getMinute(timeSecond);
        Logger2.getLogger("BleStack").info("---minute:" + CommonUtils.getMinute(timeSecond));
        timeBytes[5] = (byte)CommonUtils.getSecond(timeSecond);
    }

    /**
     * 构建透传数据给设备
     * @param macAddress
     * @param systemKey
     * @param cmdId
     * @param tlvMap
     * @return
     */
    public static byte[] buildDataCommand(String macAddress,String systemKey,int cmdId,
                                                    HashMap<Integer, byte[]> tlvMap) {
        // Uses command tag 0xdf with cmdId as its count, and L2 type 0x54, like
        // buildDoorOtaCommand, with macAddress and systemKey in the key roles.
        byte[] lblekeydata = buildFramedCommand(tlvMap,macAddress,0xdf,cmdId);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] b = encryptBlock16(lblekeydata,macAddress,systemKey,timeStamp);
        byte[] bleDataL2 = StackL2Protocol.buildNewProtocolEncryptPacket(0x54,b, timeStamp);
        return BleFrame.encodeMessage(bleDataL2);
    }

    public static byte[] buildMapCommand(HashMap<Integer, byte[]> tlvMap, int cmdId) {
        // Neither signed nor masked. The 0x91 header is prepended by hand and the unsigned bytes
        // are framed as they are.
        byte[] bleDataL1 = buildUnsignedData(tlvMap, cmdId);
        byte[] header = StackL2Protocol.buildHeader(0x91);
        byte[] bledata = ByteUtils.concat(new byte[][]{header,bleDataL1});
        byte[] data = BleFrame.encodeMessage(bledata);
        return data;
    }

    /**
     * 构建门锁远程蓝牙服务响应
     * @param macAddress
     * @param systemKey
     * @param cmdId
     * @param result
     * @return
     */
    public static byte[] buildRemoteRspCommand(String macAddress,String systemKey,int cmdId,int result) {
        HashMap<Integer,byte[]> tlvMap = new HashMap<>();
        byte[] cmdIdBytes = ByteUtils.intToBytesBE(cmdId);
        tlvMap.put(0x82,cmdIdBytes);
        byte[] resultBytes = ByteUtils.intToByte(result);
        tlvMap.put(0x01,resultBytes);
        // Same TLVs as buildFinRemoteRspCommand. The difference is the new-protocol path:
        // macAddress is the checksum key and encryptBlock16 does the masking with systemKey.
        byte[] lblekeydata = buildSignedOriginalData(tlvMap,macAddress);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] b = encryptBlock16(lblekeydata,macAddress,systemKey,timeStamp);
        byte[] bleDataL2 = StackL2Protocol.buildNewProtocolEncryptPacket(0x9a,b,timeStamp);
        Logger2.getLogger("BleStack").info("constructNewProtocolRemoteRsp l2.length:" + bleDataL2.length);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").info("构建constructNewProtocolRemoteRsp命令成功");
        return data;
    }

    /**
     * 构建蓝牙门锁远程开锁命令
     * @param key
     * @param challengeCode
     * @param randomKey
     * @param command
     * @return
     */
    public static byte[] buildUnlockCommandWithChallenge(BleKeyInfo key,String challengeCode,int randomKey,int command) {
        if (key == null) return null;
        if (TextUtils.isEmpty(key.getToken())) return null;
        if (TextUtils.isEmpty(key.getUuid())) return null;

        // Each of the three guards returns null before any encryption. The log calls write only
        // placeholders and the challenge.
        Logger2.getLogger("111").warn("key.getAesSecret(): ***");
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        Logger2.getLogger("BleStack").warn("token: ***, token16: ***, challengecode:" + challengeCode);
        // Takes the token from index 16. A token under 16 characters throws, and any length other
        // than 32 makes encryptNewBleKey return null.
        byte[] originalBlekeyData = encryptNewBleKey(key.getToken().substring(16),challengeCode);
        // As in buildUnlockCommand, randomKey is offset by 0xff, and the seconds timestamp goes
        // into the packet.
        byte[] bleDataL2 = StackL2Protocol.buildUnlockPacketWithKey(key.getId(),originalBlekeyData,randomKey + 0xff,command,timeStamp);
        byte[] blekeydata = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").info("unlock blekeydata:" + HexUtil.toSpacedHex(blekeydata));
        return blekeydata;
    }

    /**
     * 构建发送指纹模板总数据
     * @param macAddress
     * @param ownerSecret
     * @param fpCmdId
     * @param fpInfo
     * @return
     */
    public static byte[] buildFingerprintTemplateCommand(String macAddress, String ownerSecret, int fpCmdId, FingerPrintInfo fpInfo) {
        //构建TLV
        HashMap<Integer,byte[]> tlvMap = new HashMap<>();

        byte[] tempId = ByteUtils.shortToBytesBE(fpInfo.getId());
        tlvMap.put(0x49,tempId);
        // The template checksum is sent as 2 bytes under 0x3e and the template length as 4 bytes
        // under 0x3f, announcing the data before the chunks are sent.
        byte[] crc = ByteUtils.shortToBytesBE(fpInfo.getData_crc());
        tlvMap.put(0x3e,crc);
        byte[] fpSize = ByteUtils.intToBytesBE(fpInfo.getTemplate_length());
        tlvMap.put(0x3f,fpSize);

        // fpCmdId is the command count under tag 10. It becomes two bytes above 255.
        byte[] blekeydata = buildCommandWithCount(tlvMap,macAddress,fpCmdId);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] lblekeydata = encryptBlock16(blekeydata,macAddress,ownerSecret,timeStamp);
        byte[] bleDataL2 = StackL2Protocol.buildNewProtocolEncryptPacket(0x91,lblekeydata,timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").warn("构建向门锁发送指纹模板总数据命令成功");
        return data;
    }

    /**
     * 构建向门锁发关OTA或者指纹模板具体数据
     * @param macAddress1
     * @param macAddress2
     * @param upgradeFileId
     * @param fileVersion
     * @param oneTwo
     * @param position
     * @param otaData
     * @return
     */
    public static byte[] buildDoorFingerprintCommand(String macAddress1, String macAddress2, int upgradeFileId, int fileVersion, int oneTwo, int position, byte[] otaData) {
        //构建TLV
        HashMap<Integer,byte[]> tlvMap = new HashMap<>();

        // File id 0x23 marks an OTA chunk, and its position goes under 0xd8. Any other id sends a
        // fixed template id of 1 under 0x49.
        if (0x23 == upgradeFileId) {
            //OTA升级
            byte[] upgradeFileBytes = ByteUtils.shortToBytesBE(position);
            tlvMap.put(0xd8,upgradeFileBytes);
        } else {
            //指纹模版升级
            byte[] tempId1 = ByteUtils.shortToBytesBE(1);
            tlvMap.put(0x49,tempId1);
        }
        // Here 0x38 carries fileVersion as 4 bytes and 0x39 carries oneTwo as 2 bytes. These are
        // not the meanings those tags have in buildDoorOtaCommand.
        byte[] fileVersionBytes = ByteUtils.intToBytesBE(fileVersion);
        tlvMap.put(0x38,fileVersionBytes);
        byte[] packageCountBytes = ByteUtils.shortToBytesBE(oneTwo);
        tlvMap.put(0x39,packageCountBytes);
        tlvMap.put(0x41,otaData);

        byte[] blekeydata = buildCommandWithCount(tlvMap,macAddress1,upgradeFileId);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        // macAddress1 is the checksum key and the AES key. macAddress2 is the keystream source.
        byte[] lblekeydata = encryptBlock16(blekeydata,macAddress1,macAddress2,timeStamp);
        byte[] bleDataL2 = StackL2Protocol.buildNewProtocolEncryptPacket(0x91,lblekeydata,timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        if (0x23 == upgradeFileId) {
            Logger2.getLogger("BleStack").warn("构建向门锁发关OTA具体数据命令成功");
        } else {
            Logger2.getLogger("BleStack").warn("构建向门锁发关指纹模板具体数据命令成功");
        }
        return data;
    }

    /**
     * 构建保存指纹模板到FLASH
     * @param macAddress
     * @param ownerSecret
     * @param fpCmdId
     * @return
     */
    public static byte[] buildSaveFpTemplateCommand(String macAddress, String ownerSecret, int fpCmdId) {
        // An empty map gives only the command TLV plus the checksum TLV: 11 bytes when fpCmdId is
        // 255 or less.
        byte[] blekeydata = buildCommandWithCount(new HashMap<Integer, byte[]>(),macAddress,fpCmdId);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] bleDataL2 = StackL2Protocol.buildNewProtocolEncryptPacket(0x91,
                encryptBlock16(blekeydata,macAddress,ownerSecret,timeStamp), timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").warn("constructNewProtocolSaveFpTemplate 构建向锁发送指纹模板保存命令成功");
        return data;
    }

    /**
     * 构建蓝牙门锁指纹更新
     * @param macAddress
     * @param ownerSecret
     * @param fpInfo
     * @param updateFpCmdId
     * @return
     */
    public static byte[] buildFingerprintUpdateCommand(String macAddress, String ownerSecret, FingerPrintInfo fpInfo , int updateFpCmdId) {
        //构建TLV
        HashMap<Integer,byte[]> tlvMap = new HashMap<>();

        int length = 0;
        // Same sizing rule as buildUpdatePasswordCommand without cases 4 and 5. Any other value
        // leaves length 0, or 4 with a remind, and the id write then throws.
        switch (updateFpCmdId) {
            case 1:
            case 2:
                //启用或者禁用
                length = 9;
                break;
            case 3:
                //修改生效日期
                length = 30;
                break;
            default:

        }
        if (fpInfo.getBack_rent_remind() != null) {
            length += 4;
        }

        int index = 0;
        byte[] fpUpdateData = new byte[length];
        fpUpdateData[index++] = 0x49;
        System.arraycopy(ByteUtils.shortToBytesBE(2),0,fpUpdateData,index,2);
        index += 2;
        System.arraycopy(ByteUtils.shortToBytesBE(fpInfo.getId()),0,fpUpdateData,index,2);
        index += 2;

        if (updateFpCmdId == 1 || updateFpCmdId == 2) {
            fpUpdateData[index++] = 0x6a;
            System.arraycopy(ByteUtils.shortToBytesBE(1),0,fpUpdateData,index,2);
            index += 2;
        }
        if (updateFpCmdId == 1) {
            //启用
            fpUpdateData[index++] = 0x01;
        } else if (updateFpCmdId == 2) {
            //禁用
            fpUpdateData[index++] = 0x02;
        } else if (updateFpCmdId == 3) {
            // The permission block matches the password update layout: 0x4b with length 22
            // wrapping status, start and end TLVs.
            fpUpdateData[index++] = 0x4b;
            System.arraycopy(ByteUtils.shortToBytesBE(22),0,fpUpdateData,index,2);
            index += 2;
            fpUpdateData[index++] = 0x4c;
            System.arraycopy(ByteUtils.shortToBytesBE(1),0,fpUpdateData,index,2);
            index += 2;
            System.arraycopy(ByteUtils.intToByte(fpInfo.getPermission().getStatus()),0,fpUpdateData,index,1);
            index += 1;

            fpUpdateData[index++] = 0x4d;
            System.arraycopy(ByteUtils.shortToBytesBE(6),0,fpUpdateData,index,2);
            index += 2;
            long startTime = fpInfo.getPermission().getBegin() / 1000;
            byte[] startTimeBytes = new byte[6];
            if (fpInfo.getPermission().getStatus() == 1) {
                zeroTimeBytes(startTimeBytes);
            } else {
                Logger2.getLogger("BleStack").warn("beginTime:" + startTime);
                writeTimeBytes(startTimeBytes, startTime);
            }
            System.arraycopy(startTimeBytes,0,fpUpdateData,index,6);
            index += 6;

            fpUpdateData[index++] = 0x4e;
            System.arraycopy(ByteUtils.shortToBytesBE(6),0,fpUpdateData,index,2);
            index += 2;
            long endTime = fpInfo.getPermission().getEnd() / 1000;
            byte[] endTimeBytes = new byte[6];
            if (fpInfo.getPermission().getStatus() == 1) {
                zeroTimeBytes(endTimeBytes);
            } else {
                writeTimeBytes(endTimeBytes, endTime);
            }
            System.arraycopy(endTimeBytes,0,fpUpdateData,index,6);
            index += 6;
        }

        if (fpInfo.getBack_rent_remind() != null) {
            fpUpdateData[index++] = (byte) 0xdc;
            System.arraycopy(ByteUtils.shortToBytesBE(1),0,fpUpdateData,index,2);
            index += 2;
            fpUpdateData[index] = (byte) fpInfo.getBack_rent_remind().intValue();
        }
        Logger2.getLogger("BleStack").warn("constructNewProtocolUpdateFp type:" + updateFpCmdId);

        // The nested structure is sent under tag 0x90. Signing and masking follow the new-protocol
        // path.
        tlvMap.put(0x90,fpUpdateData);
        Logger2.getLogger("BleStack").warn("constructNewProtocolUpdateFp ret:" + length);

        //更新指纹指令L1的层数据
        byte[] blekeydata = buildSignedOriginalData(tlvMap,macAddress);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] lblekeydata = encryptBlock16(blekeydata,macAddress,ownerSecret,timeStamp);
        byte[] bleDataL2 = StackL2Protocol.buildNewProtocolAddPacket(lblekeydata,timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").warn("constructNewProtocolUpdateFp 构建向锁发送更新指纹命令成功");
        return data;

    }

    /**
     * 构建透传数据给设备
     * @param macAddress
     * @param systemKey
     * @param cmdSet
     * @param cmdId
     * @param command
     * @param tlvMap
     * @return
     */
    public static byte[] buildNamedDataCommand(String macAddress,String systemKey,int cmdSet,
                                                    int cmdId, String command, HashMap<Integer, byte[]> tlvMap) {
        // Adds 0x3a and 0x3b to the caller's own map, so the caller's map is changed and a reused
        // map keeps these entries.
        byte[] commandBytes = ByteUtils.intToByte(cmdId);
        tlvMap.put(0x3a,commandBytes);
        // The command string's default-charset bytes are sent unchanged as the 0x3b value.
        tlvMap.put(0x3b,command.getBytes());
        // cmdSet, not cmdId, becomes the command count under tag 10.
        byte[] lblekeydata = buildCommandWithCount(tlvMap,macAddress,cmdSet);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] b = encryptBlock16(lblekeydata,macAddress,systemKey,timeStamp);
        byte[] bleDataL2 = StackL2Protocol.buildNewProtocolEncryptPacket(0x91,b, timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").warn("l1层的数据：" + ByteUtils.bytesToString(data));
        return data;
    }


    /**
     * 构建蓝牙门锁更新蓝牙钥匙命令
     * @param blekeyInfos
     * @param macAddress
     * @param ownerSecret
     * @return
     */
    public static byte[] buildUpdateBleKeyCommand(UpdateBlekeyInfo blekeyInfos, String macAddress, String ownerSecret) {
        Logger2.getLogger("BleStack").info("start 构建更新蓝牙钥匙命令成");
        if(blekeyInfos == null || blekeyInfos.getIds() == null) {
            Logger2.getLogger("BleStack").info("bleKeyInfos == null || bleKeyInfos.getIds() == null");
            return null;
        }
        //构建TLV
        HashMap<Integer,byte[]> tlvMap = new HashMap<>();
        //构建blekeyId集合（2个字节）
        byte[] srcBlekeyIdBytes = new byte[blekeyInfos.getIds().size() * 2];
        //blekey操作字段与数据
        byte[] operationBytes = null;
        // Operations 1–3 need the ids TLV (3 + 2n) plus the 0x3d TLV (4). Operation 4 adds the
        // 25-byte permission block, giving ids + 32. For example, 2 ids with operation 4 give 36
        // bytes.
        if (blekeyInfos.getOperation() == 1 || blekeyInfos.getOperation() == 2 ||
                blekeyInfos.getOperation() == 3) {
            operationBytes = new byte[srcBlekeyIdBytes.length + 7];
        } else if (blekeyInfos.getOperation() == 4) {
            operationBytes = new byte[srcBlekeyIdBytes.length + 32];
        } else {
            // Any other operation code returns null before anything is encoded.
            return null;
        }
        int index = 0;
        for (int i = 0;i < blekeyInfos.getIds().size();i++) {
            // The cast expects Integer elements in the id list. Other element types throw
            // ClassCastException.
            byte[] id = ByteUtils.shortToBytesBE(((Integer) blekeyInfos.getIds().get(i)).intValue());
            Logger2.getLogger("BleStack").info("bleKeyId:" + blekeyInfos.getIds().get(i));
            System.arraycopy(id,0,srcBlekeyIdBytes,index,2);
            index += 2;
        }

        operationBytes[0] = (byte)0xa4;
        System.arraycopy(ByteUtils.shortToBytesBE(srcBlekeyIdBytes.length),0,operationBytes, 1, 2);
        System.arraycopy(srcBlekeyIdBytes,0,operationBytes,3,srcBlekeyIdBytes.length);

        // Skips past the ids TLV header and body so the operation TLV follows immediately.
        index = srcBlekeyIdBytes.length + 3;

        //blekey操作TLV
        operationBytes[index++] = 0x3d;
        System.arraycopy(ByteUtils.shortToBytesBE(1),0,operationBytes, index, 2);
        index += 2;
        System.arraycopy(ByteUtils.intToByte(blekeyInfos.getOperation()),0,operationBytes, index, 1);
        index += 1;

        if (blekeyInfos.getOperation() == 4) {
            operationBytes[index++] = 0x4b;
            System.arraycopy(ByteUtils.shortToBytesBE(22),0,operationBytes,index,2);
            index += 2;
            operationBytes[index++] = 0x4c;
            System.arraycopy(ByteUtils.shortToBytesBE(1),0,operationBytes,index,2);
            index += 2;
            System.arraycopy(ByteUtils.intToByte(blekeyInfos.getPermission().getStatus()),0,operationBytes,index,1);
            index += 1;

            operationBytes[index++] = 0x4d;
            System.arraycopy(ByteUtils.shortToBytesBE(6),0,operationBytes,index,2);
            index += 2;
            long startTime = blekeyInfos.getPermission().getBegin() / 1000;
            byte[] startTimeBytes = new byte[6];
            if (blekeyInfos.getPermission().getStatus() == 1) {
                zeroTimeBytes(startTimeBytes);
            } else {
                Logger2.getLogger("BleStack").warn("beginTime:" + startTime);
                writeTimeBytes(startTimeBytes, startTime);
            }
            System.arraycopy(startTimeBytes,0,operationBytes,index,6);
            index += 6;

            operationBytes[index++] = 0x4e;
            System.arraycopy(ByteUtils.shortToBytesBE(6),0,operationBytes,index,2);
            index += 2;
            long endTime = blekeyInfos.getPermission().getEnd() / 1000;
            byte[] endTimeBytes = new byte[6];
            if (blekeyInfos.getPermission().getStatus() == 1) {
                zeroTimeBytes(endTimeBytes);
            } else {
                writeTimeBytes(endTimeBytes, endTime);
            }
            System.arraycopy(endTimeBytes,0,operationBytes,index,6);
            index += 6;
        }

        // The structure is sent under tag 0x99 in the remote-service L2 packet. It is masked with
        // encryptBlock16 rather than the 32-byte variant used by buildSyncBleKeyIdsCommand.
        tlvMap.put(0x99,operationBytes);
        Logger2.getLogger("BleStack").info("ret:" + operationBytes.length);
        byte[] blekeydata = buildSignedOriginalData(tlvMap,macAddress);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] lblekeydata = encryptBlock16(blekeydata,macAddress,ownerSecret,timeStamp);
        byte[] bleDataL2 = StackL2Protocol.buildRemoteServicePacket(lblekeydata,timeStamp);
        byte[] data = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").info("构建更新蓝牙钥匙命令成功");
        return data;
    }

    /**
     * 构建蓝牙门锁配置命令
     * @param lockConfig
     * @param macAddress
     * @param ownerSecret
     * @return
     */
    public static byte[] buildLockConfigCommand(LockConfigInfo lockConfig, String macAddress, String ownerSecret) {
        //构建TLV

        HashMap<Integer,byte[]> tlvMap = new HashMap<>();


        // 27 is the size when every option is present: 0xd0 (4), 0xd1 (5), 0xc3 (4), 0xc4 (4) and
        // 0x98 (10). Absent options are skipped.
        byte[] data = new byte[27];
        int cursor = 0;
        if (lockConfig.authOverDueEnable != null) {
            data[cursor] = (byte) 0xd0;
            cursor += 1;

            System.arraycopy(ByteUtils.shortToBytesBE(1),0,data,cursor,2);
            cursor += 2;
            System.arraycopy(ByteUtils.intToByte(lockConfig.authOverDueEnable.intValue()),0,data,cursor,1);
            cursor += 1;
        }

        // The 0xd1 entry is written only when both values are present. It carries pre-time first
        // and enable second, one byte each.
        if (lockConfig.authOverComePreTime != null && lockConfig.authOverComeEnable != null) {
            data[cursor] = (byte) 0xd1;
            cursor += 1;

            System.arraycopy(ByteUtils.shortToBytesBE(2),0,data,cursor,2);
            cursor += 2;
            System.arraycopy(ByteUtils.intToByte(lockConfig.authOverComePreTime.intValue()),0,data,cursor,1);
            cursor += 1;
            System.arraycopy(ByteUtils.intToByte(lockConfig.authOverComeEnable.intValue()),0,data,cursor,1);
            cursor += 1;
        }

        if (lockConfig.pwdManagePermissionEnable999 != null) {
            data[cursor] = (byte) 0xc3;
            cursor += 1;

            System.arraycopy(ByteUtils.shortToBytesBE(1),0,data,cursor,2);
            cursor += 2;
            System.arraycopy(ByteUtils.intToByte(lockConfig.pwdManagePermissionEnable999.intValue()),0,data,cursor,1);
            cursor += 1;
        }

        if (lockConfig.pwdManagePermissionEnable3000 != null) {
            data[cursor] = (byte) 0xc4;
            cursor += 1;

            System.arraycopy(ByteUtils.shortToBytesBE(1),0,data,cursor,2);
            cursor += 2;
            System.arraycopy(ByteUtils.intToByte(lockConfig.pwdManagePermissionEnable3000.intValue()),0,data,cursor,1);
            cursor += 1;
        }

        if (lockConfig.bleBroadcastConfig != null) {
            data[cursor] = (byte) 0x98;
            cursor += 1;

            System.arraycopy(ByteUtils.shortToBytesBE(7),0,data,cursor,2);
            cursor += 2;
            LockConfigInfo.BroadcastConfig broadcastConfig = lockConfig.bleBroadcastConfig;
            // The broadcast block is mode, start and end as single bytes, then the normal and
            // touch intervals as 2 big-endian bytes each, 7 value bytes in total.
            data[cursor] = (byte)broadcastConfig.broadcast_mode;
            cursor += 1;
            data[cursor] = (byte)broadcastConfig.broadcast_start_time;
            cursor += 1;
            data[cursor] = (byte)broadcastConfig.broadcast_end_time;
            cursor += 1;

            System.arraycopy(ByteUtils.shortToBytesBE(broadcastConfig.normal_interval),0,data,cursor,2);
            cursor += 2;
            System.arraycopy(ByteUtils.shortToBytesBE(lockConfig.bleBroadcastConfig.touch_interval),0,data,cursor,2);
            cursor += 2;
        }

        // The array is trimmed to the bytes actually written. When no option is set, tag 0x96
        // carries an empty value.
        if (cursor != data.length) {
            byte[] newData = new byte[cursor];
            System.arraycopy(data,0,newData,0,cursor);
            data = newData;
        }
        tlvMap.put(0x96, data);
        Logger2.getLogger("BleStack").info("set config ret length:" + data.length);

        byte[] blekeydata = buildSignedOriginalData(tlvMap,macAddress);
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        byte[] lblekeydata = encryptBlock16(blekeydata,macAddress,ownerSecret,timeStamp);
        byte[] bleDataL2 = StackL2Protocol.buildNewProtocolEncryptPacket(0x91,lblekeydata,timeStamp);
        byte[] bledata = BleFrame.encodeMessage(bleDataL2);
        Logger2.getLogger("BleStack").info("构建下发配置命令成功");
        return bledata;
    }

    public static HashMap<Integer, byte[]> buildRoomInfoMap(RoomInfo roomInfo){
        HashMap<Integer, byte[]> tlvMap = new HashMap<>();
        // A null room returns an empty map. Otherwise the ids are packed as home (4 bytes),
        // building, floor and room (2 each) into 10 bytes under 0xa4.
        if (roomInfo != null){
            byte[] data = new byte[10];
            int cursor = 0;

            System.arraycopy(ByteUtils.intToBytesBE(roomInfo.getHome_id()),0,data,cursor,4);
            cursor += 4;
            System.arraycopy(ByteUtils.shortToBytesBE(roomInfo.getBuilding_id()),0,data,cursor,2);
            cursor += 2;
            System.arraycopy(ByteUtils.shortToBytesBE(roomInfo.getFloor_id()),0,data,cursor,2);
            cursor += 2;
            System.arraycopy(ByteUtils.shortToBytesBE(roomInfo.getRoom_id()),0,data,cursor,2);
            cursor += 2;

            tlvMap.put(0xa4,data);

            // The public key's default-charset bytes are added under 0xac only when the string is
            // non-empty. The map is returned for a caller to send.
            if (!TextUtils.isEmpty(roomInfo.getPublic_key())) {
                tlvMap.put(0xac,roomInfo.getPublic_key().getBytes());
            }
        }
        return tlvMap;
    }


    /**
     * aes解密算法
     * @param key
     * @param encryptedData
     * @return
     */
    public static byte[] decryptPayload(byte[] key, byte[] encryptedData) {
        byte[] decryptBytes = new byte[0];
        try {
            // Unlike encryptPayload, a failure returns null. parseCborResponse relies on that null
            // to reject the frame.
            decryptBytes = AesCipher.decrypt("", key, encryptedData);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return decryptBytes;
    }

    /**
     * 构建echo的CBOR报文，有lockkey时先加密
     * @param lockkey
     * @param payload
     * @return
     */
    public static byte[] encodeEchoCbor(byte[] lockkey, String payload) {
        Logger2.getLogger("BleStack").debug("constructEchoCbor: " + payload);
        byte[] payload16 = StackL2Protocol.stringToBytes(payload);
        Logger2.getLogger("BleStack").debug("constructEchoCbor: " + HexUtil.toHex(payload16));
        boolean isEncrypt = false;
        // A null or empty key sends the payload unencrypted and marks the frame as unencrypted
        // through isEncrypt.
        if (lockkey != null && lockkey.length != 0) {
            payload16 = encryptPayload(lockkey, payload16);
            isEncrypt = true;
        }

        Logger2.getLogger("BleStack").debug("data constructEchoCbor:encryptL2Data  " + HexUtil.toHex(payload16));
        // The null check catches only a null payload. An empty array from a failed encryptPayload
        // still passes and is framed.
        if (payload16 != null) {
            byte[] data = BleFrame.encodeCbor(payload16, isEncrypt);

            Log.d("BleStack", "data constructEchoCbor: " + HexUtil.toHex(data) );
            return data;
        } else {
            return new byte[0];
        }
    }
}
