/*
 * Holds the shared constants for a Bluetooth LE device API: preference keys, GATT service and
 * characteristic UUID strings, numeric result and progress codes, operation mode numbers, key-type
 * tags, local data file names, durations in seconds and device model identifiers. There are no
 * methods or instance state; other code reads these static fields directly. The result codes come
 * in two numbering families, one starting near 5000 and 6000 in decimal and a newer one starting
 * at 0, so a code must be read against the family that produced it. The final primitive and String
 * fields are compile-time constants that the Java compiler copies into the code that reads them,
 * so changing one of these values means recompiling those callers.
 */
package com.norbetro.ydbleapi.bean;

public class Constants {

    /**
     * A compile-time constant, so any if block guarded by it is decided when the reading class is
     * compiled, not at run time.
     */
    public static final boolean DEBUG = true;

    /**
     * The four preference keys share one dotted prefix and differ only in their last segment.
     */
    public static final String PREFS_FILE_TYPE                        = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";
    public static final String PREFS_FILE_NAME                        = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";
    public static final String PREFS_FILE_SIZE                        = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";
    public static final String PREFS_DEVICE_NAME                      = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";

    //uuid
    public static final String DEVICE_INFORMATION_UUID_STR = "0000180a-0000-1000-8000-00805f9b34fb";
    /**
     * 0x180F is the standard Battery Service short id, placed inside the Bluetooth SIG base UUID
     * (xxxxxxxx-0000-1000-8000-00805f9b34fb).
     */
    public static final String BATTERY_SERVICE_UUID_STR = "0000180f-0000-1000-8000-00805f9b34fb";
    /**
     * 0x2A19 is the standard Battery Level characteristic, again in the SIG base UUID.
     */
    public static final String BATTERY_CHARACTERISTIC_UUID_STR = "00002a19-0000-1000-8000-00805f9b34fb";
    /**
     * The _NEW pair keeps the short ids 0x4000 and 0x2A19 but moves them into a custom 128-bit
     * base, the same base that the LDMS UUIDs below use.
     */
    public static final String BATTERY_SERVICE_UUID_STR_NEW = "00004000-0000-6b63-6f6c-2e6b636f6f6c";
    public static final String BATTERY_CHARACTERISTIC_UUID_STR_NEW = "00002a19-0000-6b63-6f6c-2e6b636f6f6c";
    /**
     * The three UART UUIDs share one base and differ only in the first field: 0001 for the
     * service, 0002 for TX and 0003 for RX.
     */
    public static final String UART_UUID_STR = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UART_TX_UUID_STR = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UART_RX_UUID_STR = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, the descriptor a GATT
     * client writes to turn notifications or indications on or off.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Service 5000 with characteristics 0002 and 0003 in the custom base, following the same TX/RX
     * numbering as the UART set.
     */
    public static final String LDMS_UUID_STR 					= "00005000-0000-6b63-6f6c-2e6b636f6f6c"; //new
    public static final String LDMS_TX_UUID_STR                 = "00000002-0000-6b63-6f6c-2e6b636f6f6c"; // write
    public static final String LDMS_RX_UUID_STR                = "00000003-0000-6b63-6f6c-2e6b636f6f6c";

    /**
     * In decimal the older result codes begin at 5000 (0x1388); 0x1389 is 5001 and the list runs
     * up to 5053 (0x13BD).
     */
    public static int YD_BLE_ERROR_CODE_SUCCESS = 0x00001388;
    public static int YD_BLE_ERROR_CODE_COMMON_ERROR = 0x00001389;

    public static int YD_BLE_ERROR_CODE_TIME_ERROR = 0x0000138a;
    public static int YD_BLE_ERROR_CODE_TIMESTAMP_ERROR = 0x0000138b;

    public static int YD_BLE_ERROR_CODE_TOKEN_ERROR = 0x0000138c;
    public static int YD_BLE_ERROR_CODE_BLE_DEVICE_NOT_FOUND = 0x0000138d;
    public static int YD_BLE_ERROR_CODE_TOKEN_NOT_EXIST = 0x0000138e;
    public static int YD_BLE_ERROR_CODE_BLE_UUID_MATCH_SUCCESS = 0x0000138f;
    public static int YD_BLE_ERROR_CODE_BLE_UUID_MATCH_FAILED = 0x00001390;
    public static int YD_BLE_ERROR_CODE_OPEN_LOCK_SUCCESS = 0x00001391;
    public static int YD_BLE_ERROR_CODE_ALREADY_CONNECTED = 0x00001392;
    public static int YD_BLE_ERROR_CODE_DEVICE_OCCUPIED = 0x00001393;
    public static int YD_BLE_ERROR_CODE_SYN_PWD_LIST_FAILED = 0x00001394;

