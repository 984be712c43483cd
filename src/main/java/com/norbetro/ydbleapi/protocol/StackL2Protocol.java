/*
 * Builds the L2 packets sent to the lock and parses the TLV data the lock returns. Each built
 * packet opens with buildHeader's two bytes, a command byte and a zero. TLVs follow, each a
 * one-byte tag, a two-byte length and the value. The parsers turn TLV streams into tag maps, or
 * through parseSetList into lists of item maps. The list parsers nest these: they parse the outer
 * Result value (tag 0x45) again and split the set inside it into items. Lock times pass through
 * bytesToTimeString, the decrypt methods xor data with an AES keystream before TLV parsing, and
 * the payload methods read CBOR by way of JSON.
 */
package com.norbetro.ydbleapi.protocol;

import android.util.Log;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockNFCInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.bean.WarnHistoryInfo;
import com.norbetro.ydbleapi.bean.YDPeriodLimit;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.bean.ydv3.LockConfigInfo;
import com.norbetro.ydbleapi.bean.ydv3.LockEventInfo;
import com.norbetro.ydbleapi.bean.ydv3.NBInfo;
import com.norbetro.ydbleapi.crypto.AesCipher;
import com.norbetro.ydbleapi.response.BasePayload;
import com.norbetro.ydbleapi.response.BasePayloadDeviceActive;
import com.norbetro.ydbleapi.response.BaseResponse;
import com.norbetro.ydbleapi.util.CborJsonUtil;
import com.norbetro.ydbleapi.util.CommonUtils;
import com.norbetro.ydbleapi.util.HexUtil;
import com.norbetro.ydbleapi.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StackL2Protocol {

    /**
     * Used only by parseDeviceActivePayload. Gson instances can be shared across calls.
     */
    private static Gson gson = new Gson();

    /**
     * Packs a one-TLV status packet into 7 bytes. The header is 145 then 0, tag 0x0a sits at
     * offset 2, the length 1 at offsets 3-4, and the bytes from intToByte(status) start at offset
     * 5, so they may be at most two bytes long.
     */
    public static byte[] buildStatusPacket(int status) {
        byte[] header = buildHeader(145);
        byte[] ret = new byte[7];

        System.arraycopy(header, 0, ret, 0, 2);
        ret[2] =  0x0a;
        System.arraycopy(ByteUtils.shortToBytesBE(1), 0, ret, 3, 2);

        byte[] statusBytes = ByteUtils.intToByte(status);
        System.arraycopy(statusBytes, 0, ret, 5, statusBytes.length);

        return ret;
    }

    /**
     * 新协议数据加8服务的封包
     */
    public static byte[] buildNewProtocolAddPacket(byte[] v1value, long ts) {

        // Writes no time TLV. The packet is the header with command byte 150, tag 0x08 at offset
        // 2, the value length at 3-4 and v1value from offset 5, so its size is v1value.length + 5;
        // a 10-byte value gives 15 bytes.
        byte[] header = buildHeader(150);
        byte[] ret = new byte[v1value.length + 3 + 2];

        Logger2.get("StackL2").debug("header: " + HexUtil.toSpacedHex(header));

        System.arraycopy(header, 0, ret, 0, 2);
        ret[2] = 0x08;
        System.arraycopy(ByteUtils.shortToBytesBE(v1value.length), 0, ret, 3, 2);

        System.arraycopy(v1value, 0, ret, 5, v1value.length);
        Logger2.get("StackL2").debug("constructNewProtocolL2BLEAddService: " + HexUtil.toSpacedHex(ret));

        return ret;
    }

    /**
     * 解析锁事件信息
     */
    public static LockEventInfo parseLockEvent(byte[] value) {
        Logger2.get("StackL2").debug("stack2 parseLockEvent byte:" + ByteUtils.bytesToSpacedHex(value));
        // Returns null only for null or under-two-byte input. Otherwise an object comes back, with
        // its fields left unset when tag 122 is missing or its value is too short to parse.
        if (value == null || value.length < 2) return null;

        LockEventInfo result = new LockEventInfo();
        // Uses parseParamMap rather than parseCmdParams, so a TLV whose value runs past the end is
        // skipped and the first copy of a repeated tag wins.
        HashMap<Integer, byte[]> map = parseParamMap(value);
        if (map != null && map.containsKey(122)) {

            HashMap<Integer, byte[]> eventset = parseParamMap(map.get(122));
            if (eventset != null) {
                //1、TLV Eventid(Tag= 0x75)(CommandEvent)
                if (eventset.containsKey(117)) {
                    // Event id (0x75) and source (0x74) are only logged here; LockEventInfo keeps
                    // just the source id and the time.
                    byte[] eventidBytes = eventset.get(117);
                    if (eventidBytes != null && eventidBytes.length > 0) {
                        int eventid = eventidBytes[0] & 0xff;
                        Logger2.get("StackL2").debug("Eventid:" + eventid);
                    }
                }

                //2、TLV Source(Tag= 0x74)(CommandEvent)
                if (eventset.containsKey(116)) {
                    byte[] sourceid = eventset.get(116);
                    if (sourceid != null && sourceid.length > 0) {
                        int source = sourceid[0] & 0xff;
                        Logger2.get("StackL2").debug("Source:" + source);
                    }
                }

                //3、TLV Sourceid(Tag= 0x76)(CommandEvent)
                if (eventset.containsKey(118)) {
                    byte[] sourceid = eventset.get(118);
                    if (sourceid != null && sourceid.length > 0) {
                        // The source id is the first two bytes of the 0x76 value, combined by
                        // packShortBE.
                        result.setSourceid((int) ByteUtils.packShortBE(sourceid[0], sourceid[1]));
                        Logger2.get("StackL2").debug("SourceId" + result.getSourceid());
                    }
                }

                //4、TLV Event time
                if (eventset.containsKey(128)) {
                    byte[] time = eventset.get(128);
                    if (time != null && time.length > 0) {
                        // Tag 128 holds six time bytes, which bytesToTimeString turns into
                        // yyyyMMddHHmmss text before parseDateToMillis reads it.
                        String timestr = bytesToTimeString(time);
                        long logTime = CommonUtils.parseDateToMillis(timestr, "yyyyMMddHHmmss");
                        Logger2.get("StackL2").debug("---time:" + logTime);
                        // The parsed time is divided by 1000 before it is stored; a parsed 1500
                        // stores 1. parseWarnHistoryList and parseOpenDoorHistoryList store the
                        // parsed value as it is.
                        result.setTime((long) (logTime / 1000));
                        Logger2.get("StackL2").debug("UTC_Time" + result.getTime());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Every packet here starts with these two bytes: the command number cast to a byte, which
     * keeps its low eight bits, then 0. For example, 145 gives 0x91 0x00 and 150 gives 0x96 0x00.
     */
    public static byte[] buildHeader(int head) {
        byte[] ret = new byte[2];
        ret[0] = (byte) head;
        ret[1] = 0x00;
        return ret;
    }

    /**
     * Reads buf from offset 0 as back-to-back TLVs (one tag byte, two length bytes combined by
     * packShortBE, then the value) into a tag-to-value map. A later repeat of a tag replaces the
     * earlier value. A header or value that runs past the end throws inside the loop; the
     * exception is only logged, and the map keeps the TLVs read before it. Example: tag 0x4C with
     * length 1 followed by tag 0x4D with length 6 gives a two-entry map.
     */
    public static HashMap<Integer, byte[]> parseCmdParams(byte[] buf) {
        Logger2.get("StackL2").debug("StackL2 parseCmd");
        // Null and under-two-byte input return null rather than an empty map, so the chained get
        // calls in the list parsers need the outer TLV to be present.
        if (buf == null || buf.length < 2) return null;

        // cmdid is just the first tag byte and is only logged; the loop below starts at offset 0
        // and reads that byte again as a tag.
        int cmdid = buf[0] & 0xff;
        Logger2.get("StackL2").debug("cmdid:" + cmdid);

        HashMap<Integer, byte[]> paramMap = new HashMap<Integer, byte[]>();
        byte[] tmp = buf;
        int offset = 0;
        try {
            while (true) {
                if (tmp.length - offset <= 0) break;
                int tag = tmp[offset] & 0xff;
                offset += 1;
                int lenValue = ByteUtils.packShortBE(tmp[offset], tmp[offset + 1]);
                offset += 2;
                byte[] value = new byte[lenValue];
                System.arraycopy(tmp, offset, value, 0, lenValue);
                offset += lenValue;
                Logger2.get("StackL2").debug("parseCmd: key=" + tag + " len=" + lenValue + " value=" + HexUtil.toSpacedHex(value));
                paramMap.put(tag, value);
            }
        } catch (Exception e) {
            Log.w("StackL2", "parse params error: " + e);
        }

        return paramMap;
    }

    /**
     * Walks TLVs like parseCmdParams, with two differences: a value whose length runs past the end
     * is not copied, and only the first occurrence of a tag is kept. Skipping such a value still
     * moves offset past the end, so the loop stops at the next check. A lone trailing tag byte, or
     * a tag with one length byte, still throws when the second length byte is read, and the
     * exception is logged and caught.
     */
    public static HashMap<Integer, byte[]> parseParamMap(byte[] buf) {
        Logger2.get("StackL2").debug("StackL2 parseMap2");
        if (buf == null || buf.length < 2) return null;

        int testid = buf[0] & 0xff;

        HashMap<Integer, byte[]> paramMap = new HashMap<Integer, byte[]>();
        byte[] tmp = buf;
        int offset = 0;
        try {
            while (true) {
                if (tmp.length - offset <= 0) break;
                int tag = tmp[offset] & 0xff;
                offset += 1;
                int lenValue = ByteUtils.packShortBE(tmp[offset], tmp[offset + 1]);
                offset += 2;
                byte[] value = new byte[lenValue];
                // Only values that end inside buf are stored. parseOpenDoorHistoryList depends on
                // this when its fixed-size window ends partway into the next record's TLV.
                if (offset + lenValue <= tmp.length) {
                    System.arraycopy(tmp, offset, value, 0, lenValue);
                    offset += lenValue;
                    Logger2.get("StackL2").debug("parseCmd: key=" + (Integer.toHexString(tag)) + " len=" + lenValue + " value=" + HexUtil.toSpacedHex(value));
                    // A repeated tag keeps its first value, whereas in parseCmdParams the last one
                    // wins.
                    if (!paramMap.containsKey(tag)) {
                        paramMap.put(tag, value);
                    }
                } else {
                    offset += lenValue;
                }

            }
        } catch (Exception e) {
            Log.w("StackL2", "parse params error: " + e);
        }

        return paramMap;
    }

    /**
     * 设备nfc卡列表
     */
    public static List<Integer> parseNfcIdList(byte[] byteIdlist) {
        // Reads an id list by position. Byte 0 must be 0x45, bytes 1-2 hold its length, byte 3 a
        // code, bytes 4-5 the list length, and two-byte ids start at offset 6. Example: 45, 00 07,
        // 00, 00 04, 00 01, 00 02 gives ids [1, 2]. Any other first byte gives an empty list, and
        // null or under-two-byte input gives null.
        Logger2.get("StackL2").debug("StackL2 parseNFCIdList");
        if (byteIdlist == null || byteIdlist.length < 2) return null;

        List<Integer> nfcIdlist = new ArrayList<>();

        Logger2.get("StackL2").debug("parseNFCIdList data:" + ByteUtils.bytesToSpacedHex(byteIdlist));

        //1、TLV Result(Tag = 0x45)
        int key = byteIdlist[0] & 0xff;
        Logger2.get("StackL2").debug("setKey:" + key);
        if (key == 69) {
            int setlen = ByteUtils.packShortBE(byteIdlist[1], byteIdlist[2]);
            Logger2.get("StackL2").debug("setLen:" + setlen);

            int code = byteIdlist[3] & 0xFF;

            //2、TLV IDList
            int listKey = ByteUtils.packShortBE(byteIdlist[4], byteIdlist[5]);
            Logger2.get("StackL2").debug("listLen:" + listKey);

            byte[] listValue = new byte[listKey];
            System.arraycopy(byteIdlist, 6, listValue, 0, listKey);
            Logger2.get("StackL2").debug("listValue:" + ByteUtils.bytesToSpacedHex(listValue));

            // Ids are taken two bytes at a time from offset 6 until the end of the array is
            // reached.
            int offset = 6;
            while (true) {
                if ((byteIdlist.length - offset) <= 0) {
                    break;
                }
                int id = ByteUtils.packShortBE(byteIdlist[offset], byteIdlist[offset + 1]);
                Logger2.get("StackL2").debug("Id:" + id);
                nfcIdlist.add(id);
                offset += 2;
            }
        }

        return nfcIdlist;
    }

    /**
     * 解析NFC卡信息列表
     */
    public static ArrayList<LockNFCInfo> parseNfcInfoList(byte[] lockDataValue) {
        // Returns null for null or under-two-byte input; otherwise it returns one LockNFCInfo per
        // card in the set.
        Logger2.get("StackL2").debug("stack2 parseNFCList byte:" + ByteUtils.bytesToSpacedHex(lockDataValue));
        if (lockDataValue == null || lockDataValue.length < 2) return null;

        ArrayList<LockNFCInfo> result = new ArrayList<>();

        // Unwraps two levels. The outer TLV map yields the Result value (tag 69, 0x45), which is
        // itself parsed as TLVs, and its tag 92 value is the card set.
        HashMap<Integer, byte[]> cmdOuter = parseCmdParams(lockDataValue);
        HashMap<Integer, byte[]> map = parseCmdParams(cmdOuter.get(69));
        byte[] setListDataBytes = map.get(92);

        // parseSetList gives one map per card, starting a new card each time the set's first tag
        // comes round again.
        List<Map<Integer, byte[]>> setList = parseSetList(setListDataBytes);
        for (Map<Integer, byte[]> pwdItemParams : setList) {
            LockNFCInfo info = new LockNFCInfo();
            //id(Tag=0x49)
            byte[] idBytes = pwdItemParams.get(73);
            Logger2.get("StackL2").debug("stack2 parseNFCList id = " + ByteUtils.packShortBE(idBytes[0], idBytes[1]));
            // The card id is the first two bytes of tag 0x49, combined by packShortBE.
            int nfcCardId = ByteUtils.packShortBE(idBytes[0], idBytes[1]);
            info.setId(nfcCardId);

            // back_rent_remind is set only when the lock sends tag 0xDC, taken from its first
            // byte; without that tag the field keeps its default.
            if (pwdItemParams.containsKey(0xDC)) {
                int back_rent_remind = pwdItemParams.get(0xDC)[0] & 0xFF;
                info.setBack_rent_remind(back_rent_remind);
                Logger2.get("StackL2").info("stack2 parseNFCList extend permission = " + back_rent_remind);
            }

            //6、nfc_state(Tag=0x6a)
            int nfc_state = pwdItemParams.get(106)[0] & 0xFF;
            // Maps the lock's state to the SDK status: 1 becomes 2, 2 becomes 5, and any other
            // value leaves status unset. parseFingerprintList maps fp_state the same way, while
            // parsePwdInfoList keeps pwd_state as sent.
            if (nfc_state == 1) {
                info.setStatus(2);
            } else if (nfc_state == 2) {
                info.setStatus(5);
            }
            Logger2.get("StackL2").info("stack2 parseNFCList nfc_state = " + nfc_state);

            //7、TLV permission(Tag = 0x4B)
            byte[] permissionBytes = pwdItemParams.get(75);
            // The permission value (tag 0x4B) is a TLV set of its own, and its status byte (0x4C)
            // must be present.
            HashMap<Integer, byte[]> nfcMap = parseCmdParams(permissionBytes);
            YDPermission dingPermission = new YDPermission();

            //TLVStatus(Tag= 0x4C)
            int setStatus = nfcMap.get(76)[0] & 0xFF;
            dingPermission.setStatus(setStatus);
            Logger2.get("StackL2").info("stack2 parseNFCList 密码、蓝牙密钥、指纹、NFC的状态字" + (nfcMap.get(76)[0] & 0xFF));

            //仅在状态字为2时使用 begin(Tag= 0x4D)  end(Tag= 0x4E)
            if (dingPermission.getStatus() == 2) {
                // Begin and end (tags 0x4D and 0x4E) are read only for status 2; other statuses
                // leave both, and permission_state, unset.
                byte[] beginBytes = nfcMap.get(77);
                Logger2.get("StackL2").debug("stack2 parseNFCList beginTime origin is: " + ByteUtils.bytesToSpacedHex(beginBytes));
                String beginStr = bytesToTimeString(beginBytes);
                Logger2.get("StackL2").debug("stack2 parseNFCList beginTime is: " + beginStr);
                // dateStringToTimestamp's result is multiplied by 1000 here and in
                // parseFingerprintList but stored unscaled in parsePwdInfoList, so the same begin
                // bytes yield values 1000 apart across these parsers.
                dingPermission.setBegin(Long.valueOf(CommonUtils.dateStringToTimestamp(beginStr)) * 1000);
                byte[] endBytes = nfcMap.get(78);
                String endStr = bytesToTimeString(endBytes);
                Logger2.get("StackL2").debug("stack2 parseNFCList endTime is: " + endStr);
                dingPermission.setEnd(Long.valueOf(CommonUtils.dateStringToTimestamp(endStr)) * 1000);
                //判断是否有过期
                long endTime = CommonUtils.parseDateToMillis(endStr, "yyyyMMddHHmmss");
                // permission_state is 1 while the end time is still after
                // System.currentTimeMillis, and 2 once it has passed.
                if (endTime > System.currentTimeMillis()) {
                    info.setPermission_state(1);
                } else {
                    info.setPermission_state(2);
                }
                Logger2.get("StackL2").debug("stack2 parseNFCList dingPermission is: " + dingPermission);
            }

            // The permission is attached even when only its status was read.
            info.setPermission(dingPermission);

            Logger2.get("StackL2").info("stack2 parseNFCList add lockNFCInfo = " + info);
            result.add(info);
        }
        return result;
    }

    /**
     * 解析密码Id列表
     */
    public static List<Integer> parsePwdIdList(byte[] lockDataValue) {
        // Uses the same positional layout and example as parseNfcIdList. Byte 0 must be 0x45, and
        // ids start at offset 6 and are read two bytes at a time to the end of the array. Any
        // other first byte gives an empty list.
        Logger2.get("StackL2").debug("StackL2 parsePwdIdList");
        if (lockDataValue == null || lockDataValue.length < 2) return null;

        List<Integer> pwdIdList = new ArrayList<>();

        // 1、TLV Result(Tag = 0x45)
        int key = lockDataValue[0] & 0xFF;
        Logger2.get("StackL2").debug("setKey:" + key);
        if (key == 0x45) {
            int setlen = ByteUtils.packShortBE(lockDataValue[1], lockDataValue[2]);
            Logger2.get("StackL2").debug("setLen:" + setlen);

            int code = lockDataValue[3] & 0xFF;

            // 2、TLV IDList
            int listKey = ByteUtils.packShortBE(lockDataValue[4], lockDataValue[5]);

            byte[] listValue = new byte[listKey];
            System.arraycopy(lockDataValue, 6, listValue, 0, listKey);
            Logger2.get("StackL2").debug("listValue:" + ByteUtils.bytesToSpacedHex(listValue));

            int offset = 6;
            while (true) {
                if ((lockDataValue.length - offset) <= 0) {
                    break;
                }
                int pwdId = ByteUtils.packShortBE(lockDataValue[offset], lockDataValue[offset + 1]);
                Logger2.get("StackL2").debug("pwdId:" + pwdId);
                pwdIdList.add(pwdId);
                offset += 2;
            }
        }

        return pwdIdList;
    }

    /**
     * 解析密码信息列表
     */
    public static ArrayList<LockPasswordInfo> parsePwdInfoList(byte[] lockDataValue) {
        Logger2.get("StackL2").debug("stack2 pwdBytes byte:" + ByteUtils.bytesToSpacedHex(lockDataValue));
        if (lockDataValue == null || lockDataValue.length < 2) return null;

        ArrayList<LockPasswordInfo> result = new ArrayList<>();

        // Unwraps the same way as parseNfcInfoList, but the password set sits under tag 72 (0x48)
        // inside the Result value.
        HashMap<Integer, byte[]> cmdOuter = parseCmdParams(lockDataValue);
        HashMap<Integer, byte[]> map = parseCmdParams(cmdOuter.get(69));
        byte[] setListDataBytes = map.get(72);

        List<Map<Integer, byte[]>> setList = parseSetList(setListDataBytes);
        for (Map<Integer, byte[]> pwdItemParams : setList) {
            LockPasswordInfo info = new LockPasswordInfo();

            // 3、id(Tag=0x49)
            byte[] idBytes = pwdItemParams.get(73);
            int pwdId = ByteUtils.packShortBE(idBytes[0], idBytes[1]);
            Logger2.get("StackL2").debug("stack2 parsePwdList id = " + pwdId);
            info.setId(pwdId);

            //4、TLV extendpermission(tag =0xDC)
            if (pwdItemParams.containsKey(0xDC)) {
                int escape = pwdItemParams.get(0xDC)[0] & 0xFF;
                info.setBack_rent_remind(escape);
                Logger2.get("StackL2").info("stack2 parsePwdList extend permission = " + escape);
            }

            // 6、pwdState(Tag=0x6a)
            int pwdState = pwdItemParams.get(106)[0] & 0xFF;
            // pwd_state (tag 0x6a) is stored as the lock sends it, without the remapping the NFC
            // and fingerprint parsers apply.
            info.setPwd_state(pwdState);
            Logger2.get("StackL2").info("stack2 parsePwdList Pwd_state = " + pwdState);

            // 4、isDefault(Tag=0x4a)
            int isDefaultPwd = pwdItemParams.get(74)[0] & 0xFF;
            // Tags 0x4a and 0x4b must be present. Tags 0x49, 0x6a, 0x4a and 0x4b are read without
            // presence checks; only 0xDC and 0xB4 are checked.
            info.setIs_default(isDefaultPwd);
            Logger2.get("StackL2").info("stack2 parsePwdList is_default = " + isDefaultPwd);

            // 5、TLV permission(Tag = 0x4B)
            byte[] permissionBytes = pwdItemParams.get(75);
            HashMap<Integer, byte[]> pwdMap = parseCmdParams(permissionBytes);
            YDPermission dingPermission = new YDPermission();

            // TLVStatusTag(Tag= 0x4C)
            int setStatus = pwdMap.get(76)[0] & 0xFF;
            dingPermission.setStatus(setStatus);
            Logger2.get("StackL2").info("stack2 parsePwdList setStatus = " + dingPermission.getStatus());

            //仅在状态字为2或5时使用 begin(Tag= 0x4D)  end(Tag= 0x4E)
            if (dingPermission.getStatus() == 2 || dingPermission.getStatus() == 5) {
                // Unlike the NFC and fingerprint parsers, both status 2 and status 5 carry begin
                // and end times here.
                byte[] beginBytes = pwdMap.get(77);
                String beginStr = bytesToTimeString(beginBytes);
                Logger2.get("StackL2").debug("pwd beginTime is: " + beginStr);
                // Stored without the factor of 1000 that the NFC and fingerprint parsers apply.
                dingPermission.setBegin(Long.valueOf(CommonUtils.dateStringToTimestamp(beginStr)));

                byte[] endBytes = pwdMap.get(78);
                String endStr = bytesToTimeString(endBytes);
                Logger2.get("StackL2").debug("pwd endTime is: " + endStr);
                //根据end时间判断是否过期，未过期标记为正常(1)

                dingPermission.setEnd(Long.valueOf(CommonUtils.dateStringToTimestamp(endStr)));
                //判断是否有过期
                long endTime = CommonUtils.parseDateToMillis(endStr, "yyyyMMddHHmmss");
                // Same expiry rule as the NFC parser: 1 while the end still lies ahead, 2 once it
                // has passed.
                if (endTime > System.currentTimeMillis()) {
                    info.setPermission_state(1);
                } else {
                    info.setPermission_state(2);
                }
            }

            info.setPermission(dingPermission);
            //6、周期限次门锁密码标志(Tag = 0xB4)
            if (pwdItemParams.containsKey(0xB4)) {
                // The optional period limit (tag 0xB4) is five bytes: the period type, then
                // limit_count and last_count as two-byte values. Example: 01, 00 0A, 00 03 gives
                // type 1, limit 10 and last count 3.
                byte[] periodicBytes = pwdItemParams.get(0xB4);
                YDPeriodLimit periodLimit = new YDPeriodLimit();
                periodLimit.setPeriod_type(periodicBytes[0] & 0xFF);
                periodLimit.setLimit_count(ByteUtils.packShortBE(periodicBytes[1], periodicBytes[2]));
                periodLimit.setLast_count(ByteUtils.packShortBE(periodicBytes[3], periodicBytes[4]));
                info.setPeriodLimit(periodLimit);
            }

            result.add(info);
        }

        return result;
    }

    /**
     * Splits a flat TLV stream into items, one map each. The stream's first tag marks where an
     * item begins: each later appearance of that tag opens a new map, and all other tags go into
     * the current one. Example: 49 a, 6A b, 4B c, 49 d, 6A e gives [{49:a, 6A:b, 4B:c}, {49:d,
     * 6A:e}]. So every item must start with the same tag, and that tag must not repeat inside an
     * item.
     */
    public static List<Map<Integer, byte[]>> parseSetList(byte[] buf) {
        Logger2.get("StackL2").debug("StackL2 parseSet2List");
        List<Map<Integer, byte[]>> setList = new ArrayList<Map<Integer, byte[]>>();
        // Null or under-two-byte input gives an empty list, not null, so the loops in the list
        // parsers then run zero times.
        if (buf == null || buf.length < 2) return setList;

        HashMap<Integer, byte[]> paramMap = null;
        byte[] tmp = buf;
        int offset = 0;
        int tag_t = -1;
        try {
            while (true) {
                if (tmp.length - offset <= 0) break;
                int tag = tmp[offset] & 0xff;
                offset += 1;
                // 第一个tag再次出现时开始新的一项
                if (tag_t == -1 || tag_t == tag) {
                    tag_t = tag;
                    paramMap = new HashMap<Integer, byte[]>();
                    setList.add(paramMap);
                }

                // As in parseCmdParams, an entry that runs past the end throws and is logged, and
                // the items read so far are returned; the item being filled may be partial.
                int lenValue = ByteUtils.packShortBE(tmp[offset], tmp[offset + 1]);
                offset += 2;
                byte[] value = new byte[lenValue];
                System.arraycopy(tmp, offset, value, 0, lenValue);
                offset += lenValue;
                Logger2.get("StackL2").debug("parseCmd: key=" + tag + " len=" + lenValue + " value=" + HexUtil.toSpacedHex(value));
                // Within an item, a repeated tag other than the first one replaces its earlier
                // value.
                paramMap.put(tag, value);
            }
        } catch (Exception e) {
            Log.w("StackL2", "parse params error: " + e);
        }

        return setList;
    }

    /**
     * Formats the lock's six time bytes (year offset from 2000, month, day, hour, minute, second)
     * as yyyyMMddHHmmss, with each field after the year zero-padded to two digits, so a month byte
     * of 3 is written 03. Only the first six bytes are read, and fewer than six throws.
     */
    private static String bytesToTimeString(byte[] startBytes) {
        StringBuilder startTimeSB = new StringBuilder();

        int year = startBytes[0] & 0xff;
        int month = startBytes[1] & 0xff;
        int day = startBytes[2] & 0xff;
        int hour = startBytes[3] & 0xff;
        int minute = startBytes[4] & 0xff;
        int second = startBytes[5] & 0xff;

        // The year needs no padding: any byte value plus 2000 lies between 2000 and 2255, which is
        // always four digits.
        startTimeSB.append(year + 2000);
        if (month < 10) {
            startTimeSB.append("0");
        }
        startTimeSB.append(month);
        if (day < 10) {
            startTimeSB.append("0");
        }
        startTimeSB.append(day);
        if (hour < 10) {
            startTimeSB.append("0");
        }
        startTimeSB.append(hour);
        if (minute < 10) {
            startTimeSB.append("0");
        }
        startTimeSB.append(minute);
        if (second < 10) {
            startTimeSB.append("0");
        }
        startTimeSB.append(second);

        return startTimeSB.toString();
    }

    /**
     * 解析TLV格式的布防历史信息
     */
    public static ArrayList<WarnHistoryInfo> parseWarnHistoryList(byte[] bleBytes) {
        // Reads the warn history from tag 0x9F as fixed 13-byte records. Each record is an event
        // id TLV (1 + 2 + 1 bytes) followed by a time TLV (1 + 2 + 6 bytes). Returns null for null
        // or under-two-byte input, and when tag 0x9F is missing.
        Logger2.get("StackL2").debug("stack2 parseWarnHistoryList2 byte:" + ByteUtils.bytesToSpacedHex(bleBytes));

        if (bleBytes == null || bleBytes.length < 2) return null;

        HashMap<Integer, byte[]> map = parseCmdParams(bleBytes);
        byte[] lockEventList = map.get(0x9F);
        Logger2.get("StackL2").debug("stack2 parseWarnHistoryList2 warnData:" + ByteUtils.bytesToSpacedHex(lockEventList));
        if (lockEventList == null) {
            return null;
        }
        ArrayList<WarnHistoryInfo> warnHistoryList = new ArrayList<WarnHistoryInfo>();

        byte[] tmp = lockEventList;
        int offset = 0;
        while (true) {
            if (tmp.length - offset <= 0) break;

            // Each pass copies the next 13 bytes, so the set length has to be a multiple of 13. A
            // shorter tail makes arraycopy throw, and nothing here catches it.
            byte[] item = new byte[13];
            System.arraycopy(tmp, offset, item, 0, 13);

            WarnHistoryInfo logInfo = new WarnHistoryInfo();
            // parseParamMap returns null only for input under two bytes and never for a 13-byte
            // record, so offset always advances below and the loop ends.
            HashMap<Integer, byte[]> paramMap = parseParamMap(item);
            if (paramMap != null) {
                //1、TLV Eventid(Tag= 0x75)(CommandEvent)
                if (paramMap.containsKey(117)) {
                    byte[] eventidBytes = paramMap.get(117);
                    if (eventidBytes != null && eventidBytes.length > 0) {
                        int eventid = eventidBytes[0] & 0xff;
                        logInfo.setEventid(eventid);
                        Logger2.get("StackL2").debug("parseWarnHistoryList2 Eventid:" + logInfo.getEventid());
                    }
                }

                //2、TLV Event time
                if (paramMap.containsKey(128)) {
                    byte[] time = paramMap.get(128);
                    if (time != null && time.length > 0) {
                        String timestr = bytesToTimeString(time);
                        long logTime = CommonUtils.parseDateToMillis(timestr, "yyyyMMddHHmmss");
                        Logger2.get("StackL2").debug("parseWarnHistoryList2 ---time:" + logTime);
                        // The parsed time is stored as it is, not divided by 1000 as in
                        // parseLockEvent.
                        logInfo.setTime(logTime);
                        Logger2.get("StackL2").debug("parseWarnHistoryList2 UTC_Time" + logInfo.getTime());
                    }
                }

                offset += 13;
            }

            // A record missing either tag still yields an entry, with that field left at its
            // default.
            warnHistoryList.add(logInfo);
        }

        return warnHistoryList;
    }

    /**
     * 开门封包
     */
    public static byte[] buildUnlockPacket(int pwdid, byte[] password, int op, int sell, long sno) {

        // Builds a 61-byte unlock packet at fixed offsets. Bytes 0-1 are header 4 then 0; bytes
        // 2-8 are tag 0x03, length 4 and sno; bytes 9-13 are tag 0x05, length 2 and pwdid; bytes
        // 14-48 are tag 0x04, length 32 and the password. Then come op (0xAD), sell (0xF4) and a
        // constant 1 (0xF7), each with a tag, a length of 1 and one value byte, so 49 + 4 + 4 + 4
        // = 61.
        byte[] header = buildHeader(4);
        byte[] ret = new byte[61];

        System.arraycopy(header, 0, ret, 0, 2);
        ret[2] = 0x3;
        System.arraycopy(ByteUtils.shortToBytesBE(0x4), 0, ret, 3, 2);

        // sno is cast to int, so only its low 32 bits are sent.
        byte[] snoValue = ByteUtils.intToBytesBE((int) sno);
        System.arraycopy(snoValue, 0, ret, 5, snoValue.length);

        //密码Id TLV
        ret[9] = 0x05;
        //Id长度
        System.arraycopy(ByteUtils.shortToBytesBE(2), 0, ret, 10, 2);
        byte[] id = ByteUtils.shortToBytesBE(pwdid);
        System.arraycopy(id, 0, ret, 12, id.length);

        //密码Tag
        ret[14] = 0x04;
        //密码长度
        System.arraycopy(ByteUtils.shortToBytesBE(32), 0, ret, 15, 2);
        //密码
        int maxLen = 17;
        // A password shorter than 32 bytes leaves the rest of its field zero. With no password,
        // maxLen stays 17, so the op, sell and 0xF7 TLVs start at offset 17 and the last 32 bytes
        // of the array stay zero.
        if (password != null) {
            System.arraycopy(password, 0, ret, 17, password.length);
            // 15 + 2 + 32 = 49, the offset right after the 32-byte password value.
            maxLen = 15 + (2 + 32);
        }

        //op TLV(Tag=0xAD)
        ret[maxLen] = (byte) 0xAD;
        maxLen += 1;
        System.arraycopy(ByteUtils.shortToBytesBE(1), 0, ret, maxLen, 2);
        maxLen += 2;
        byte[] opByte = ByteUtils.intToByte(op);
        System.arraycopy(opByte, 0, ret, maxLen, opByte.length);
        // Advancing by one means op takes a single byte from intToByte; the same holds for sell
        // and the constant below.
        maxLen += 1;

        //sell TLV(Tag=0xF4)
        ret[maxLen] = (byte) 0xF4;
        maxLen += 1;
        System.arraycopy(ByteUtils.shortToBytesBE(1), 0, ret, maxLen, 2);
        maxLen += 2;
        byte[] sellByte = ByteUtils.intToByte(sell);
        System.arraycopy(sellByte, 0, ret, maxLen, sellByte.length);
        maxLen += 1;


        //Tag=0xF7, 值固定为1
        ret[maxLen] = (byte) 0xF7;
        maxLen += 1;
        System.arraycopy(ByteUtils.shortToBytesBE(1), 0, ret, maxLen, 2);
        maxLen += 2;
        // The 0xF7 value is 1 whatever the arguments are.
        byte[] snoByte = ByteUtils.intToByte(1);
        System.arraycopy(snoByte, 0, ret, maxLen, snoByte.length);

        Logger2.get("StackL2").debug("constructL2Unlock: " + HexUtil.toSpacedHex(ret));

        return ret;
    }

    /**
     * 远程类服务的封包
     */
    public static byte[] buildRemoteServicePacket(byte[] v1value, long ts) {

        //addserviceTLV v1
        byte[] v1Tlv;

        // Lays out header 150 then 0, then tag 0x03 with length 4 and the four ts bytes at offsets
        // 2-8, then tag 0x08 with v1value's length at 9-11 and v1value from offset 12. The packet
        // is v1value.length + 12 bytes, so a 20-byte value gives 32. buildBleAddServicePacket and
        // buildEncryptDataPacket produce the same layout.
        byte[] header = buildHeader(150);
        v1Tlv = v1value;

        byte[] ret = new byte[v1Tlv.length + 8 + 4];

        Logger2.get("StackL2").debug("header: " + HexUtil.toSpacedHex(header));

        System.arraycopy(header, 0, ret, 0, 2);
        ret[2] = 0x03;
        System.arraycopy(ByteUtils.shortToBytesBE(0x4), 0, ret, 3, 2);
        // ts is cast to int, so only its low 32 bits are kept.
        byte[] timeBytes = ByteUtils.intToBytesBE((int) ts);
        System.arraycopy(timeBytes, 0, ret, 5, timeBytes.length);
        ret[9] = 0x08;
        System.arraycopy(ByteUtils.shortToBytesBE(v1value.length), 0, ret, 10, 2);

        System.arraycopy(v1Tlv, 0, ret, 12, v1Tlv.length);
        Logger2.get("StackL2").debug("constructL2RequestRemoteService: " + HexUtil.toSpacedHex(ret));

        return ret;
    }

    /**
     * Reads whichever config TLVs are present into a LockConfigInfo. A tag that is absent or too
     * short leaves its field null, so callers can tell an unread setting from a zero. Null or
     * under-two-byte data gives an info object with every field null.
     */
    public static LockConfigInfo parseLockConfigInfo(byte[] data) {
        Logger2.get("StackL2").debug("parseLockConfigInfo value: " + HexUtil.toSpacedHex(data));
        LockConfigInfo info = new LockConfigInfo();
        HashMap<Integer, byte[]> dataMap = parseCmdParams(data);
        if (dataMap != null) {
            // Tag 208 (0xD0) holds one byte, authOverDueEnable.
            if (dataMap.containsKey(208)) {
                byte[] authorOverDueByte = dataMap.get(208);
                Logger2.get("StackL2").debug("parseLockConfigInfo AUTHOR_OVER_DUE: " + HexUtil.toSpacedHex(authorOverDueByte));
                if (authorOverDueByte != null && authorOverDueByte.length > 0) {
                    int authorOverDue = authorOverDueByte[0] & 0xFF;
                    info.authOverDueEnable = authorOverDue;
                }
            }
            // Tag 209 (0xD1) needs two bytes: the first is authOverComePreTime and the second is
            // authOverComeEnable. A one-byte value sets neither field.
            if (dataMap.containsKey(209)) {
                byte[] authorComeDueByte = dataMap.get(209);
                Logger2.get("StackL2").debug("parseLockConfigInfo AUTHOR_COME_DUE: " + HexUtil.toSpacedHex(authorComeDueByte));
                if (authorComeDueByte != null && authorComeDueByte.length > 1) {
                    int authorOverCome = authorComeDueByte[0] & 0xFF;
                    info.authOverComePreTime = authorOverCome;
                    int enable = authorComeDueByte[1] & 0xFF;
                    info.authOverComeEnable = enable;
                }
            }
            // Tags 195 and 196 (0xC3 and 0xC4) each hold one enable byte, for the 999 field and
            // the 3000 field.
            if (dataMap.containsKey(195)) {
                byte[] permissionByte = dataMap.get(195);
                Logger2.get("StackL2").debug("parseLockConfigInfo PERMISSION_999: " + HexUtil.toSpacedHex(permissionByte));
                if (permissionByte != null && permissionByte.length > 0) {
                    int enable = permissionByte[0] & 0xFF;
                    info.pwdManagePermissionEnable999 = enable;
                }
            }
            if (dataMap.containsKey(196)) {
                byte[] permissionByte = dataMap.get(196);
                Logger2.get("StackL2").debug("parseLockConfigInfo PERMISSION_3000: " + HexUtil.toSpacedHex(permissionByte));
                if (permissionByte != null && permissionByte.length > 0) {
                    int enable = permissionByte[0] & 0xFF;
                    info.pwdManagePermissionEnable3000 = enable;
                }
            }
            // Tag 152 (0x98) needs seven bytes: mode, start time and end time as single bytes,
            // then the normal and touch intervals as two-byte values, high byte first.
            if (dataMap.containsKey(152)) {
                byte[] configByte = dataMap.get(152);
                Logger2.get("StackL2").debug("parseLockConfigInfo BROADCAST_CONFIG: " + HexUtil.toSpacedHex(configByte));
                if (configByte != null && configByte.length >= 7) {
                    LockConfigInfo.BroadcastConfig config = new LockConfigInfo.BroadcastConfig();
                    info.bleBroadcastConfig = config;
                    config.broadcast_mode = configByte[0] & 0xFF;
                    config.broadcast_start_time = configByte[1] & 0xFF;
                    config.broadcast_end_time = configByte[2] & 0xFF;
                    // Example: bytes 01 F4 give 1 × 256 + 244 = 500.
                    config.normal_interval = (configByte[3] & 0xFF) << 8 | configByte[4] & 0xFF;
                    config.touch_interval = (configByte[5] & 0xFF) << 8 | configByte[6] & 0xFF;
                }
            }
        }
        return info;
    }

    /**
     * Reads open-door records from tag 0x72. Records come in two sizes: 22 bytes (event id,
     * source, source id and time TLVs: 4 + 4 + 5 + 9) and 19 bytes (event id, door stream and
     * time: 4 + 6 + 9, with a three-byte door stream value). Returns null for null or
     * under-two-byte input, and when tag 0x72 is missing.
     */
    public static ArrayList<OpenDoorHistoryInfo> parseOpenDoorHistoryList(byte[] value) {
        Logger2.get("StackL2").debug("stack2 PwdHistoryBytes byte:" + ByteUtils.bytesToSpacedHex(value));
        if (value == null || value.length < 2) return null;

        HashMap<Integer, byte[]> dataMap = parseCmdParams(value);
        byte[] setData = dataMap.get(0x72);
        Logger2.get("StackL2").debug("stack2 PwdHistoryBytes setData:" + ByteUtils.bytesToSpacedHex(setData));
        if (setData == null) {
            return null;
        }

        ArrayList<OpenDoorHistoryInfo> openDoorInfoList = new ArrayList<OpenDoorHistoryInfo>();
        byte[] tmp = setData;
        int offset = 0;

        while (true) {
            if (tmp.length - offset <= 0) break;

            byte[] item;
            // A 22-byte window is taken whenever 22 bytes remain, even over a 19-byte record; a
            // 19-byte window is used only when fewer than 22 bytes remain. A tail shorter than 19
            // bytes makes arraycopy throw, and nothing here catches it.
            if (offset + 22 <= tmp.length) {
                item = new byte[22];
                System.arraycopy(tmp, offset, item, 0, 22);
            } else {
                item = new byte[19];
                System.arraycopy(tmp, offset, item, 0, 19);
            }

            OpenDoorHistoryInfo logInfo = new OpenDoorHistoryInfo();
            HashMap<Integer, byte[]> paramMap = parseParamMap(item);
            // The size check tells the two record kinds apart. A 22-byte window over a 19-byte
            // record also covers the next record's tag and two length bytes, but parseParamMap
            // drops that TLV when its length is non-zero, because the value lies outside the
            // window. The map then has three entries, while a full 22-byte record gives four.
            if (paramMap != null) {
                //分两种情况
                if (paramMap.size() == 3) {
                    //1、TLV Eventid(Tag= 0x75)(CommandEvent)
                    if (paramMap.containsKey(117)) {
                        byte[] eventidBytes = paramMap.get(117);
                        if (eventidBytes != null && eventidBytes.length > 0) {
                            int eventid = eventidBytes[0] & 0xff;
                            logInfo.setEventid(eventid);
                            Logger2.get("StackL2").debug("Eventid:" + logInfo.getEventid());
                        }
                    }

                    //2、TLV Door_stream(Tag= 0xca)(CommandEvent)
                    if (paramMap.containsKey(202)) {
                        byte[] sourceid = paramMap.get(202);
                        if (sourceid != null && sourceid.length > 0) {
                            // The door stream is kept as hex text of its bytes.
                            String doorStream = ByteUtils.bytesToHex(sourceid);
                            logInfo.setDoor_stream(doorStream);
                            Logger2.get("StackL2").debug("Door_stream :" + logInfo.getDoor_stream());
                        }
                    }

                    //3、TLV Event time
                    if (paramMap.containsKey(128)) {
                        byte[] time = paramMap.get(128);
                        if (time != null && time.length > 0) {
                            String timestr = bytesToTimeString(time);
                            long logTime = CommonUtils.parseDateToMillis(timestr, "yyyyMMddHHmmss");
                            Logger2.get("StackL2").debug("---time:" + logTime);
                            //获取日志记录的真实时间
                            logInfo.setTime(logTime);
                        }
                    }
                    // Advances by the record's own size (19 here, 22 below), whatever size the
                    // window was, so the next window starts on the next record.
                    offset += 19;
                } else {
                    //1、TLV Eventid(Tag= 0x75)(CommandEvent)
                    if (paramMap.containsKey(117)) {
                        byte[] eventidBytes = paramMap.get(117);
                        if (eventidBytes != null && eventidBytes.length > 0) {
                            int eventid = eventidBytes[0] & 0xff;
                            logInfo.setEventid(eventid);
                            Logger2.get("StackL2").debug("Eventid:" + logInfo.getEventid());
                        }
                    }

                    //2、TLV Source(Tag= 0x74)(CommandEvent)
                    if (paramMap.containsKey(116)) {
                        byte[] source = paramMap.get(116);
                        if (source != null && source.length > 0) {
                            int sources = source[0] & 0xff;
                            logInfo.setSource(sources);
                            Logger2.get("StackL2").debug("Source" + logInfo.getSource());
                        }
                    }

                    //3、TLV Sourceid(Tag= 0x76)(CommandEvent)
                    if (paramMap.containsKey(118)) {
                        byte[] sourceid = paramMap.get(118);
                        if (sourceid != null && sourceid.length > 0) {
                            logInfo.setSourceid((int) ByteUtils.packShortBE(sourceid[0], sourceid[1]));
                            Logger2.get("StackL2").debug("SourceId" + logInfo.getSourceid());
                        }
                    }

                    //4、TLV Event time
                    if (paramMap.containsKey(128)) {
                        byte[] time = paramMap.get(128);
                        if (time != null && time.length > 0) {
                            String timestr = bytesToTimeString(time);
                            long logTime = CommonUtils.parseDateToMillis(timestr, "yyyyMMddHHmmss");
                            Logger2.get("StackL2").debug("---time:" + logTime);
                            logInfo.setTime(logTime);
                            Logger2.get("StackL2").debug("UTC_Time" + logInfo.getTime());
                        }
                    }
                    offset += 22;
                }
            }

            openDoorInfoList.add(logInfo);
        }

        return openDoorInfoList;
    }

    /**
     * Returns just the two-byte header with command byte 5, 0x05 0x00, and no TLVs.
     */
    public static byte[] buildShortHeader() {
        byte[] header = buildHeader(5);
        byte[] ret = new byte[2];
        System.arraycopy(header, 0, ret, 0, 2);
        return ret;
    }

    /**
     * 设置设备状态
     */
    public static byte[] buildSetDeviceStatusPacket(int status, HashMap<Integer, byte[]> batteryTLV) {
        // Sums BleCommandBuilder.tlvLength over every entry to size the array. The copy loop below
        // fills exactly that space, so tlvLength must match the length encodeTlv returns for the
        // same entry.
        int params_length = 0;
        for (Map.Entry<Integer, byte[]> entry : batteryTLV.entrySet()) {
            params_length += BleCommandBuilder.tlvLength(entry.getValue());
        }
        byte[] header = buildHeader(145);
        // Six bytes come before the extra TLVs: the header (2), tag 0x0a (1), the length 1 (2) and
        // one status byte at offset 5.
        byte[] ret = new byte[6 + params_length];
        Logger2.get("StackL2").debug("ret length: " + ret.length);
        Logger2.get("StackL2").debug("header: " + HexUtil.toSpacedHex(header));

        System.arraycopy(header, 0, ret, 0, 2);
        ret[2] = 0x0a;
        System.arraycopy(ByteUtils.shortToBytesBE(1), 0, ret, 3, 2);

        byte[] statusBytes = ByteUtils.intToByte(status);
        System.arraycopy(statusBytes, 0, ret, 5, statusBytes.length);

        int currentPos = 6;
        // Both loops walk the same HashMap, so the sizes agree, but the TLVs go out in HashMap
        // iteration order, not insertion order.
        for (Map.Entry<Integer, byte[]> entry : batteryTLV.entrySet()) {
            byte[] temp = BleCommandBuilder.encodeTlv(entry.getKey(), entry.getValue());
            System.arraycopy(temp, 0, ret, currentPos, temp.length);
            currentPos += temp.length;
        }
        Logger2.get("StackL2").debug("constructL2SetDeviceStatus: " + HexUtil.toSpacedHex(ret));

        return ret;
    }


    /**
     * 加密包封包
     */
    public static byte[] buildEncryptDataPacket(int eventid, byte[] encryptValue, long ts) {

        //addserviceTLV v1
        byte[] v1Tlv;

        // Same layout as buildRemoteServicePacket, with eventid as the command byte: the header,
        // tag 0x03 with the four ts bytes, then tag 0x08 with encryptValue from offset 12, for
        // encryptValue.length + 12 bytes in all.
        byte[] header = buildHeader(eventid);
        v1Tlv = encryptValue;

        byte[] ret = new byte[v1Tlv.length + 8 + 4];

        Logger2.get("StackL2").debug("header: " + HexUtil.toSpacedHex(header));

        System.arraycopy(header, 0, ret, 0, 2);
        ret[2] = 0x03;
        System.arraycopy(ByteUtils.shortToBytesBE(0x4), 0, ret, 3, 2);
        byte[] timeBytes = ByteUtils.intToBytesBE((int) ts);
        System.arraycopy(timeBytes, 0, ret, 5, timeBytes.length);
        ret[9] = 0x08;
        System.arraycopy(ByteUtils.shortToBytesBE(encryptValue.length), 0, ret, 10, 2);

        System.arraycopy(v1Tlv, 0, ret, 12, v1Tlv.length);
        Logger2.get("StackL2").debug("constructL2EncryptData: " + HexUtil.toSpacedHex(ret));

        return ret;
    }

    /**
     * addservice
     */
    public static byte[] buildBleAddServicePacket(byte[] v1value, long ts) {

        //addserviceTLV v1
        byte[] v1Tlv;

        // Produces byte for byte what buildRemoteServicePacket produces for the same arguments.
        byte[] header = buildHeader(150);
        v1Tlv = v1value;

        byte[] ret = new byte[v1Tlv.length + 8 + 4];

        Logger2.get("StackL2").debug("header: " + HexUtil.toSpacedHex(header));

        System.arraycopy(header, 0, ret, 0, 2);
        ret[2] = 0x03;
        System.arraycopy(ByteUtils.shortToBytesBE(0x4), 0, ret, 3, 2);
        byte[] timeBytes = ByteUtils.intToBytesBE((int) ts);
        System.arraycopy(timeBytes, 0, ret, 5, timeBytes.length);
        ret[9] = 0x08;
        System.arraycopy(ByteUtils.shortToBytesBE(v1value.length), 0, ret, 10, 2);

        System.arraycopy(v1Tlv, 0, ret, 12, v1Tlv.length);
        Logger2.get("StackL2").debug("constructL2BLEAddService: " + HexUtil.toSpacedHex(ret));

        return ret;
    }


    /**
     * 新协议加密数据加8服务的封包
     */
    public static byte[] buildNewProtocolEncryptPacket(int eventid, byte[] v1value, long ts) {

        // Same as buildNewProtocolAddPacket but with eventid as the command byte: tag 0x08, the
        // value length and v1value from offset 5, for v1value.length + 5 bytes.
        byte[] header = buildHeader(eventid);
        byte[] ret = new byte[v1value.length + 3 + 2];

        Logger2.get("StackL2").debug("header: " + HexUtil.toSpacedHex(header));

        System.arraycopy(header, 0, ret, 0, 2);
        ret[2] = 0x08;
        System.arraycopy(ByteUtils.shortToBytesBE(v1value.length), 0, ret, 3, 2);

        System.arraycopy(v1value, 0, ret, 5, v1value.length);
        Logger2.get("StackL2").debug("constructNewProtocolL2EncryptData: " + HexUtil.toSpacedHex(ret));

        return ret;
    }

    /**
     * 发送设备的uuid和challenge_code
     */
    public static byte[] buildSendUuidPacket(String uuid, String challenge_code) {

        // Builds a fixed 56-byte packet (2 + 3 + 32 + 3 + 16): header 129, tag 0x02 with length 32
        // and the first 32 bytes of uuid, then tag 0x07 with length 16 and the first 16 bytes of
        // challenge_code. Both strings are converted by getBytes in the platform charset; longer
        // ones are cut, and shorter ones make arraycopy throw.
        byte[] header = buildHeader(129);
        byte[] ret = new byte[2 + 3 + 32 + 3 + 16];

        Logger2.get("StackL2").debug("header: " + HexUtil.toSpacedHex(header));

        System.arraycopy(header, 0, ret, 0, 2);
        ret[2] = 0x02;
        System.arraycopy(ByteUtils.shortToBytesBE(32), 0, ret, 3, 2);
        byte[] uuidbyte = uuid.getBytes();
        System.arraycopy(uuidbyte, 0, ret, 5, 32);

        ret[37] = 0x07;
        System.arraycopy(ByteUtils.shortToBytesBE(16), 0, ret, 38, 2);
        byte[] challenge_code_byte = challenge_code.getBytes();
        System.arraycopy(challenge_code_byte, 0, ret, 40, 16);

        Logger2.get("StackL2").debug("constructL2SendUuid: " + HexUtil.toSpacedHex(ret));

        return ret;
    }

    /**
     * 开门封包
     */
    public static byte[] buildUnlockPacketWithKey(int pwdid, byte[] password, int op, int sell, long sno) {

        byte[] header = buildHeader(4);
        byte[] ret = new byte[61];

        System.arraycopy(header, 0, ret, 0, 2);
        ret[2] = 0x3;
        System.arraycopy(ByteUtils.shortToBytesBE(0x4), 0, ret, 3, 2);

        byte[] snoValue = ByteUtils.intToBytesBE((int) sno);
        System.arraycopy(snoValue, 0, ret, 5, snoValue.length);

        //密码Id TLV
        ret[9] = 0x05;
        //Id长度
        System.arraycopy(ByteUtils.shortToBytesBE(2), 0, ret, 10, 2);
        byte[] id = ByteUtils.shortToBytesBE(pwdid);
        System.arraycopy(id, 0, ret, 12, id.length);

        //密码Tag
        ret[14] = 0x04;
        //密码长度
        System.arraycopy(ByteUtils.shortToBytesBE(32), 0, ret, 15, 2);
        //密码
        int maxLen = 17;
        if (password != null) {
            System.arraycopy(password, 0, ret, 17, password.length);
            maxLen = 15 + (2 + 32);
        }
        //op TLV(Tag=0xAD)
        ret[maxLen] = (byte) 0xAD;
        maxLen += 1;
        System.arraycopy(ByteUtils.shortToBytesBE(1), 0, ret, maxLen, 2);
        maxLen += 2;
        byte[] opByte = ByteUtils.intToByte(op);
        System.arraycopy(opByte, 0, ret, maxLen, opByte.length);
        maxLen += 1;

        //sell TLV(Tag=0xF4)
        ret[maxLen] = (byte) 0xF4;
        maxLen += 1;
        System.arraycopy(ByteUtils.shortToBytesBE(1), 0, ret, maxLen, 2);
        maxLen += 2;
        byte[] sellByte = ByteUtils.intToByte(sell);
        System.arraycopy(sellByte, 0, ret, maxLen, sellByte.length);
        maxLen += 1;


        //Tag=0xF7, 值固定为1
        ret[maxLen] = (byte) 0xF7;
        maxLen += 1;
        System.arraycopy(ByteUtils.shortToBytesBE(1), 0, ret, maxLen, 2);
        maxLen += 2;
        byte[] snoByte = ByteUtils.intToByte(1);
        System.arraycopy(snoByte, 0, ret, maxLen, snoByte.length);

        Logger2.get("StackL2").debug("constructL2Unlock: " + HexUtil.toSpacedHex(ret));

        return ret;
    }

    /**
     * 把所有的指令统一处理，按照SDK规定的格式给出BleCommand对象
     */

    public static BleCommand parseCommandObject(BleCommand p1) {

        // Parses a received command's payload. Byte 0 is the command id, and the TLVs start at
        // offset 2, past the two-byte header. As in parseCmdParams, a later repeat of a tag wins,
        // and a malformed tail is logged and dropped. Returns null for a null or under-two-byte
        // payload.
        HashMap<Integer, byte[]> paramMap;

        Logger2.get("StackL2").debug("StackL2 parseCmd");
        byte[] buf = p1.payload;
        if (buf == null || buf.length < 2) {
            return null;
        }

        int cmdid = buf[0] & 0xff;
        Logger2.get("StackL2").debug("cmdid:" + cmdid);

        paramMap = new HashMap<Integer, byte[]>();
        byte[] tmp = buf;
        int offset = 2;
        try {
            while (true) {
                if (tmp.length - offset <= 0) break;
                int tag = tmp[offset] & 0xff;
                offset += 1;
                int lenValue = ByteUtils.packShortBE(tmp[offset], tmp[offset + 1]);
                offset += 2;
                byte[] value = new byte[lenValue];
                System.arraycopy(tmp, offset, value, 0, lenValue);
                offset += lenValue;
                Logger2.get("StackL2").debug("parseCmd: key=" + tag + " len=" + lenValue + " value=" + HexUtil.toSpacedHex(value));
                paramMap.put(tag, value);
            }
        } catch (Exception e) {
            Log.w("StackL2", "parse params error: " + e);
        }

        // parseCommand is given only the id, the tag map and the sequence id, so the extra bytes
        // are copied across afterwards.
        BleCommand p2 = BleCommand.parseCommand(cmdid, paramMap, p1.seqId);
        p2.extraBytes = p1.extraBytes;

        Logger2.get("StackL2").debug("comObj.type:" + p2.parseType);

        return p2;
    }


    /**
     * Reverses the timestamp xor applied to L2 data and parses the result as TLVs. The keystream
     * is AesCipher.encrypt(key, fix + ts), and its first 32 bytes are xored onto every 32-byte
     * block of the zero-padded data. Returns null for null or under-two-byte data and for any
     * exception, including a keystream shorter than 32 bytes.
     */
    public static HashMap<Integer, byte[]> decryptDataWithTimestamp(byte[] data, String fix, long ts, String key) {

        Logger2.get("StackL2").debug("StackL2 decryptData");
        if (data == null || data.length < 2) return null;

        int input_len = data.length;
        // Rounds up to whole 32-byte blocks: 40 bytes give ((40 - 1) / 32 + 1) × 32 = 64, and 32
        // bytes stay 32.
        int at_len = ((input_len - 1) / 32 + 1) * 32;
        //总长度由输入总长度增加到at_len
        byte[] input = new byte[at_len];

        for (int i = 0; i < at_len; i++) {
            input[i] = 0;
        }
        System.arraycopy(data, 0, input, 0, data.length);

        HashMap<Integer, byte[]> map = new HashMap<>();
        byte[] ret = new byte[0];

        StringBuffer temp = new StringBuffer();
        // fix and ts are joined as text. AesCipher.encrypt pads that text to whole 16-byte blocks,
        // so it must be over 16 bytes long for the 32 keystream bytes read below to exist. For
        // example, a 12-character fix with ts 123456 gives 18 bytes and a 32-byte keystream, while
        // a shorter text makes secretKey[16] throw and the method returns null.
        temp.append(fix).append(ts);
        try {
            //由key和fix+ts生成异或用的密钥流
            byte[] secretKey = AesCipher.encrypt(key, temp.toString().getBytes());
            int offset = 0;

            Logger2.get("StackL2").debug("data:" + HexUtil.toSpacedHex(data));
            for (int i = 0; i < at_len / 32; i++) {
                Logger2.get("StackL2").debug("i:" + i);
                Logger2.get("StackL2").debug("offset:" + offset);
                // The same 32 keystream bytes are applied to every block; they do not change
                // between blocks.
                for (int j = 0; j < 32; j++) {
                    input[offset + j] = (byte) (input[offset + j] ^ secretKey[j]);
                }

                if (secretKey != null) {
                    offset += 32;
                }
            }

            Logger2.get("StackL2").debug("ret byte:" + ByteUtils.bytesToSpacedHex(ret));
            // Only the first input_len bytes are kept, so the padding never reaches parseTlvMap.
            byte[] last_ret = new byte[input_len];
            System.arraycopy(input, 0, last_ret, 0, last_ret.length);
            map.putAll(BleCommandBuilder.parseTlvMap(last_ret));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return map;
    }

    /**
     * Uses the same scheme with 16-byte blocks. The keystream is the first 16 bytes of
     * AesCipher.encrypt(keyA, keyB's bytes), xored onto every 16-byte block of the zero-padded
     * data, and then the first data.length bytes are parsed as TLVs. keyA's bytes must form a
     * valid AES key. A 20-byte input is padded to 32 and gets the keystream twice. Returns null
     * for null or under-two-byte data and for any exception.
     */
    public static HashMap<Integer, byte[]> decryptDataWithKeys(byte[] data, String keyA, String keyB) {

        Logger2.get("StackL2").debug("StackL2 decryptData");
        if (data == null || data.length < 2) return null;

        int input_len = data.length;
        int at_len = ((input_len - 1) / 16 + 1) * 16;
        //总长度由输入总长度增加到at_len
        byte[] input = new byte[at_len];

        for (int i = 0; i < at_len; i++) {
            input[i] = 0;
        }
        System.arraycopy(data, 0, input, 0, data.length);

        HashMap<Integer, byte[]> map = new HashMap<>();
        byte[] ret = new byte[0];

        try {
            //由keyA和keyB生成异或用的密钥流
            byte[] secretKey = AesCipher.encrypt(keyA, keyB.getBytes());
            int offset = 0;

            Logger2.get("StackL2").debug("data:" + HexUtil.toSpacedHex(data));
            for (int i = 0; i < at_len / 16; i++) {
                Logger2.get("StackL2").debug("i=" + i + " offset=" + offset);
                for (int j = 0; j < 16; j++) {
                    input[offset + j] = (byte) (input[offset + j] ^ secretKey[j]);
                }

                if (secretKey != null) {
                    offset += 16;
                }
            }

            Logger2.get("StackL2").debug("ret byte:" + ByteUtils.bytesToSpacedHex(ret));
            byte[] last_ret = new byte[input_len];
            System.arraycopy(input, 0, last_ret, 0, last_ret.length);
            map.putAll(BleCommandBuilder.parseTlvMap(last_ret));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return map;
    }

    /**
     * 指纹列表
     */
    public static ArrayList<FingerPrintInfo> parseFingerprintList(byte[] value) {
        // Reads fingerprints the way parseNfcInfoList reads cards, with the set under tag 177
        // (0xB1) inside the Result value. fp_state 1 becomes 2, 2 becomes 5, and other values
        // leave it unset. Status 2 adds begin and end multiplied by 1000. Unlike the NFC and
        // password parsers, no permission_state is set.
        Logger2.get("StackL2").debug("parseFpList stack2 pwdBytes byte:" + ByteUtils.bytesToSpacedHex(value));

        if (value == null || value.length < 2) return null;

        ArrayList<FingerPrintInfo> result = new ArrayList<>();

        HashMap<Integer, byte[]> cmdOuter = parseCmdParams(value);

        HashMap<Integer, byte[]> resultMap = parseCmdParams(cmdOuter.get(69));

        byte[] setListDataBytes = resultMap.get(177);

        List<Map<Integer, byte[]>> setList = parseSetList(setListDataBytes);
        for (Map<Integer, byte[]> pwdItemParams : setList) {
            FingerPrintInfo info = new FingerPrintInfo();

            // 3、id(Tag=0x49)
            byte[] idBytes = pwdItemParams.get(73);
            Logger2.get("StackL2").debug("stack2 parseFpList id = " + ByteUtils.packShortBE(idBytes[0], idBytes[1]));

            int fpId = ByteUtils.packShortBE(idBytes[0], idBytes[1]);
            info.setId(fpId);

            // back_rent_remind is set only when tag 0xDC is present, from its first byte.
            if (pwdItemParams.containsKey(0xDC)) {
                int back_rent_remind = pwdItemParams.get(0xDC)[0] & 0xFF;
                info.setBack_rent_remind(back_rent_remind);

                Logger2.get("StackL2").info("stack2 parseFpList extend permission = " + back_rent_remind);
            }

            //6、fp_state(Tag=0x6a)
            int fp_state = pwdItemParams.get(106)[0] & 0xFF;
            if (fp_state == 1) {
                info.setFp_state(2);
            } else if (fp_state == 2) {
                info.setFp_state(5);
            }
            Logger2.get("StackL2").info("stack2 parseFpList nfc_state = " + fp_state);

            // 7、TLV permission(Tag = 0x4B)
            byte[] permissionBytes = pwdItemParams.get(75);
            HashMap<Integer, byte[]> nfcMap = parseCmdParams(permissionBytes);
            YDPermission dingPermission = new YDPermission();

            //TLVStatus(Tag= 0x4C)
            int setStatus = nfcMap.get(76)[0] & 0xFF;
            dingPermission.setStatus(setStatus);
            Logger2.get("StackL2").debug("stack2 parseFpList setStatus: " + dingPermission.getStatus());

            //仅在状态字为2时使用 begin(Tag= 0x4D)  end(Tag= 0x4E)
            if (dingPermission.getStatus() == 2) {
                byte[] beginBytes = nfcMap.get(77);
                String beginStr = bytesToTimeString(beginBytes);

                Logger2.get("StackL2").debug("stack2 parseFpList beginTime is: " + beginStr);
                dingPermission.setBegin(Long.valueOf(CommonUtils.dateStringToTimestamp(beginStr)) * 1000);

                byte[] endBytes = nfcMap.get(78);
                String endStr = bytesToTimeString(endBytes);
                Logger2.get("StackL2").debug("stack2 parseFpList endTime is: " + endStr);
                dingPermission.setEnd(Long.valueOf(CommonUtils.dateStringToTimestamp(endStr)) * 1000);
            }

            info.setPermission(dingPermission);

            result.add(info);
        }

        return result;
    }

    /**
     * 解析NBIOT信息List
     */
    public static NBInfo parseNbInfo(byte[] nbInfoBytes, byte[] rssiBytes) {
        // Fills an NBInfo from two separate values. nbInfoBytes is read by position: one type
        // byte, a 15-byte IMEI, a 15-byte IMSI and a 20-byte CID, 51 bytes in all. Each field is
        // read only if the array reaches its end, so a 31-byte array yields the type, IMEI and
        // IMSI but no CID. nbRSSI comes from the first byte of rssiBytes. Fields that are not read
        // keep 0 or null.
        NBInfo result = new NBInfo();
        if (nbInfoBytes != null) {
            Logger2.get("StackL2").debug("parseNBInfo value: " + HexUtil.toSpacedHex(nbInfoBytes));
            //设备能力 长度1字节
            int offset = 0;
            if (nbInfoBytes.length >= 1) {
                result.nbType = nbInfoBytes[0] & 0xFF;
                offset += 1;
            }
            //设备IMEI号  长度15字节
            if (nbInfoBytes.length >= 1 + 15) {
                // isValid stays true only when every byte of the field is zero; such a field
                // becomes an empty string instead of text made of zero characters.
                boolean isValid = true;
                for (int i = offset; i < (offset + 15); i++) {
                    if (nbInfoBytes[i] != 0) {
                        isValid = false;
                        break;
                    }
                }
                if (isValid) {
                    result.nbIMEI = "";
                } else {
                    // The field bytes are read as text in the platform's default charset.
                    result.nbIMEI = new String(nbInfoBytes, offset, 15);
                }
                offset += 15;
            }
            // 设备IMSI号  长度15字节
            if (nbInfoBytes.length >= 1 + 15 + 15) {
                boolean isValid = true;
                for (int i = offset; i < (offset + 15); i++) {
                    if (nbInfoBytes[i] != 0) {
                        isValid = false;
                        break;
                    }
                }
                if (isValid) {
                    result.nbIMSI = "";
                } else {
                    result.nbIMSI = new String(nbInfoBytes, offset, 15);
                }
                offset += 15;
            }
            // 设备CID号  长度20字节
            if (nbInfoBytes.length >= 1 + 15 + 15 + 20) {
                boolean isValid = true;
                for (int i = offset; i < (offset + 20); i++) {
                    if (nbInfoBytes[i] != 0) {
                        isValid = false;
                        break;
                    }
                }
                if (isValid) {
                    result.nbCID = "";
                } else {
                    result.nbCID = new String(nbInfoBytes, offset, 20);
                }
            }
        }
        //信号强度，长度1
        if (rssiBytes != null && rssiBytes.length > 0) {
            Logger2.get("StackL2").debug("parseNBInfo rssiData: " + HexUtil.toSpacedHex(rssiBytes));
            result.nbRSSI = rssiBytes[0] & 0xFF;
        }
        return result;
    }

    /**
     * Takes JSON text and returns the CBOR bytes that CborJsonUtil.jsonToCbor produces for it.
     */
    public static byte[] stringToBytes(String str) {
        byte[] result = CborJsonUtil.jsonToCbor(str);
        return result;
    }

    /**
     * Decodes the CBOR payload to JSON and copies method, reqid, code and data into a new
     * BasePayload. All four keys must be present. A JSONException, from parsing or from a missing
     * or unconvertible value, is logged and null is returned. A null payload also gives null.
     */
    public static BasePayload parsePayload(BasePayload payload) {
        Logger2.get("StackL2").verbose("parse payload");
        if (payload.payload == null) {
            return null;
        } else {
            BasePayload basePayload = null;
            try {
                String response = CborJsonUtil.cborToJson(payload.payload);

                Logger2.get("StackL2").verbose("response str:" + response);
                JSONObject jsonObject = new JSONObject(response);
                String method = jsonObject.getString("method");
                int reqid = jsonObject.getInt("reqid");
                int code = jsonObject.getInt("code");
                String data = jsonObject.getString("data");

                basePayload = new BasePayload();
                basePayload.setCode(code);
                basePayload.setMethod(method);
                basePayload.setReqid(reqid);
                basePayload.setData(data);

            } catch (JSONException e) {
                e.printStackTrace();
                Logger2.get("StackL2").info("response e:" + e);
            }

            return basePayload;
        }
    }

    /**
     * 解析设备激活的payload
     */
    public static BasePayloadDeviceActive parseDeviceActivePayload(BaseResponse baseResponse) {
        // Decodes the CBOR payload to JSON and lets Gson map it onto BasePayloadDeviceActive. Any
        // exception during decoding or mapping is logged and gives null, as does a null payload.
        Logger2.get("StackL2").verbose("parse payload(parsePayloadDeviceActive)");
        if (baseResponse.payload == null) {
            return null;
        } else {
            BasePayloadDeviceActive basePayloadDeviceActive = null;
            try {
                String response = CborJsonUtil.cborToJson(baseResponse.payload);
                Logger2.get("StackL2").verbose("response str:" + response);
                basePayloadDeviceActive = gson.fromJson(response, BasePayloadDeviceActive.class);
                Logger2.get("StackL2").verbose("所以是啥" + basePayloadDeviceActive);
            } catch (Exception e) {
                e.printStackTrace();
                Logger2.get("StackL2").info("response e:" + e);
            }

            return basePayloadDeviceActive;
        }
    }
}
