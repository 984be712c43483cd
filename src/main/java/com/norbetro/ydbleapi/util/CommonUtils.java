/*
 * Static helpers for a device-facing library. One group splits Unix-second timestamps into
 * calendar fields in the device's default time zone and parses date strings. Another concatenates
 * byte arrays, strips prefixes from them, and hashes strings as MD5 hex. The rest compares dotted
 * version strings and maps a device model plus firmware version to a level or support flag.
 * `compareVersion` and `containsSubstring` feed `getModelLevel`, `isNpSupported` and
 * `isD2bNpSupported`. No state is kept between calls.
 */
package com.norbetro.ydbleapi.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.norbetro.ydbleapi.bean.Constants;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {
    /**
     * 获取指定时间戳 的 秒
     *
     * @param s
     * @return
     */
    public static int getSecond(long s) {
        // The argument is in Unix seconds, so it is scaled to milliseconds for `Date`.
        // `Calendar.getInstance()` reads fields in the device's default time zone, so one value of
        // `s` can give different fields on devices set to different zones.
        Date date = new Date(s * 1000L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.SECOND);
    }

    /**
     * 获取指定时间戳 的 分
     *
     * @param s
     * @return
     */
    public static int getMinute(long s) {
        Date date = new Date(s * 1000L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MINUTE);
    }

    /**
     * 获取指定时间戳 的 小时
     *
     * @param s
     * @return
     */
    public static int getHour(long s) {
        Date date = new Date(s * 1000L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // `HOUR_OF_DAY` gives the 24-hour value, 0 to 23, not the 12-hour clock.
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * 获取指定时间戳 的 月
     *
     * @param s
     * @return
     */
    public static int getMonth(long s) {
        Date date = new Date(s * 1000L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // `Calendar.MONTH` is zero-based (January is 0), so adding 1 yields 1 to 12.
        return calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * 获取指定时间搓 的 那天
     *
     * @param s
     * @return
     */
    public static int getDayOfMonth(long s) {
        Date date = new Date(s * 1000L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取指定时间戳 的 年
     *
     * @param s
     * @return
     */
    public static int getShortYear(long s) {
        // The year comes from formatting rather than from `Calendar`. The first two characters of
        // the output are the `yy` field, so any moment in 2024 formats as "24..." and returns 24.
        SimpleDateFormat sdf = new SimpleDateFormat("yy年MM月dd日HH:00", Locale.getDefault());
        String dateLong = sdf.format(s * 1000L);
        String year = dateLong.substring(0, 2);
        return Integer.valueOf(year);
    }

    /**
     * 字符转化时间
     *
     * @param dataStr
     * @param timeStrFormat yyyyMMdd
     * @return
     */
    public static long parseDateToMillis(String dataStr, String timeStrFormat) {
        // The pattern is applied with the default locale and time zone. Any failure, including a
        // null or unparsable string, is caught and returns 0, which cannot be told apart from the
        // epoch itself.
        SimpleDateFormat sdf = new SimpleDateFormat(timeStrFormat);
        try {
            Date date = sdf.parse(dataStr);
            return date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
    /**
     * Drops the first `byte2.length` bytes of `byte1` without comparing them to `byte2`. A null
     * `byte1` gives null, and a null `byte2` returns `byte1` itself.
     */
    public static byte[] removePrefix(byte[] byte1, byte[] byte2) {
        if(byte1 == null){
            return null;
        }
        if(byte2==null){
            return byte1;
        }
        // If `byte2` is longer than `byte1`, the size is negative and `NegativeArraySizeException`
        // is thrown.
        byte[] result = new byte[byte1.length - byte2.length];
        System.arraycopy(byte1, byte2.length, result, 0, result.length);
        return result;
    }

    private static String toHexString(byte[] bytes, String separator) {
        StringBuilder hexString = new StringBuilder();
        for (byte aByte : bytes) {
            String sTemp = "";
            // Pads single-digit bytes to two characters. Byte `0x0A` gives `0xf0 & 0x0A = 0`, so
            // "0a" is produced. Negative bytes sign-extend, so `0xf0 & aByte` is non-zero and they
            // print without padding (for example, `0xFF` gives "ff").
            if ((0xf0 & aByte) > 0)
                sTemp = Integer.toHexString(aByte & 0xff);
            else
                sTemp = "0" + Integer.toHexString(aByte & 0xff);
            hexString.append(sTemp).append(separator);
        }
        return hexString.toString();
    }

    /**
     * Hashes the string's bytes in the platform default charset. The 16-byte digest becomes 32
     * lowercase hex characters. Returns null for a null input or when MD5 is unavailable.
     */
    public static String md5(String str) {
        if (str == null) {
            return null;
        }
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(str.getBytes());
            byte[] datas = digest.digest();
            String md5Str = toHexString(datas, "");
            return md5Str;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Tests whether any array element contains `substring`, not the reverse, so a short model name
     * matches a longer entry that includes it. A null element or null array throws
     * `NullPointerException`.
     */
    public static boolean containsSubstring(String[] strArray, String substring) {
        for (int i = 0; i < strArray.length; i++) {
            if (strArray[i].indexOf(substring) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 比较version1和version2的大小
     * * 若version1 < version2，则返回负数，
     * *     版本号格式应该是x.x.x.x(x为数字)
     * * version1 = version2，则返回0
     * * version1 > version2，则返回正数
     *
     * @param version1 长度不一致的情况下，1.1和 1.1.1，1.1.1大
     * @param version2
     * @return
     */
    public static int compareVersion(String version1, String version2) {
        // Any null argument gives -1, even when both are null.
        if ((version1 == null) || (version2 == null)) {
            return -1;
        }
        int result = 0;
        String[] versions1 = version1.split("\\."); //注意此处为正则匹配，不能用"."；
        String[] versions2 = version2.split("\\.");
        int minLength = Math.min(versions1.length, versions2.length);
        for (int i = 0; i < minLength; i++) {
            // Comparing segment lengths first makes digit-only segments without leading zeros
            // compare numerically. For "5.9" against "5.10", the lengths 1 and 2 give -1, where a
            // plain string compare would rank "9" above "10".
            result = versions1[i].length() - versions2[i].length();
            if (result != 0) {
                break;
            }
            // With equal lengths, lexicographic order matches numeric order for digits. The result
            // is the character difference, not just -1 or 1.
            result = versions1[i].compareTo(versions2[i]);
            if (result != 0) {
                break;
            }
        }
        if (result == 0) {
            // When all shared segments match, the one with more segments is larger. For example,
            // "1.1" against "1.1.1" gives 2 - 3 = -1.
            result = versions1.length - versions2.length;
        }
        return result;
    }

    /**
     * 获取app的版本名称
     *
     * @param context
     * @return
     */
    public static String getAppVersionName(Context context) {
        // Stays empty for a null context or when the package lookup fails.
        String versionName = "";
        if (context == null) {
            return versionName;
        }
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // 获取包的版本信息
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }
        return versionName;
    }

    /**
     * Returns 0, 1 or 2. Missing input or an unmatched model gives 2. Models in the D2F, D2B, D3N
     * and D5N arrays always give 1. D2T2 models give 0 or 1 depending on firmware version.
     */
    public static int getModelLevel(String deviceModel, String bleVersion) {
        if (TextUtils.isEmpty(deviceModel) || TextUtils.isEmpty(bleVersion)) {
            return 2;
        }

        // D2T2 is checked first, so a model matching several arrays is classified by its D2T2
        // entry.
        if (containsSubstring(Constants.D2T2_MODEL_ARR, deviceModel)) {
            if (bleVersion.startsWith("5.")) {
                return CommonUtils.compareVersion(bleVersion, "5.10.0.0") <= 0 ? 0 : 1;
            } else if (bleVersion.startsWith("6.")) {
                return CommonUtils.compareVersion(bleVersion, "6.1.0.0") <= 0 ? 0 : 1;
            } else {// v7版本
                return CommonUtils.compareVersion(bleVersion, "7.0.0.0") <= 0 ? 0 : 1;
            }
        } else if (containsSubstring(Constants.D2F_MODEL_ARR, deviceModel)) {
            return 1;
        }else if (containsSubstring(Constants.D2B_MODEL_ARR, deviceModel)) {
            return 1;
        }else if (containsSubstring(Constants.D3N_MODEL_ARR, deviceModel)) {
            return 1;
        }else if (containsSubstring(Constants.D5N_MODEL_ARR, deviceModel)) {
            return 1;
        }
        return 2;
    }

    /**
     * Returns true for every model in the D2F, D2B, D3N or D5N arrays. D2T2 models need at least
     * the minimum firmware for their major version. Empty input or an unmatched model gives false.
     * Input and result are logged.
     */
    public static boolean isNpSupported(String deviceModel, String bleVersion) {
        Logger2.getInstance("DingUtils").debug("lock_model :"+deviceModel+", ble_version:"+bleVersion+"");
        boolean isNp = false;
        if (TextUtils.isEmpty(deviceModel) || TextUtils.isEmpty(bleVersion)) {
            return isNp;
        }

        if (containsSubstring(Constants.D2F_MODEL_ARR, deviceModel)) {
            isNp = true;
        } else if (containsSubstring(Constants.D2B_MODEL_ARR, deviceModel)) {
            isNp = true;
        }else if (containsSubstring(Constants.D3N_MODEL_ARR, deviceModel)) {
            isNp = true;
        }else if (containsSubstring(Constants.D5N_MODEL_ARR, deviceModel)) {
            isNp = true;
        }
        else if (containsSubstring(Constants.D2T2_MODEL_ARR, deviceModel)) {
            if (bleVersion.startsWith("5.")) {
                isNp = CommonUtils.compareVersion(bleVersion, "5.10.0.0") >= 0;
            } else if (bleVersion.startsWith("6.")) {
                isNp = CommonUtils.compareVersion(bleVersion, "6.1.0.0") >= 0;
            } else {// v7版本
                isNp = CommonUtils.compareVersion(bleVersion, "7.0.0.0") >= 0;
            }
        }
        Logger2.getInstance("DingUtils").debug("isNP :"+isNp+"");
        return isNp;
    }

    public static boolean isD2bNpSupported(String deviceModel, String bleVersion) {
        Logger2.getInstance("DingUtils").debug("lock_model :"+deviceModel+", ble_version:"+bleVersion+"");
        boolean isNp = false;
        if (TextUtils.isEmpty(deviceModel) || TextUtils.isEmpty(bleVersion)) {
            return isNp;
        }
        if (containsSubstring(Constants.D2B_MODEL_ARR, deviceModel)) {
            isNp = CommonUtils.compareVersion(bleVersion, "1.0.0.0") >= 0;
        }

        Logger2.getInstance("DingUtils").debug("isNP :"+isNp+"");
        return isNp;
    }

    /**
     * 字符串忽略大小写比较
     *
     * @param str1
     * @param str2
     * @return
     */
    public static boolean isSameIgnoreCase(String str1, String str2) {
        // If either side is null, `TextUtils.equals` returns true only when both are null.
        // Otherwise, lowercasing with the default locale makes the comparison case-insensitive.
        if (str1 == null || str2 == null){
            return TextUtils.equals(str1, str2);
        }
        return TextUtils.equals(str1.toLowerCase(), str2.toLowerCase());
    }

    /**
     * 从末尾起每两个字符一组倒序拼接，组间以":"分隔
     *
     * @param hex
     * @return
     */
    public static String reverseHexPairs(String hex) {
        // Returns null for null or empty input. For "A1B2C3" the pairs are taken from the end,
        // giving "C3:B2:A1". For odd lengths the first character is dropped and the result ends in
        // ':', for example "ABC" gives "BC:".
        if (TextUtils.isEmpty(hex)) {
            return null;
        }
        int end = hex.length();
        int pairCount = hex.length() / 2;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < pairCount; i++) {
            int start = end - 2;
            builder.append(hex.substring(start, end));
            // For even lengths the last pair taken starts at 0, and breaking here avoids a
            // trailing separator.
            if (start == 0) {
                break;
            }
            builder.append(":");
            end = start;
        }
        return builder.toString();
    }


    /**
     * Parses a 14-digit "yyyyMMddHHmmss" string in the default time zone and returns whole Unix
     * seconds as text. A parse failure returns null, but a null argument throws from `parse`,
     * since only `ParseException` is caught.
     */
    public static String dateStringToTimestamp(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        try {
            Date date = sdf.parse(dateString);
            return String.valueOf(date.getTime() / 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * When one array is null the other is returned as the same reference, and both null gives
     * null. Otherwise a new array holds `byte1` followed by `byte2`.
     */
    public static byte[] concatBytes(byte[] byte1, byte[] byte2) {
        if(byte1 == null){
            return byte2;
        }
        if(byte2==null){
            return byte1;
        }
        byte[] result = new byte[byte1.length + byte2.length];
        System.arraycopy(byte1, 0, result, 0, byte1.length);
        System.arraycopy(byte2, 0, result, byte1.length, byte2.length);
        return result;
    }
}