    /**
     * 0x177A is 6010, which sits in the 6000 progress range, while its failure partner below is
     * 5013 in the error range.
     */
    public static int YD_BLE_ERROR_CODE_SYN_HISTORY_SUCCESS = 0x0000177a;
    public static int YD_BLE_ERROR_CODE_SYN_HISTORY_FAILED = 0x00001395;

    public static int YD_BLE_ERROR_CODE_ACCESS_TOKEN_INVALID = 0x00001396;
    public static int YD_BLE_ERROR_CODE_UNSUPPORTED_BLE = 0x00001397;
    public static int YD_BLE_ERROR_ANOTHER_LOGIN = 0x00001398;
    public static int YD_BLE_ERROR_USER_NOT_EXIST = 0x00001399;
    public static int YD_BLE_ERROR_TIME_FAILD = 0x0000139a;
    public static int YD_BLE_ERROR_CONFIG_FAILED = 0x0000139b;
    public static int YD_BLE_ERROR_LOCK_RESETED = 0x0000139c;
    public static int YD_BLE_ERROR_UNKNOW = 0x0000139d;
    public static int YD_BLE_INITIALIZE_FAILED = 0x0000139e;
    /**
     * Declaration order does not follow value order here: this block jumps between 5033 (0x13A9)
     * and 5045 (0x13B5).
     */
    public static final int YD_BLE_ERROR_CHECK_VALID_CACHE_FAILED = 0x000013b5;
    public static final int YD_BLE_ERROR_RE_INITIALIZE = 0x000013b3;
    public static final int YD_BLE_ERROR_NOT_SUPPORT = 0x000013b4;
    public static final int YD_BLE_ERROR_READ_CHARACTERISTIC = 0x000013b2;
    public static final int YD_BLE_ERROR_CODE_OFFLINE_OPEN_LOCK_FAILED = 0x000013aa;
    public static final int YD_BLE_ERROR_CODE_OFFLINE_OPEN_LOCK_SUCCESS = 0x000013a9;
    public static final int YD_BLE_ERROR_CODE_OFFLINE_OPEN_LOCK_BLE_ERROR = 0x000013ab;
    public static final int YD_BLE_ERROR_CODE_OFFLINE_OPEN_LOCK_CACHE_ERROR = 0x000013ac;
    public static final int YD_BLE_ERROR_CODE_OFFLINE_OPEN_LOCK_NOT_BIND_ERROR = 0x000013ad;
    public static final int YD_BLE_ERROR_CODE_CACHE_ACCESS_TOKEN_EXPIRE = 0x000013ae;
    public static final int YD_BLE_ERROR_CODE_OFFLINE_OPEN_BLE_CON_TIMEOUT = 0x000013af;
    public static final int YD_BLE_ERROR_CODE_SILENCE_BIND_BLE_CON_TIMEOUT = 0x000013b0;
    public static final int YD_BLE_ERROR_CODE_UNLOCK_BLE_CON_TIMEOUT = 0x000013b1;
    public static final int YD_BLE_ERROR_CODE_GET_CACHE_EXPIRE_TIME_SUCCESS = 0x000013a7;
    public static final int YD_BLE_ERROR_CODE_GET_CACHE_EXPIRE_TIME_FAILED = 0x000013a8;
    public static final int YD_BLE_ERROR_CODE_CLEAR_CACHE_DEVICE_INFO_SUCCESS = 0x000013a5;
    public static final int YD_BLE_ERROR_CODE_CLEAR_CACHE_DEVICE_INFO_FAILED = 0x000013a6;

