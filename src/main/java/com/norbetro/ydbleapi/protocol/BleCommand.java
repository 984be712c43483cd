/*
 * Base type for decoded BLE replies, plus the factory that turns a command id and its tag-to-bytes
 * field map into the matching subclass. parseCommand only picks the class; each subclass
 * constructor reads its own tags from the map. The SN_ constants are command ids switched on in
 * parseCommand, and the SNG_ constants are field tags used as map keys. The two sets are separate
 * namespaces, so equal numbers such as 0x20 in both do not clash.
 */
package com.norbetro.ydbleapi.protocol;

import com.norbetro.ydbleapi.util.Logger2;
import java.util.HashMap;

public class BleCommand extends CommandPacket {
    // 构造类
    public BleCommand( ){
        super();
        this.kind = CommandPacket.KIND_BLE_COMMAND;
    }

    public BleCommand(int seqId){
        super(seqId);
        this.kind = CommandPacket.KIND_BLE_COMMAND;
    }
    public byte [] payload;
    public int  cmdId  ;
    public byte[] extraBytes;
    /**
     * Set only by parseCommand, and only for SN_REQUEST_CONFIG_RET: 1 for a SendUuidCommand, 2 for
     * a RequestConfigCommand. It stays 0 for every other class.
     */
    public int parseType;
    
    /**
     * Returns null when cmdId matches no case, so callers must check the result. seqId is passed
     * unchanged to each constructor.
     */
    public static BleCommand parseCommand(int cmdId, HashMap<Integer,byte[]> fieldList, int seqId ){
        BleCommand pCommand = null;
        Logger2.tag("BleCommand").log("parseCommand: cmdid=" + cmdId + " seqId=" + seqId );
        switch (cmdId){
            case  BleCommand.SN_STATE:
                pCommand = new StateCommand(seqId, fieldList);
                break;
            case  BleCommand.SN_UUID:
                pCommand = new UuidCommand(seqId, fieldList);
                break;
            case  BleCommand.SN_CONTROL:
                pCommand = new ControlCommand(seqId, fieldList);
                break;
            case  BleCommand.SN_STATUS:
                pCommand = new StatusCommand(seqId, fieldList);
                break;
            case  BleCommand.SN_CONTROL_RESULT:
                pCommand = new ControlResultCommand(seqId, fieldList);
                break;

            // This branch calls fieldList.containsKey directly, so fieldList must be non-null for
            // this id. For example, a map holding tag 0x01 yields a SendUuidCommand with parseType
            // 1, while an empty map yields a RequestConfigCommand with parseType 2.
            case  BleCommand.SN_REQUEST_CONFIG_RET:
                // 同一指令号：带错误码的是发送uuid的返回，否则是配置信息
                if(fieldList.containsKey(BleCommand.SNG_ERROR_CODE)) {
                    pCommand = new SendUuidCommand(seqId, fieldList);
                    pCommand.parseType = 1;
                    Logger2.tag("BleCommand").log("发送uuid返回");
                }else{
                    pCommand = new RequestConfigCommand(seqId, fieldList);
                    pCommand.parseType = 2;
                    Logger2.tag("BleCommand").log("requestConfigCmd device_sn:" + ((RequestConfigCommand)pCommand).sn );
                }
                break;

            case BleCommand.SN_ENCRYPT_RET:
                // EncryptRetCommand takes cmdId as an argument and stores it as given, which on
                // this path is always SN_ENCRYPT_RET.
                pCommand = new EncryptRetCommand( cmdId, seqId, fieldList);
                break;

            // 0x8B and SN_BATTERY_RET both build an EncryptedDataCommand, which keeps the incoming
            // cmdId so callers can still tell the two apart.
            case 0x8B:
            case BleCommand.SN_BATTERY_RET:
                pCommand = new EncryptedDataCommand( cmdId, seqId, fieldList);
                break;

            case BleCommand.SN_POST_SN_RET:
                pCommand = new PostSnCommand( seqId, fieldList);
                break;

            case BleCommand.SN_POST_BIND_STEP_RET:
                pCommand = new BindStepCommand( seqId, fieldList);
                break;

            case BleCommand.SN_POST_DEVICE_RAW_RET:
                pCommand = new PostDeviceRawCommand( seqId, fieldList);
                break;

            case BleCommand.SN_POST_DEVICE_RET:
                pCommand = new PostDeviceCommand( seqId, fieldList);
                break;
        }
        return pCommand;
    }
    
    public static final int SN_STATE=8;
    public static final int SN_UUID=0x05;
    
    public static final int SN_CONTROL=     0x04;// 控制
    public static final int SN_CONTROL_RESULT=    0xa1;// 控制返回
    
    
    public static final int SN_STATUS=      0x20;// 上报状态


    public static final int SN_REQUEST_CONFIG_RET=0x81;
    public static final int SN_ENCRYPT_RET=0x54;
    public static final int SN_POST_SN_RET=0x90;
    public static final int SN_BATTERY_RET=0x91;
    public static final int SN_POST_BIND_STEP_RET=0xa0;
    public static final int SN_POST_DEVICE_RAW_RET=0x88;
    public static final int SN_POST_DEVICE_RET=0x86;

    public static final int SNG_DATA=                       0x10;// 数据
    public static final int SNG_DEVICE_SN=                  0x23;//锁SN号
    /**
     * Has the same value as SNG_RESULT_CODE (0x1), so constructors that read either constant read
     * the same map entry.
     */
    public static final int SNG_ERROR_CODE=                 0x01;// 加密解密错误码
    public static final int SNG_ENCRYPT_DATA=               0x08;// 加密信道数据
    public static final int SNG_TIMESTAMP=                  0x03;// 锁的时间戳

    public static final int SNG_BIND_STEP=                  0xAC;// 绑定步骤
    public static final int SNG_DEVICE_STATE=               0xAD;// 设备状态
    public static final int SNG_DEVICE_MODEL=               0x20;// 设备型号
    public static final int SNG_DEVICE_MAC=                 0x24;// 设备MAC
    public static final int SNG_HARDWARE_VERSION=           0x33;// 硬件版本
    public static final int SNG_APP_VERSION=                0x34;// APP软件版本
    public static final int SNG_PROTOCOL_VERSION=           0x2E;// 协议版本
    public static final int SNG_ZIGBEE_VERSION=             0x35;// ZIGBEE 版本
    public static final int SNG_HAS_SUPER=                  0x43;// 是否有超级用户
    public static final int SNG_FACTORY_EXTRA_DATA=         0xD2;// 工厂模式下额外数据
    public static final int SNG_RESULT_CODE=                0x1;// 结果代码
    public static final int SNG_UUID=                       0x2;// uuid
    public static final int SNG_FACTORY_STATE=              0x7E;// 设备是否为工厂模式
}
