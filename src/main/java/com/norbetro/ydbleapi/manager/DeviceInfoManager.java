/*
 * Keeps device data in app-private files written with Java serialization: lockers and gateways are
 * read once when the object is built, BLE keys live in a file named after the current file key,
 * and fingerprints and door-open history sit in files named from a serial suffix. The single
 * instance is created on first getInstance with the application context, and its file key starts
 * as BleApiManager's phone number until setFileKey replaces it after token verification. Each BLE
 * key query, save and delete first reloads the list from the file, and saves write the whole list
 * back. The key methods are synchronized on this instance, so one caller at a time can run a
 * read-modify-write.
 */
package com.norbetro.ydbleapi.manager;

import android.content.Context;
import android.text.TextUtils;

import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.GatewayInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.Logger2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DeviceInfoManager {
    private static DeviceInfoManager instance;
    private Context context;
    private ArrayList<LockerInfo> lockers = new ArrayList<LockerInfo>();
    private ArrayList<GatewayInfo> gateways = new ArrayList<GatewayInfo>();
    private ArrayList<BleKeyInfo> bleKeys = new ArrayList<>();
    private HashMap<String, String> infoCache = new HashMap<>();
    private String fileKey;
    private int version = 2;

    /**
     * Keeps the application context so the singleton never holds an Activity. The file key comes
     * from the stored phone number, which may be empty before any token is verified.
     */
    private DeviceInfoManager(Context context) {
        this.context = context.getApplicationContext();
        fileKey = BleApiManager.getInstance().getPhoneNumber();
        loadDeviceInfo();
    }

    /**
     * Once the instance exists the context argument is ignored; before that, a null context
     * returns null and creates nothing.
     */
    public static DeviceInfoManager getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                return null;
            }
            instance = new DeviceInfoManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Writes the whole list, replacing the file. With a null list nothing is written and the file
     * keeps its old contents; I/O errors are printed and dropped.
     */
    private synchronized void syncBleKeysToFile() {
        Logger2.getLogger("DeviceInfoManager").info("syncBleKeysToFile" + bleKeys);
        if (bleKeys == null)
            return;
        try {
            // Mode 0 is Context.MODE_PRIVATE, which truncates an existing file rather than
            // appending.
            FileOutputStream fileOutputStream = context.openFileOutput(fileKey + "blekey.data", 0);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(bleKeys);
            objectOutputStream.close();
            fileOutputStream.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Affects only later ble key reads and writes. The in-memory list is emptied, not reloaded here.
     */
    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
        bleKeys = new ArrayList<>();
    }

    /**
     * The file name drops the first 10 characters of the serial, e.g. "ABCDEFGHIJ123" reads
     * "123fingprint.data". Any failure, such as no file, a null serial or one under 10 characters,
     * yields an empty list.
     */
    public ArrayList<FingerPrintInfo> loadFingerprints(String serial) {
        ArrayList<FingerPrintInfo> myFingerprints;
        myFingerprints = new ArrayList<>();
        try {
            FileInputStream fileInputStream = context.openFileInput(serial.substring(10) + "fingprint.data");
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            myFingerprints = (ArrayList<FingerPrintInfo>) objectInputStream.readObject();
            objectInputStream.close();
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myFingerprints;
    }

    /**
     * Same suffix rule as fingerprints, e.g. serial "ABCDEFGHIJ123" reads "historys123"; errors
     * are swallowed silently and give an empty list.
     */
    public ArrayList<OpenDoorHistoryInfo> loadOpenDoorHistory(String serial) {
        ArrayList<OpenDoorHistoryInfo> openDoorHistoryInfoList = new ArrayList<OpenDoorHistoryInfo>();
        try {
            FileInputStream inputStream = context.openFileInput("historys" + serial.substring(10));
            ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
            openDoorHistoryInfoList = (ArrayList<OpenDoorHistoryInfo>) objectInputStream.readObject();
            objectInputStream.close();
            inputStream.close();
        } catch (Exception e) {
        }
        return openDoorHistoryInfoList;
    }

    /**
     * The two files are read in separate try blocks, so a missing or unreadable "lockers" does not
     * stop "centers" from loading. The result is always true.
     */
    private synchronized boolean loadDeviceInfo() {

        ArrayList<LockerInfo> myLockers = new ArrayList<LockerInfo>();

        try {
            FileInputStream fileInputStream = context.openFileInput("lockers");
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            myLockers = (ArrayList<LockerInfo>) objectInputStream.readObject();
            // The list is cleared only after readObject succeeds, so a failed read keeps its
            // current contents.
            lockers.clear();
            lockers.addAll(myLockers);
            objectInputStream.close();
            fileInputStream.close();
        } catch (Exception e) {
        }

        ArrayList<GatewayInfo> myCenters = new ArrayList<GatewayInfo>();
        try {
            FileInputStream fileInputStream = context.openFileInput("centers");
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            myCenters = (ArrayList<GatewayInfo>) objectInputStream.readObject();
            gateways.clear();
            gateways.addAll(myCenters);
            objectInputStream.close();
            fileInputStream.close();
        } catch (Exception e) {
        }
        return true;
    }


    /**
     * On success the shared list is replaced by the file's contents. On failure, including the
     * first use when no file exists yet, the shared list is left as it was and an empty list is
     * returned. On return bleKeys is never null.
     */
    private synchronized ArrayList<BleKeyInfo> loadBleKeysFromFile() {
        Logger2.getLogger("DeviceInfoManager").info("syncBleKeysFromFile");
        if (bleKeys == null) {
            bleKeys = new ArrayList<>();
        }

        ArrayList<BleKeyInfo> bleKeyInfos = new ArrayList<>();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = context.openFileInput(fileKey + "blekey.data");
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            bleKeyInfos = (ArrayList<BleKeyInfo>) objectInputStream.readObject();
            bleKeys.clear();
            bleKeys.addAll(bleKeyInfos);
            objectInputStream.close();
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(fileInputStream);
        }

        return bleKeyInfos;
    }

    /**
     * Returns the first entry whose uuid matches and whose token is non-empty, so an entry saved
     * without a token is passed over. An empty uuid returns null without reading the file.
     */
    public synchronized BleKeyInfo getBleKeyByUuid(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        loadBleKeysFromFile();
        if (bleKeys != null) {
            for (BleKeyInfo bleKey : bleKeys) {
                if (TextUtils.equals(uuid, bleKey.getUuid()) && !TextUtils.isEmpty(bleKey.getToken())) {
                    return bleKey;
                }
            }
        }
        return null;
    }

    /**
     * Reloads the list from file first when the uuid is non-empty. An empty uuid sets the list
     * to null, and the following sync then writes nothing.
     */
    public synchronized void removeBleKey(String uuid) {
        if (!TextUtils.isEmpty(uuid)) {
            loadBleKeysFromFile();
            ArrayList<BleKeyInfo> newKeys = new ArrayList<>();
            if (bleKeys != null) {
                for (BleKeyInfo bleKey : bleKeys) {
                    // Every entry with the uuid is dropped, duplicates included; the rest keep
                    // their order.
                    if (TextUtils.equals(uuid, bleKey.getUuid())) {
                        continue;
                    }
                    newKeys.add(bleKey);
                }
                bleKeys = newKeys;
            }
        } else {
            bleKeys = null;
        }
        syncBleKeysToFile();
    }

    /**
     * Updates the first entry with the same uuid, or appends when there is none. A null address or
     * transKey on the new object is copied from the stored one, so partial updates keep them; e.g.
     * stored {U, address A, transKey T} plus new {U, null, null} saves {U, A, T}. The passed
     * object itself is changed.
     */
    public synchronized void saveBleKey(BleKeyInfo bleKey) {
        if (bleKey == null) {
            return;
        }

        loadBleKeysFromFile();
        // Always true here, because loadBleKeysFromFile has just made sure the list exists.
        if (bleKeys != null) {
            boolean isAdd = false;
            int index = 0;
            // break leaves index on the matched entry, which the branch below reads and replaces.
            for (index = 0; index < bleKeys.size(); index++) {
                BleKeyInfo info = bleKeys.get(index);
                if (TextUtils.equals(bleKey.getUuid(), info.getUuid())) {
                    isAdd = true;
                    break;
                }
            }
            if (isAdd) {
                BleKeyInfo info = bleKeys.get(index);
                String add = info.getAddress();
                String transkey = info.getTransKey();
                if (bleKey.getAddress() == null) {
                    bleKey.setAddress(add);
                }
                if (bleKey.getTransKey() == null) {
                    bleKey.setTransKey(transkey);
                }
                bleKeys.set(index, bleKey);
            } else {
                bleKeys.add(bleKey);
            }
            syncBleKeysToFile();
        }
    }

    /**
     * Overwrites the serial's file with the given list. Only I/O errors are caught, so a serial
     * shorter than 10 characters throws StringIndexOutOfBoundsException to the caller.
     */
    public void saveFingerprints(ArrayList<FingerPrintInfo> fingerPrintList, String serial) {
        try {
            FileOutputStream fileOutputStream = context.openFileOutput(serial.substring(10) + "fingprint.data", 0);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(fingerPrintList);
            objectOutputStream.close();
            fileOutputStream.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //删除
    public synchronized void deleteFingerprint(String serial, int id) {
        // If the load fails the empty list is written back, so the file ends up empty.
        ArrayList<FingerPrintInfo> fingerprints = loadFingerprints(serial);
        if (fingerprints == null)
            return;
        for (int i = 0; i < fingerprints.size(); i++) {
            FingerPrintInfo fPrint = fingerprints.get(i);
            if (fPrint.getId() == id) {
                Logger2.getLogger("DeviceInfoManager").log("delete fingerPrint");
                fingerprints.remove(i);
            }
        }
        saveFingerprints(fingerprints, serial);

    }
}