    /**
     * Cache codes run from 5023 (0x139F, success) through 5028 (0x13A4); 0x13A1 is 5025.
     */
    public static final int YD_BLE_ERROR_CODE_CACHE_COUNT_ERROR = 0x000013a1;
    public static final int YD_BLE_ERROR_CODE_CACHE_VALID_DURATION_ERROR = 0x000013a2;
    public static final int YD_BLE_ERROR_CODE_CACHE_DATA_ERROR = 0x000013a3;
    public static final int YD_BLE_ERROR_CODE_CACHE_NETWORK_ERROR = 0x000013a4;
    public static final int YD_BLE_ERROR_CODE_CACHE_DEVICE_INFO_FAILED = 0x000013a0;
    public static final int YD_BLE_ERROR_CODE_CACHE_DEVICE_INFO_SUCCESS = 0x0000139f;
    public static final int YD_BLE_ERROR_BLE_KEY_FALED = 0x000013b8;
    public static final int YD_BLE_ERROR_LOCAL_NO_LOG_FILE = 0x000013b6;
    public static final int YD_BLE_ERROR_LOG_FILE_ZIP_FALED = 0x000013b7;
    public static final int YD_BLE_ERROR_UPDATE_BLE_KEY_FALED = 0x000013b9;
    public static final int YD_BLE_ERROR_GET_PWD_LIST_FROM_SERVER_FAIL = 0x000013ba;

    public static final int YD_BLE_ERROR_LOCK_ERROR = 0x000013bb;
    public static final int YD_BLE_ERROR_DELETE_BLE_KEY_FALED = 0x000013bc;
    public static final int YD_BLE_ERROR_DELETE_BLE_KEY = 0x000013bd;
    /**
     * 0x17A5 is 6053, so this failure code belongs to the 6000 range rather than the 5000 error
     * range.
     */
    public static final int YD_BLE_UPLOAD_OPEN_DOOR_HISTORY_FAIL = 0x000017a5;


    /**
     * Progress codes start at 6000 (0x1770) and go up by one through bind failure at 6009
     * (0x1779).
     */
    public static int YD_BLE_PROGRESS_CODE_CONNETCT = 0x00001770;
    public static int YD_BLE_PROGRESS_CODE_CONNETCT_FAILED = 0x00001771;
    public static int YD_BLE_PROGRESS_CODE_CONNETCT_SUCCESS = 0x00001772;
    public static int YD_BLE_PROGRESS_CODE_DISCONNETCT = 0x00001773;
    public static int YD_BLE_PROGRESS_CODE_REGIST_SUCCESS = 0x00001774;
    public static int YD_BLE_PROGRESS_CODE_REGIST_FAILED = 0x00001775;
    public static int YD_BLE_PROGRESS_CODE_CONFIG_SUCCESS = 0x00001776;
    public static int YD_BLE_PROGRESS_CODE_CONFIG_FAILED = 0x00001777;
    public static int YD_BLE_PROGRESS_CODE_BIND_SUCCESS = 0x00001778;
    public static int YD_BLE_PROGRESS_CODE_BIND_FAILED = 0x00001779;
    /**
     * Fingerprint progress codes fill 6017 to 6047; 0x1781 is 6017.
     */
    public static final int YD_BLE_PROGRESS_CODE_ADD_FP_STEP = 0x00001781;
    public static final int YD_BLE_PROGRESS_CODE_ADD_FP_SUCCESS = 0x00001782;
    public static final int YD_BLE_PROGRESS_CODE_ADD_FP_FAIL = 0x00001783;
    public static final int YD_BLE_PROGRESS_CODE_SYNC_FP_LIST = 0x00001784;
    public static final int YD_BLE_PROGRESS_CODE_SYNC_FP_LIST_FAIL = 0x00001785;
    public static final int YD_BLE_PROGRESS_CODE_DELETE_FP_SUCCESS = 0x0000178a;
    public static final int YD_BLE_PROGRESS_CODE_DELETE_FP_FAIL = 0x0000178b;

    public static final int YD_BLE_PROGRESS_CODE_GET_FP_TEMPLATE_SUCCESS = 0x0000178f;
    public static final int YD_BLE_PROGRESS_CODE_GET_FP_TEMPLATE_FAIL = 0x00001790;

