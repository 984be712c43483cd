/*
 * Picks OTA firmware candidates for a device by testing each metadata entry's min/max bounds for
 * four component versions (BLE, fingerprint, face, radar) against the versions in the device-info
 * response. getOtaTypes collects every entry that fits, sorts them by descending priority and
 * returns their OTA types. findMatchingOta applies the same test but keeps only the single
 * highest-priority match. Both go through isVersionInRange, where an empty bound leaves that
 * component unconstrained, and both log through Logger2 under TAG.
 */
package com.norbetro.ydbleapi.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.bean.OtaMetaInfo;
import com.norbetro.ydbleapi.response.DevInfoResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OtaFileMatcher {
    public static final String TAG = "com.norbetro.ydbleapi.e.k";

    /**
     * 根据设备返回的设备信息，匹配 type values，按优先级从高到低排列
     */
    public static List<Integer> getOtaTypes(List<OtaMetaInfo> metaInfos, DevInfoResponse resp) {
        List<Integer> types = new ArrayList<>();
        List<OtaMetaInfo> allOtaMetaInfos = filterByVersions(metaInfos, resp.getBle_version(), resp.getFp_version(),
                resp.getFace_version(), resp.getRadar_version());
        // Sorting works on the new list built by filterByVersions, so the caller's metaInfos order
        // is left untouched. Collections.sort is stable, so entries with equal priority keep their
        // input order. For example, priorities 1, 3a, 3b become 3a, 3b, 1.
        Collections.sort(allOtaMetaInfos, new VersionPriorityComparator());
        if (allOtaMetaInfos != null) {
            for (int i = 0; i < allOtaMetaInfos.size(); i++) {
                if (allOtaMetaInfos.get(i) != null) {
                    types.add(allOtaMetaInfos.get(i).getOta_type());
                }
            }
        }
        return types;
    }


    /**
     * 根据设备返回的设备信息，匹配优先级最高的ota升级文件
     *
     * @return 匹配的升级文件，无匹配时为null
     */
    public static OtaMetaInfo findMatchingOta(List<OtaMetaInfo> metaInfos, DevInfoResponse resp) {
        OtaMetaInfo otaMetaInfo = null;
        Gson gson = new Gson();
        String bleVersion = resp.getBle_version();
        String fpVersion = resp.getFp_version();
        String faceVersion = resp.getFace_version();
        String radarVersion = resp.getRadar_version();
        Logger2.getInstance(TAG).info("match ota file ble version :" + bleVersion + ", fp version :" + fpVersion +
                ", face version :" + faceVersion + ", radar version :" + radarVersion);
        // maxPriority starts at 0, but the first match is taken through the null check regardless
        // of its priority. So a match with zero or negative priority is still returned.
        int maxPriority = 0;

        // Both metaInfos and resp are dereferenced without checks, so neither may be null.
        for (int i = 0; i < metaInfos.size(); i++) {
            Logger2.getInstance(TAG).info("meta info is: " + gson.toJson(metaInfos.get(i)));
            if (isVersionInRange(bleVersion, metaInfos.get(i).getMinble_version(), metaInfos.get(i).getMaxble_version())
                    && isVersionInRange(fpVersion, metaInfos.get(i).getMinfp_version(),
                    metaInfos.get(i).getMaxfp_version())
                    && isVersionInRange(faceVersion, metaInfos.get(i).getMinface_version(),
                    metaInfos.get(i).getMaxface_version())
                    && isVersionInRange(radarVersion, metaInfos.get(i).getMinradar_version(),
                    metaInfos.get(i).getMaxradar_version())) {

                if (otaMetaInfo == null) {
                    otaMetaInfo = metaInfos.get(i);
                    maxPriority = metaInfos.get(i).getPriority();
                } else if (metaInfos.get(i).getPriority() > maxPriority) {
                    otaMetaInfo = metaInfos.get(i);
                    maxPriority = metaInfos.get(i).getPriority();
                }

            }
        }

        return otaMetaInfo;
    }


    /**
     * Returns a new list holding every entry whose four component ranges all contain the device's
     * versions. It never returns null, and an empty input gives an empty list.
     */
    private static List<OtaMetaInfo> filterByVersions( List<OtaMetaInfo> metaInfos, String bleVersion, String fpVersion, String faceVersion, String radarVersion) {
        Gson gson = new Gson();
        List<OtaMetaInfo> infos = new ArrayList<>();
        Logger2.getInstance(TAG).info("match ota file list: bleVersion: " + bleVersion + ", fpVersion: " + fpVersion +
                ", faceVersion: " + faceVersion + ", radarVersion: " + radarVersion);
        for (int i = 0; i < metaInfos.size(); i++) {
            Logger2.getInstance(TAG).info("match ota file: " + gson.toJson(metaInfos.get(i)));
            if (isVersionInRange(bleVersion, metaInfos.get(i).getMinble_version(), metaInfos.get(i).getMaxble_version())
                    && isVersionInRange(fpVersion, metaInfos.get(i).getMinfp_version(),
                    metaInfos.get(i).getMaxfp_version())
                    && isVersionInRange(faceVersion, metaInfos.get(i).getMinface_version(),
                    metaInfos.get(i).getMaxface_version())
                    && isVersionInRange(radarVersion, metaInfos.get(i).getMinradar_version(),
                    metaInfos.get(i).getMaxradar_version())) {
                // Matches are added in input order. Any ordering by priority is done by the
                // caller.
                infos.add(metaInfos.get(i));
            }
        }
        return infos;
    }


    /**
     * Orders by descending priority and returns 0 for equal priorities, so a stable sort keeps
     * their original relative order.
     */
    static class VersionPriorityComparator implements Comparator{

        /**
         * The raw Comparator casts both arguments, so a list element that is not an OtaMetaInfo
         * throws ClassCastException here.
         */
        @Override
        public int compare(Object t1, Object t2) {
            if (((OtaMetaInfo)t1).getPriority() < ((OtaMetaInfo)t2).getPriority()){
                return 1;
            }
            if (((OtaMetaInfo)t1).getPriority() > ((OtaMetaInfo)t2).getPriority()){
                return -1;
            }

            return 0;
        }
    }

    /**
     * The range is half-open: the version must be at least minVersion and strictly below
     * maxVersion. With min 1.0 and max 2.0, version 1.0 matches and 2.0 does not. The result of
     * CommonUtils.compareVersion is read as negative, zero or positive.
     */
    private static boolean isVersionInRange(String version, String minVersion, String maxVersion) {
        boolean flag = false;
        // If either bound is empty, the component is unconstrained. An entry with all eight bounds
        // empty therefore matches every device.
        if (TextUtils.isEmpty(minVersion) || TextUtils.isEmpty(maxVersion)) {
            flag = true;
            Logger2.getInstance(TAG).debug("inRange  null version: " + version + ", minVersion: " + minVersion +
                    ", maxVersion: " + maxVersion);
            return flag;
        }

        // 比较
        if (CommonUtils.compareVersion(version, minVersion) >= 0
            && CommonUtils.compareVersion(version, maxVersion) < 0) {
            flag = true;
        }

        Logger2.getInstance(TAG).debug("inRange  version: " + version + ", minVersion: " + minVersion +
                ", maxVersion: " + maxVersion + ", flag: " + flag);
        return flag;
    }


}