    public static final int YD_BLE_PROGRESS_CODE_CHECK_FP_TEMPLATE_FIAL = 0x00001796;
    public static final int YD_BLE_PROGRESS_CODE_INFORM_SERVER_SAVE_FP_SUCCESS = 0x00001797;
    public static final int YD_BLE_PROGRESS_CODE_INFORM_SERVER_SAVE_FP_FAIL = 0x00001798;
    /**
     * Start of template download is 6035, yet it is declared after success at 6033 and failure at
     * 6034; read the values, not the order.
     */
    public static final int YD_BLE_PROGRESS_CODE_START_DOWNLOAD_FP_TEMPLATE = 0x00001793;
    public static final int YD_BLE_PROGRESS_CODE_DOWNLOAD_FP_TEMPLATE_SUCCESS = 0x00001791;
    public static final int YD_BLE_PROGRESS_CODE_DOWNLOAD_FP_TEMPLATE_FAIL = 0x00001792;
    public static final int YD_BLE_PROGRESS_CODE_SAVE_FP_TEMPLATE_SUCCESS = 0x00001794;
    public static final int YD_BLE_PROGRESS_CODE_SAVE_FP_TEMPLATE_FIAL = 0x00001795;
    public static final int YD_BLE_PROGRESS_CODE_START_SYNC_FP_LIST = 0x00001799;
    public static final int YD_BLE_PROGRESS_CODE_GET_FP_TEMPLATE_PROGRESS = 0x0000179a;
    public static final int YD_BLE_PROGRESS_CODE_TEMOTE_ADD_FP_TEMPLATE_SUCCESS = 0x0000179c;
    public static final int YD_BLE_PROGRESS_CODE_UPLOAD_FP_TEMPLATE_TO_SERVER_SUCCESS = 0x0000179b;

    public static final int YD_BLE_PROGRESS_CODE_UPLOAD_FP_TEMPLATE_TO_SERVER_FAIL = 0x0000179f;

    public static final int YD_BLE_PROGRESS_CODE_UPDATE_FP_SUCCESS = 0x0000179d;
    public static final int YD_BLE_PROGRESS_CODE_UPDATE_FP_FAIL = 0x0000179d;
    public static final int YD_BLE_PROGRESS_CODE_FP_UPDATE_STATUS_TO_SERVER_SUCCESS = 0x0000179e;
    public static final int YD_BLE_GET_PWD_ID_LIST_SUCCESS = 0x000017a4;
    /**
     * 0x17C0 and 0x17C1 are 6080 and 6081.
     */
    public static final int YD_BLE_OPEN_LOCK_SUCCESS_TIME = 0x000017C0;
    public static final int YD_BLE_OPEN_LOCK_CONNECT_SUCCESS_TIME = 0x000017C1;
    /**
     * Face progress codes span 6200 (0x1838) to 6210 (0x1842); the server-status success at 6209
     * is declared before update success at 6208.
     */
    public static final int YD_BLE_PROGRESS_CODE_ADD_FACE_SUCCESS = 0x00001838;
    public static final int YD_BLE_PROGRESS_CODE_ADD_FACE_FAIL = 0x00001839;
    public static final int YD_BLE_PROGRESS_CODE_DOWNLOAD_FACE_TEMPLATE_SUCCESS = 0x0000183a;
    public static final int YD_BLE_PROGRESS_CODE_DOWNLOAD_FACE_TEMPLATE_FAIL = 0x0000183b;
    public static final int YD_BLE_PROGRESS_CODE_SYNC_FACE_LIST = 0x0000183c;
    public static final int YD_BLE_PROGRESS_CODE_SYNC_FACE_LIST_FAIL = 0x0000183d;
    public static final int YD_BLE_PROGRESS_CODE_DELETE_FACE_SUCCESS = 0x0000183e;
    public static final int YD_BLE_PROGRESS_CODE_DELETE_FACE_FAIL = 0x0000183f;
    public static final int YD_BLE_PROGRESS_CODE_FACE_UPDATE_STATUS_TO_SERVER_SUCCESS = 0x00001841;
    public static final int YD_BLE_PROGRESS_CODE_UPDATE_FACE_SUCCESS = 0x00001840;
    public static final int YD_BLE_PROGRESS_CODE_UPDATE_FACE_FAIL = 0x00001842;

    /**
     * Password add, delete and update codes run in pairs from 6310 (0x18A6) to 6315 (0x18AB),
     * success first in each pair.
     */
    public static final int YD_BLE_PROGRESS_CODE_ADD_PWD_SUCCESS = 0x000018a6;
    public static final int YD_BLE_PROGRESS_CODE_ADD_PWD_FAIl = 0x000018a7;


    public static final int YD_BLE_PROGRESS_CODE_DELETE_PWD_SUCCESS = 0x000018a8;
    public static final int YD_BLE_PROGRESS_CODE_DELETE_PWD_FAIl = 0x000018a9;

    public static final int YD_BLE_PROGRESS_CODE_UPDATE_PWD_SUCCESS = 0x000018aa;
    public static final int YD_BLE_PROGRESS_CODE_UPDATE_PWD_FAIl = 0x000018ab;

    /**
     * The NFC list code is 6061 and the NFC id list code is 6060, the reverse of their declaration
     * order.
     */
    public static final int YD_BLE_PROGRESS_CODE_SYNC_NFC_LIST = 0x000017ad;
    public static final int YD_BLE_PROGRESS_CODE_SYNC_NFC_ID_LIST = 0x000017ac;

    /**
     * 0x186A is 6250 and 0x186B is 6251.
     */
    public static final int YD_BLE_PROGRESS_CODE_BATCH_OPT_KEY_SUCCESS = 0x0000186a;
    public static final int YD_BLE_PROGRESS_CODE_BATCH_OPT_KEY_FAIL = 0x0000186b;
    /**
     * Battery and time sync codes interleave: battery success 6048, battery fail 6049, time
     * success 6050, time fail 6051.
     */
    public static final int YD_BLE_ERROR_CODE_SYNC_BATTERY_SUCCESS = 0x000017a0;
    public static final int YD_BLE_ERROR_CODE_SYNC_TIME_SUCCESS = 0x000017a2;
    public static final int YD_BLE_ERROR_CODE_SYNC_BATTERY_FAIL = 0x000017a1;
    public static final int YD_BLE_ERROR_CODE_SYNC_TIME_FAIL = 0x000017a3;

    /**
     * Black NFC list codes are 6064 and 6063, and the NFC list failure at the end is 6062.
     */
    public static final int YD_BLE_ERROR_CODE_SYN_BLACK_NFC_LIST = 0x000017b0;
    public static final int YD_BLE_ERROR_CODE_SYN_BLACK_NFC_LIST_FAILED = 0x000017af;
    public static final int YD_BLE_ERROR_CODE_ADD_NFC_SUCCESS = 0x000017b1;
    public static final int YD_BLE_ERROR_CODE_CANCEL_ADD_NFC_SUCCESS = 0x000017b2;
    public static final int YD_BLE_ERROR_CODE_CONFIG_WIFI_SUCCESS = 0x000017b1;
    public static final int YD_BLE_ERROR_CODE_SYN_NFC_LIST_FAILED = 0x000017ae;

    /**
     * 0x17F2 is 6130.
     */
    public static final int YD_BLE_ERROR_CODE_SEND_ROOM_INFO_FAIL = 0x000017f2;

    /**
     * The three transfer-key handling types are 0, 1 and 2.
     */
    public static final int FETCH_TRANSKEY_DEAL_TYPE_INIT = 0;
    public static final int FETCH_TRANSKEY_DEAL_TYPE_SYNC_HISTORY_TIME = 1;
    public static final int FETCH_TRANSKEY_DEAL_TYPE_SYNC_HISTORY_TIME_DECRYPT = 2;
    /**
     * These are bare file names with no directory part.
     */
    public static final String BlUETOOTH_DEVICE_DATA = "otherbluetooth.data";
    public static final String FILE_BLEKEY_DATA = "blekey.data";
    public static final String FILE_FINGER_PRINT_DATA = "fingprint.data";
    public static final String FILE_BLUE_ADDRESS_NAME = "blueAddress.data";


    /**
     * Lower-case string tags for key kinds; "all" and "black_nfc" sit in the same set as the
     * single kinds.
     */
    public static final String KEYTYPE_BLEKEY = "blekey";
    public static final String KEYTYPE_FP = "fp";
    public static final String KEYTYPE_PWD = "pwd";
    public static final String KEYTYPE_NFC = "nfc";
    public static final String KEYTYPE_FACE = "face";
    public static final String KEYTYPE_ALL = "all";
    public static final String KEYTYPE_BLACK_NFC = "black_nfc";

    /**
     * Modes are numbered 0 to 54 with no gap or repeat across this class, so the next new mode
     * would be 55.
     */
    public static final int YD_BLE_MODE_DEFAULT = 0;
    public static final int YD_BLE_MODE_UNLOCK = 1;
    public static final int YD_BLE_MODE_CONFIG = 2;
    public static final int YD_BLE_MODE_MANAGER_PWD_UPLOAD = 3;
    public static final int YD_BLE_MODE_MANAGER_PWD_ADD = 4;
    public static final int YD_BLE_MODE_MANAGER_PWD_DELETE = 5;
    public static final int YD_BLE_MODE_SYNC_HISTORY = 6;
    public static final int YD_BLE_MODE_BIND_WITHOUT_GATEWAY = 7;
    public static final int YD_BLE_MODE_BIND_WITH_GATEWAY = 8;
    public static final int YD_BLE_MODE_ADJUST_RSSI = 9;
    public static final int YD_BLE_MODE_UPDATE_BLE_KEY_LIST_OF_LOCK = 10;
    public static final int YD_BLE_MODE_GET_BATTERY = 11;
    public static final int YD_BLE_MODE_SILENCE_BIND = 12;
    public static final int YD_BLE_MODE_OPEN_OTA = 13;
    public static final int YD_BLE_MODE_OTA_TRANSFER_DATA = 14;
    public static final int YD_BLE_MODE_GET_FIRMWARE_INFO = 15;
    public static final int YD_BLE_MODE_GET_OTA_ADDRESS = 16;
    public static final int YD_BLE_MODE_CONNECT_LOCK = 17;
    public static final int YD_BLE_MODE_LONG_LINK = 18;
    public static final int YD_BLE_MODE_SYNC_SERVER_TIME_TO_LOCK = 19;
    public static final int YD_BLE_MODE_UPDATE_PWD_TO_LOCK = 20;
    public static final int YD_BLE_MODE_MANAGER_FP_ADD = 21;
    public static final int YD_BLE_MODE_MANAGER_FP_DELETE = 22;
    public static final int YD_BLE_MODE_MANAGER_FP_TEMPLATE_DOWNLOAD = 23;
    public static final int YD_BLE_MODE_MANAGER_FP_UPDATE = 24;
    public static final int YD_BLE_MODE_MANAGER_GET_FP_LIST = 25;
    public static final int YD_BLE_MODE_MASTER_CONTROL_OTA = 26;
    public static final int YD_BLE_MODE_DELETE_BLE_KEY = 27;
    public static final int YD_BLE_MODE_OFFLINE_UNLOCK = 28;
    public static final int YD_BLE_MODE_OFFLINE_GET_BATTERY = 29;
    public static final int YD_BLE_MODE_UPDATE_BLEKEY = 30;
    public static final int YD_BLE_MODE_SYNC_LOCK_VERSION_TO_SERVER = 31;
    public static final int YD_BLE_MODE_GET_CONFIG_FROM_LOCK = 32;
    public static final int YD_BLE_MODE_SET_CONFIG_TO_LOCK = 33;
    public static final int YD_BLE_MODE_UPDATE_NFC_TO_LOCK = 34;
    public static final int YD_BLE_MODE_UPDATE_NFC_TO_SERVER = 35;
    public static final int YD_BLE_MODE_DOWNLOAD_PASS_THROUGH_CMD_TO_LOCK = 36;
    public static final int YD_BLE_MODE_OTA_NEW_API = 37;
    public static final int YD_BLE_MODE_QUIT_OTA_MODE = 38;
    public static final int YD_BLE_MODE_SET_NB_ACTIVE = 39;
    public static final int YD_BLE_MODE_BLE_BIND_NB_LOCK = 40;
    public static final int YD_BLE_MODE_BLE_SEND_ROOM_CARD_INFO = 41;
    public static final int YD_BLE_MODE_MANAGER_BATCH_OPT_KEY = 42;


    //人脸
    /**
     * 新增人脸
     */
    public static final int YD_BLE_MODE_MANAGER_FACE_ADD = 43;
    /**
     * 删除人脸
     */
    public static final int YD_BLE_MODE_MANAGER_FACE_DELETE = 44;
    /**
     * 下载人脸模板
     */
    public static final int YD_BLE_MODE_MANAGER_FACE_TEMPLATE_DOWNLOAD = 45;
    /**
     * 更新人脸状态
     */
    public static final int YD_BLE_MODE_MANAGER_FACE_UPDATE = 46;
    /**
     * 获取人脸列表
     */
    public static final int YD_BLE_MODE_MANAGER_GET_FACE_LIST = 47;

    /**
     * Numbering continues at 48 after the face modes 43 to 47.
     */
    public static final int YD_BLE_MODE_UPDATE_BLACK_NFC_TO_SERVER = 48;
    public static final int YD_BLE_MODE_CONFIG_WIFI = 49;
    public static final int YD_BLE_MODE_ADD_NFC = 50;
    public static final int YD_BLE_MODE_CANCEL_ADD_NFC = 51;
    /**
     * 上传密码
     */
    public static final int YD_BLE_MODE_ADD_PWD = 52;
    /**
     * 上传指纹
     */
    public static final int YD_BLE_MODE_ADD_FP = 53;

    /**
     * 54 is the highest mode value defined here.
     */
    public static final int   YD_BLE_MODE_ADD_FACE=54;


    /**
     * Key operations are numbered 1 to 5.
     */
    public static final int OPERATION_ADD_BLUETOOTH_KEY = 1;
    public static final int OPERATION_DEL_BLUETOOTH_KEY = 2;
    public static final int OPERATION_UPDATE_BLUETOOTH_KEY_TIME  = 3;
    public static final int OPERATION_FROZEN_BLUETOOTH_KEY = 4;
    public static final int OPERATION_UNFROZEN_BLUETOOTH_KEY = 5;


    /**
     * OTA types skip 4 and 5: the values are 1, 2, 3, 6 and 7.
     */
    public static final int OTA_TYPE_APP = 1;
    public static final int OTA_TYPE_MEDIA = 2;
    public static final int OTA_TYPE_ZIGBEE=3;
    public static final int OTA_TYPE_BLE=6;
    public static final int OTA_TYPE_FP=7;
    /**
     * The durations are in seconds: 2 × 3600 = 7200.
     */
    public static final long TIME_TWO_HOUR = 7200;
    /**
     * 7 × 86400 = 604800 seconds.
     */
    public static final long TIME_ONE_WEEK = 604800;
    /**
     * A month here is fixed at 30 days: 30 × 86400 = 2592000 seconds.
     */
    public static final long TIME_ONE_MONTH = 2592000;
    /**
     * 3 × 86400 = 259200 seconds.
     */
    public static final long TIME_THREE_DAY = 259200;

    /**
     * The newer OTA API codes run from 6100 (0x17D4) to 6105 (0x17D9).
     */
    public static final int YD_BLE_ERROR_CODE_OTA_NEW_API_VERIFY = 0x000017d4;
    public static final int YD_BLE_ERROR_CODE_OTA_NEW_API_START_MODE = 0x000017d5;
    public static final int YD_BLE_ERROR_CODE_OTA_NEW_API_SEND_DATA = 0x000017d6;
    public static final int YD_BLE_ERROR_CODE_OTA_NEW_API_END_MODE = 0x000017d7;
    public static final int YD_BLE_ERROR_CODE_OTA_NEW_API_CANCEL = 0x000017d8;
    public static final int YD_BLE_ERROR_CODE_OTA_NEW_API_QUERY = 0x000017d9;

    /**
     * The newer result family starts at 0, so success is 0 here and not the 5000 used by the older
     * family.
     */
    public static final int YD_BLE_NEW_ERROR_CODE_SUCCESS = 0x00000000;
    public static final int YD_BLE_NEW_ERROR_CODE_BUSY = 0x00000001;
    public static final int YD_BLE_NEW_ERROR_CODE_INVALID_PARAM = 0x00000002;
    public static final int YD_BLE_NEW_ERROR_CODE_TIMEOUT = 0x00000003;
    public static final int YD_BLE_NEW_ERROR_CODE_RESET = 0x00000004;
    /**
     * Key store and password codes run from 0x4011 to 0x401C, with deletion refusal separately at
     * 0x4040.
     */
    public static final int YD_BLE_NEW_ERROR_CODE_STORE_FULL = 0x00004011;
    public static final int YD_BLE_NEW_ERROR_CODE_KEY_EXISTED = 0x00004012;
    public static final int YD_BLE_NEW_ERROR_CODE_PERMISSIONS_MISMATCH = 0x00004013;
    public static final int YD_BLE_NEW_ERROR_CODE_INVALID_ID = 0x00004014;
    public static final int YD_BLE_NEW_ERROR_CODE_SENSOR_ERROR = 0x00004015;
    public static final int YD_BLE_NEW_ERROR_CODE_ENTRY_FAILED = 0x00004016;
    public static final int YD_BLE_NEW_ERROR_CODE_CANCEL_ENTRY = 0x00004017;
    public static final int YD_BLE_NEW_ERROR_CODE_SENSOR_BUSY = 0x00004018;
    public static final int YD_BLE_NEW_ERROR_CODE_TOKEN_INVALID = 0x00004019;
    public static final int YD_BLE_NEW_ERROR_CODE_PASSWORD_SAME = 0x0000401A;
    public static final int YD_BLE_NEW_ERROR_CODE_PASSWORD_NOT_ALLOWED = 0x0000401B;
    public static final int YD_BLE_NEW_ERROR_CODE_PASSWORD_EASY = 0x0000401C;
    public static final int YD_BLE_NEW_ERROR_CODE_DELETING_NOT_ALLOWED = 0x00004040;
    /**
     * Fingerprint quality codes are 0x4030, 0x4032 and 0x4033; 0x4031 is not defined.
     */
    public static final int YD_BLE_NEW_ERROR_CODE_LOW_FINGERPRINT_QUALITY = 0x00004030;
    public static final int YD_BLE_NEW_ERROR_CODE_FINGERPRINT_AREA_SMALL = 0x00004032;
    public static final int YD_BLE_NEW_ERROR_CODE_TIME_TOO_MUCH = 0x00004033;
    /**
     * Face codes cover 0x4100 to 0x4106; 0x4102 is declared separately further down.
     */
    public static final int YD_BLE_NEW_ERROR_CODE_FACE_INCORRECT_PERMISSIONS = 0x00004100;
    public static final int YD_BLE_NEW_ERROR_CODE_FACE_INVALID_MEMBER_ID = 0x00004101;
    public static final int YD_BLE_NEW_ERROR_CODE_FACE_FULL = 0x00004103;
    public static final int YD_BLE_NEW_ERROR_CODE_FACE_EXISTED = 0x00004104;
    public static final int YD_BLE_NEW_ERROR_CODE_FACE_REGISTER_TIME_OUT = 0x00004105;
    public static final int YD_BLE_NEW_ERROR_CODE_FACE_INVALID_ID = 0x00004106;

    public static final int YD_BLE_NEW_ERROR_CODE_FACE_SUPERMANAGER_MUST_HAVE_ONE_FACE = 0x00004102;

    /**
     * 0xFFFF is 65535, the generic failure of the newer family.
     */
    public static final int YD_BLE_NEW_ERROR_CODE_FAIL = 0x0000FFFF;

    /**
     * Each array lists model strings for one device family.
     */
    public static final String SUPPORT_WIFI_MODEL_ARR[] = {"DSL-PB25"};
    public static final String D2T2_MODEL_ARR[] = {"DSL-PB01", "DSL-PB02", "DSL-B03", "DSL-B04", "DSL-PB03", "DSL-B05"};
    public static final String D2F_MODEL_ARR[] = {"DSL-BF01", "DSL-B08"};
    /**
     * Its only entry equals D3B_MODEL below.
     */
    public static final String D2B_MODEL_ARR[] = {"DSL-PB09"};
    /**
     * These two entries equal D3N_MODEL and D3NF_MODEL.
     */
    public static final String D3N_MODEL_ARR[] = {"DSL-PB10", "DSL-PB11"};
    /**
     * These three entries equal D5N_MODEL, D5NF_MODEL and D5GF_MODEL below.
     */
    public static final String D5N_MODEL_ARR[] = {"DSL-PB16", "DSL-PB15", "DSL-PB18"};

    //门锁的型号
    public static final String D3B_MODEL = "DSL-PB09";
    /**
     * Single model strings that repeat entries from the family arrays above.
     */
    public static final String D3NF_MODEL = "DSL-PB11";
    public static final String D3N_MODEL = "DSL-PB10";
    public static final String D5N_MODEL = "DSL-PB16";
    public static final String D5GF_MODEL = "DSL-PB18";
    public static final String D5NF_MODEL = "DSL-PB15";


}
