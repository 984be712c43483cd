/*
 * Bridges JavaScript calls from a UZModule web view host to the TTLock lock, gateway and
 * firmware-update SDK clients, and adds a few small UI helpers (alert, vibration, overlay view,
 * launching DemoActivity). Each jsmethod_ reads its arguments from the UZModuleContext, calls a
 * singleton client obtained through getDefault(), and turns every SDK callback into a JSONObject
 * passed to moduleContext.success. The second argument of success is true when a reply ends the
 * exchange and false when more replies follow for the same call. Failures also travel through
 * success, under an "error" or "errorMsg" key. Shared state ties some calls in order:
 * startScanLock fills deviceMap, which initLock reads, and startActivityForResult parks its
 * context in mJsCallback until onActivityResult answers it.
 */
package com.dorrobex.moduleDemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.ttlock.bl.sdk.api.LockDfuClient;
import com.ttlock.bl.sdk.api.TTLockClient;
import com.ttlock.bl.sdk.callback.AddICCardCallback;
import com.ttlock.bl.sdk.callback.ControlLockCallback;
import com.ttlock.bl.sdk.callback.CreateCustomPasscodeCallback;
import com.ttlock.bl.sdk.callback.DeleteICCardCallback;
import com.ttlock.bl.sdk.callback.DeletePasscodeCallback;
import com.ttlock.bl.sdk.callback.DfuCallback;
import com.ttlock.bl.sdk.callback.GetBatteryLevelCallback;
import com.ttlock.bl.sdk.callback.GetOperationLogCallback;
import com.ttlock.bl.sdk.callback.InitLockCallback;
import com.ttlock.bl.sdk.callback.ModifyAdminPasscodeCallback;
import com.ttlock.bl.sdk.callback.ModifyICCardPeriodCallback;
import com.ttlock.bl.sdk.callback.ModifyPasscodeCallback;
import com.ttlock.bl.sdk.callback.ResetLockCallback;
import com.ttlock.bl.sdk.callback.ScanLockCallback;
import com.ttlock.bl.sdk.callback.SetHotelCardSectorCallback;
import com.ttlock.bl.sdk.callback.SetHotelDataCallback;
import com.ttlock.bl.sdk.callback.SetLockConfigCallback;
import com.ttlock.bl.sdk.callback.SetLockTimeCallback;
import com.ttlock.bl.sdk.entity.ControlLockResult;
import com.ttlock.bl.sdk.entity.HotelData;
import com.ttlock.bl.sdk.entity.LockError;
import com.ttlock.bl.sdk.entity.TTLockConfigType;
import com.ttlock.bl.sdk.gateway.api.GatewayClient;
import com.ttlock.bl.sdk.gateway.callback.ConnectCallback;
import com.ttlock.bl.sdk.gateway.callback.InitGatewayCallback;
import com.ttlock.bl.sdk.gateway.callback.ScanGatewayCallback;
import com.ttlock.bl.sdk.gateway.callback.ScanWiFiByGatewayCallback;
import com.ttlock.bl.sdk.gateway.model.ConfigureGatewayInfo;
import com.ttlock.bl.sdk.gateway.model.DeviceInfo;
import com.ttlock.bl.sdk.gateway.model.GatewayError;
import com.ttlock.bl.sdk.gateway.model.WiFi;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIModuleDemo extends UZModule {
    /**
     * Non-null while an alert built by showAlert is open; showAlert refuses to build a second one
     * until the button click or onClean sets it back to null.
     */
    private AlertDialog.Builder mAlert;
    /**
     * Fetched lazily by vibrate and set back to null by stopVibrate, so the next vibrate fetches
     * the system service again.
     */
    private Vibrator mVibrator;
    /**
     * Context of the pending startActivityForResult call, answered later in onActivityResult. Only
     * one is held: a second call replaces the first, so only the latest caller can receive the
     * activity result.
     */
    private UZModuleContext mJsCallback;
    /**
     * Created once by addView and reused on later calls; removeView removes this same instance but
     * keeps the reference.
     */
    private MyTextView mMyTextView;
    /**
     * Locks reported by startScanLock, keyed by the MAC string from getAddress(). A later report
     * of the same MAC replaces the entry, and nothing removes entries. Only initLock reads this
     * map; the other lock methods address a lock by the lockData and lockMac strings passed from
     * JS.
     */
    private final Map<String, ExtendedBluetoothDevice> deviceMap = new HashMap<>();

    public APIModuleDemo(UZWebView webView) {
        super(webView);
    }


    public void jsmethod_showAlert(final UZModuleContext moduleContext) {
        // While an earlier alert is still open, the call returns without sending any reply to JS
        // at all.
        if (mAlert != null) {
            return;
        }
        String msg = moduleContext.optString("msg");
        mAlert = new AlertDialog.Builder(context());
        mAlert.setTitle("这是标题");
        mAlert.setMessage(msg);
        // With cancelling off, back or outside touches cannot close the dialog, so the positive
        // button is the only way out. That button is also the only place that clears mAlert; if
        // the dialog could close any other way, mAlert would stay set and block every later
        // showAlert.
        mAlert.setCancelable(false);
        mAlert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Clearing the guard here lets the next showAlert build a new dialog.
                mAlert = null;
                JSONObject ret = new JSONObject();
                try {
                    // There is a single button, so buttonIndex is always 1.
                    ret.put("buttonIndex", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
        mAlert.show();
    }

    /**
     * Request code that onActivityResult checks so that only results from the DemoActivity
     * launched by jsmethod_startActivityForResult reach mJsCallback.
     */
    static final int ACTIVITY_REQUEST_CODE_A = 100;

    public void jsmethod_startScanGateway(final UZModuleContext moduleContext) {
        Log.d("OMG", "jsmethod_startScanGateway");
        // Each gateway found is sent to JS as one object with name, MAC, RSSI and gateway type.
        // The "gatewayMac" value here is what connectGateway, scanWiFiByGateway and initGateway
        // read under the same key.
        GatewayClient.getDefault().startScanGateway(new ScanGatewayCallback() {

            @Override
            public void onScanGatewaySuccess(ExtendedBluetoothDevice device) {
                Log.d("OMG", "onScanGatewaySuccess" );
                JSONObject ret = new JSONObject();
                try {
                    ret.put("gatewayName", device.getName());
                    ret.put("gatewayMac", device.getAddress());
                    ret.put("RSSI", device.getRssi());
                    ret.put("type", device.getGatewayType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Scan failure is logged and sent to JS under "error", closing the callback, so JS
                // can tell a failed scan from one that finds no gateways.
                Log.d("OMG", "onScanFailed" + errorCode);
                JSONObject ret = new JSONObject();
                try {
                    ret.put("error", errorCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    /**
     * Connects to the gateway whose MAC JS passes as gatewayMac. Success sends connectStatus 1 and
     * closes the callback.
     */
    public void jsmethod_connectGateway(final UZModuleContext moduleContext) {
        String gatewayMac = moduleContext.optString("gatewayMac");
        GatewayClient.getDefault().connectGateway(gatewayMac, new ConnectCallback() {
            @Override
            public void onConnectSuccess(ExtendedBluetoothDevice device) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("connectStatus", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            // Empty handler: a disconnect produces no message to JS, so JS only ever hears of a
            // successful connect.
            @Override
            public void onDisconnected() {

            }
        });
    }

    /**
     * The SDK may report networks in several batches. Each batch is sent with isFinished false and
     * the callback left open; the end of the scan or a failure then sends isFinished true and
     * closes it. JS therefore has to gather WiFiArr across messages until it sees isFinished true.
     */
    public void jsmethod_scanWiFiByGateway(final UZModuleContext moduleContext) {
        String gatewayMac = moduleContext.optString("gatewayMac");
        GatewayClient.getDefault().scanWiFiByGateway(gatewayMac, new ScanWiFiByGatewayCallback() {
            @Override
            public void onScanWiFiByGateway(List<WiFi> wiFiList) {
                JSONObject ret = new JSONObject();
                JSONArray array = new JSONArray();
                // An entry is appended only after both of its fields were set inside the try, so
                // if a put throws, that network is left out and the loop goes on. For example, a
                // batch of three networks becomes a WiFiArr of three {SSID, RSSI} objects.
                for (WiFi wiFi : wiFiList) {
                    JSONObject WiFiObj = new JSONObject();
                    try {
                        WiFiObj.put("SSID", wiFi.getSsid());
                        WiFiObj.put("RSSI", wiFi.getRssi());
                        array.put(WiFiObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    ret.put("WiFiArr", array);
                    ret.put("isFinished", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // false keeps the JS callback registered so the next batch and the final
                // isFinished message can still reach it.
                moduleContext.success(ret, false);
            }

            @Override
            public void onScanWiFiByGatewaySuccess() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("isFinished", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The end of the scan closes the JS callback. onFail also sends a final
                // isFinished true, together with an "error" key.
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(GatewayError gatewayError) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("isFinished", true);
                    ret.put("error", gatewayError.getDescription());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    /**
     * Builds the gateway setup record from JS arguments and reports one closing reply: status true
     * with model, hardware and firmware revisions, or status false with the error description.
     */
    public void jsmethod_initGateway(final UZModuleContext moduleContext) {
        ConfigureGatewayInfo info = new ConfigureGatewayInfo();
        info.uid = moduleContext.optInt("uid");
        info.userPwd = moduleContext.optString("userPwd");
        // When JS omits SSID, the two-argument optString falls back to the literal string "ssid".
        info.ssid = moduleContext.optString("SSID", "ssid");
        info.wifiPwd = moduleContext.optString("wifiPwd");
        // The JS key gatewayMac fills plugName, and gatewayVersion fills plugVersion.
        info.plugName = moduleContext.optString("gatewayMac");
        info.plugVersion = moduleContext.optInt("gatewayVersion");
        GatewayClient.getDefault().initGateway(info, new InitGatewayCallback() {
            @Override
            public void onInitGatewaySuccess(DeviceInfo deviceInfo) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", true);
                    ret.put("modelNum", deviceInfo.getModelNum());
                    ret.put("hardwareRevision", deviceInfo.getHardwareRevision());
                    ret.put("firmwareRevision", deviceInfo.getFirmwareRevision());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(GatewayError gatewayError) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", false);
                    ret.put("error", gatewayError.getDescription());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    public void jsmethod_prepareBTService(final UZModuleContext uzModuleContext) {
        // Sends no reply to JS. The same holds for stopBTService, requestBleEnable and
        // stopScanLock, so JS cannot tell from these calls whether they worked.
        TTLockClient.getDefault().prepareBTService(mContext);
    }

    public void jsmethod_stopBTService(final UZModuleContext uzModuleContext) {
        TTLockClient.getDefault().stopBTService();
    }

    public void jsmethod_isBLEEnabled(final UZModuleContext uzModuleContext) {
        // The SDK answers synchronously here, so the reply is built and sent right away with the
        // callback closed.
        boolean isBLEEnabled = TTLockClient.getDefault().isBLEEnabled(mContext);
        JSONObject ret = new JSONObject();
        try {
            ret.put("isBLEEnabled", isBLEEnabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uzModuleContext.success(ret, true);
    }

    public void jsmethod_requestBleEnable(final UZModuleContext uzModuleContext) {
        // No reply follows the enable request; to learn the outcome, JS can call isBLEEnabled
        // afterwards.
        TTLockClient.getDefault().requestBleEnable(mContext);
    }

    public void jsmethod_startScanLock(final UZModuleContext moduleContext) {
        // Each lock found is stored in deviceMap and sent to JS with the callback kept open, so
        // one call can yield many messages. A failure sends the LockError under "error" and closes
        // the callback.
        TTLockClient.getDefault().startScanLock(new ScanLockCallback() {
            @Override
            public void onScanLockSuccess(ExtendedBluetoothDevice device) {
                // The device is stored before JS is told about it, so any lockMac JS receives from
                // this scan is already in deviceMap when it calls initLock.
                deviceMap.put(device.getAddress(), device);
                JSONObject ret = new JSONObject();
                try {
                    ret.put("lockMac", device.getAddress());
                    ret.put("lockName", device.getName());
                    ret.put("lockVersion", device.getLockVersionJson());
                    // isInited is the inverse of setting mode: a lock reporting isSettingMode true
                    // is sent as isInited false.
                    ret.put("isInited", !device.isSettingMode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, false);
            }

            @Override
            public void onFail(LockError error) {
                JSONObject ret = new JSONObject();
                try {
                    // The LockError object is put as-is, not as a description string as the
                    // gateway failures do with getDescription().
                    ret.put("error", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    public void jsmethod_stopScanLock(final UZModuleContext uzModuleContext) {
        // Only the scan stops; deviceMap keeps every lock found so far, so initLock still works
        // after stopping.
        TTLockClient.getDefault().stopScanLock();
    }

    public void jsmethod_initLock(final UZModuleContext moduleContext) {
        String lockMac = moduleContext.optString("lockMac");
        String hotelInfo = moduleContext.optString("hotelInfo");
        int buildingNumber = moduleContext.optInt("buildingNumber");
        int floorNumber = moduleContext.optInt("floorNumber");
        // This lookup only finds locks that startScanLock has reported since this module instance
        // was created, keyed by the exact MAC string. An unknown MAC is answered with an "error"
        // reply, so JS must pass a lockMac it received as "lockMac" from a scan.
        ExtendedBluetoothDevice device = deviceMap.get(lockMac);
        if (device == null) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("error", "lock not found in scan");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(ret, true);
            return;
        }
        // Hotel data from JS (hotelInfo, buildingNumber, floorNumber) is attached to the scanned
        // device before the SDK initialises it. On success the SDK's lockData string is returned
        // to JS under "lockData", the same key the other lock methods read.
        HotelData data = new HotelData();
        data.setHotelInfo(hotelInfo);
        data.setBuildingNumber(buildingNumber);
        data.setFloorNumber(floorNumber);
        // This changes the device instance held in deviceMap, so the hotel data stays on that
        // entry until a later initLock sets new data.
        device.setHotelData(data);
        Log.d("OMG", "jsmethod_initLock");
        Log.d("OMG", lockMac);
        Log.d("OMG", String.valueOf(device));
        TTLockClient.getDefault().initLock(device, new InitLockCallback() {
            @Override
            public void onInitLockSuccess(String lockData) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("lockData", lockData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(LockError error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("error", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    /**
     * Unlike initLock, this and the lock methods below do not consult deviceMap; the lock is
     * addressed only by the lockData and lockMac strings from JS. Failure here is reported under
     * "error", while most of the following methods use "errorMsg".
     */
    public void jsmethod_resetLock(final UZModuleContext moduleContext) {
        String lockData = moduleContext.optString("lockData");
        String lockMac = moduleContext.optString("lockMac");
        TTLockClient.getDefault().resetLock(lockData, lockMac, new ResetLockCallback() {
            @Override
            public void onResetLockSuccess() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(LockError error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("error", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    /**
     * Sends the new admin passcode to the lock. The success reply carries only success 1; the pwd
     * string the SDK returns is not forwarded to JS.
     */
    public void jsmethod_modifyAdminPasscode(final UZModuleContext moduleContext) {
        String adminPasscode = moduleContext.optString("adminPasscode");
        String lockData = moduleContext.optString("lockData");
        String lockMac = moduleContext.optString("lockMac");
        TTLockClient.getDefault().modifyAdminPasscode(adminPasscode, lockData, lockMac, new ModifyAdminPasscodeCallback() {
            @Override
            public void onModifyAdminPasscodeSuccess(final String pwd) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(LockError error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errorMsg", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    public void jsmethod_controlLock(final UZModuleContext moduleContext) {
        String lockData = moduleContext.optString("lockData");
        String lockMac = moduleContext.optString("lockMac");
        // The first argument is fixed at 3 for every call; JS has no parameter to choose it. On
        // success JS receives only the flag onControlLockSuccess 1, and the ControlLockResult is
        // not forwarded.
        TTLockClient.getDefault().controlLock(3, lockData, lockMac, new ControlLockCallback() {
            @Override
            public void onControlLockSuccess(final ControlLockResult controlLockResult) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("onControlLockSuccess", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(LockError error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errorMsg", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    public void jsmethod_getBatteryLevel(final UZModuleContext moduleContext) {
        String lockData = moduleContext.optString("lockData");
        String lockMac = moduleContext.optString("lockMac");
        // The battery level the SDK reports is forwarded unchanged as electricQuantity; failures
        // go under errorMsg. Both close the callback.
        TTLockClient.getDefault().getBatteryLevel(lockData, lockMac, new GetBatteryLevelCallback() {
            @Override
            public void onGetBatteryLevelSuccess(final int electricQuantity) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("electricQuantity", electricQuantity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(LockError error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errorMsg", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    public void jsmethod_setLockTime(final UZModuleContext moduleContext) {
        long timeValue = moduleContext.optLong("timeValue");
        String lockData = moduleContext.optString("lockData");
        String lockMac = moduleContext.optString("lockMac");
        // timeValue is read as a long and passed on with no unit conversion, so JS must supply it
        // in whatever unit the SDK expects.
        TTLockClient.getDefault().setLockTime(timeValue, lockData, lockMac, new SetLockTimeCallback() {
            @Override
            public void onSetTimeSuccess() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(LockError unlockError) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errorMsg", unlockError);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    public void jsmethod_getOperationLog(final UZModuleContext moduleContext) {
        int type = moduleContext.optInt("type");
        String lockData = moduleContext.optString("lockData");
        String lockMac = moduleContext.optString("lockMac");
        // The numeric type is forwarded as given, and the operation record comes back to JS as the
        // SDK's raw string without any parsing.
        TTLockClient.getDefault().getOperationLog(type, lockData, lockMac, new GetOperationLogCallback() {
            @Override
            public void onGetLogSuccess(final String operateRecord) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("operateRecord", operateRecord);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(LockError error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errorMsg", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    public void jsmethod_createCustomPasscode(final UZModuleContext moduleContext) {
        String customPasscode = moduleContext.optString("customPasscode");
        String lockData = moduleContext.optString("lockData");
        String lockMac = moduleContext.optString("lockMac");
        long startDate = moduleContext.optLong("startDate");
        long endDate = moduleContext.optLong("endDate");
        // The SDK takes the passcode, then the start and end times, then lockData and lockMac, an
        // order different from the one in which they are read above. The dates are longs passed on
        // unchanged, and the password string the SDK returns is not forwarded.
        TTLockClient.getDefault().createCustomPasscode(customPasscode, startDate, endDate, lockData, lockMac, new CreateCustomPasscodeCallback() {
            @Override
            public void onCreateCustomPasscodeSuccess(final String password) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(LockError error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errorMsg", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    public void jsmethod_modifyPasscode(final UZModuleContext moduleContext) {
        String lockData = moduleContext.optString("lockData");
        String lockMac = moduleContext.optString("lockMac");
        String oldPasscode = moduleContext.optString("oldPasscode");
        String newPasscode = moduleContext.optString("newPasscode");
        long startDate = moduleContext.optLong("startDate");
        long endDate = moduleContext.optLong("endDate");
        // Argument order is old passcode, new passcode, start, end, lockData, lockMac; the dates
        // are passed through unchanged and success carries only success 1.
        TTLockClient.getDefault().modifyPasscode(oldPasscode, newPasscode, startDate, endDate, lockData, lockMac, new ModifyPasscodeCallback() {
            @Override
            public void onModifyPasscodeSuccess() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(LockError error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errorMsg", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    public void jsmethod_deletePasscode(final UZModuleContext moduleContext) {
        String lockData = moduleContext.optString("lockData");
        String lockMac = moduleContext.optString("lockMac");
        String passcode = moduleContext.optString("passcode");
        // Success sends success 1; failure sends only errorMsg, without a success 0 flag, unlike
        // deleteICCard and the methods after it.
        TTLockClient.getDefault().deletePasscode(passcode, lockData, lockMac, new DeletePasscodeCallback() {
            @Override
            public void onDeletePasscodeSuccess() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(LockError error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errorMsg", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    public void jsmethod_modifyICCardValidityPeriod(final UZModuleContext moduleContext) {
        String lockData = moduleContext.optString("lockData");
        String lockMac = moduleContext.optString("lockMac");
        String cardNumber = moduleContext.optString("cardNumber");
        long startDate = moduleContext.optLong("startDate");
        long endDate = moduleContext.optLong("endDate");
        // The card number is read as a string and passed after the two dates. Failure sends only
        // errorMsg, with no success 0.
        TTLockClient.getDefault().modifyICCardValidityPeriod(startDate, endDate, cardNumber, lockData, lockMac, new ModifyICCardPeriodCallback() {
            @Override
            public void onModifyICCardPeriodSuccess() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(LockError error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errorMsg", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    public void jsmethod_deleteICCard(final UZModuleContext moduleContext) {
        String lockData = moduleContext.optString("lockData");
        String lockMac = moduleContext.optString("lockMac");
        String cardNumber = moduleContext.optString("cardNumber");
        TTLockClient.getDefault().deleteICCard(cardNumber, lockData, lockMac, new DeleteICCardCallback() {
            @Override
            public void onDeleteICCardSuccess() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(LockError error) {
                JSONObject ret = new JSONObject();
                try {
                    // Here failure carries success 0 together with errorMsg. Since the methods
                    // above send only errorMsg on failure, JS has to test for errorMsg rather than
                    // success 0 if one check should cover all of them.
                    ret.put("success", 0);
                    ret.put("errorMsg", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    public void jsmethod_startDfu(final UZModuleContext moduleContext) {
        String appKey = moduleContext.optString("TTAppkey");
        String accessToken = moduleContext.optString("accessToken");
        int lockId = moduleContext.optInt("lockId");
        String lockData = moduleContext.optString("lockData");
        String lockMac = moduleContext.optString("lockMac");
        // Firmware update runs as a stream: onStatusChanged and onProgressChanged keep the
        // callback open, while onDfuSuccess, onDfuAborted and onError close it. The event name
        // sits under "callback" for success, abort and status changes, but under "status" for
        // progress and error, and onStatusChanged puts an int under "status". JS therefore must
        // check both keys to tell the messages apart.
        LockDfuClient.getDefault().startDfu(mContext, appKey, accessToken, lockId, lockData, lockMac, new DfuCallback() {
            @Override
            public void onDfuSuccess(final String deviceAddress) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("callback", "onDfuSuccess");
                    ret.put("deviceAddress", deviceAddress);
                    ret.put("success", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onStatusChanged(final int status) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("callback", "onStatusChanged");
                    ret.put("status", status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Intermediate status codes keep the callback open so later progress and the final
                // outcome can still be delivered.
                moduleContext.success(ret, false);
            }

            @Override
            public void onDfuAborted(final String deviceAddress) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("callback", "onDfuAborted");
                    ret.put("deviceAddress", deviceAddress);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", "onProgressChanged");
                    ret.put("deviceAddress", deviceAddress);
                    ret.put("percent", percent);
                    // The percentage is sent twice, under "percent" and "process". For example,
                    // 40% on part 1 of 2 arrives as {status:"onProgressChanged", percent:40,
                    // process:40, currentPart:1, partsTotal:2, ...}.
                    ret.put("process", percent);
                    ret.put("speed", speed);
                    ret.put("avgSpeed", avgSpeed);
                    ret.put("currentPart", currentPart);
                    ret.put("partsTotal", partsTotal);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, false);
            }

            @Override
            public void onError(final int error, final String message) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", "onError");
                    ret.put("errorCode", error);
                    ret.put("errorContent", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    public void jsmethod_addICCard(final UZModuleContext moduleContext) {
        String lockData = moduleContext.optString("lockData");
        String lockMac = moduleContext.optString("lockMac");
        long startDate = moduleContext.optLong("startDate");
        long endDate = moduleContext.optLong("endDate");
        // Adding a card takes two stages: onEnterAddMode sends onEnterAddMode 1 with the callback
        // kept open, then either success 1 with cardNum or success 0 with errorMsg closes it. JS
        // therefore receives one message if the call fails at once, or two otherwise.
        TTLockClient.getDefault().addICCard(startDate, endDate, lockData, lockMac, new AddICCardCallback() {
            @Override
            public void onEnterAddMode() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("onEnterAddMode", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, false);
            }

            @Override
            public void onAddICCardSuccess(final long cardNum) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", 1);
                    ret.put("cardNum", cardNum);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(LockError error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", 0);
                    ret.put("errorMsg", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    public void jsmethod_setHotelCardSector(final UZModuleContext moduleContext) {
        String lockData = moduleContext.optString("lockData");
        String sector = moduleContext.optString("sector");
        // This SDK call takes lockData and the sector string but no lockMac, so JS passes no MAC
        // here.
        TTLockClient.getDefault().setHotelCardSector(sector, lockData, new SetHotelCardSectorCallback() {
            @Override
            public void onSetHotelCardSectorSuccess() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(LockError error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", 0);
                    ret.put("errorMsg", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    public void jsmethod_setHotelData(final UZModuleContext moduleContext) {
        String lockData = moduleContext.optString("lockData");
        String hotelInfo = moduleContext.optString("hotelInfo");
        int buildingNumber = moduleContext.optInt("buildingNumber");
        int floorNumber = moduleContext.optInt("floorNumber");
        HotelData data = new HotelData();
        data.setHotelInfo(hotelInfo);
        data.setBuildingNumber(buildingNumber);
        data.setFloorNumber(floorNumber);
        // Builds the same HotelData as initLock, but applies it through lockData to a lock that is
        // already initialised, with no lockMac and no deviceMap lookup.
        TTLockClient.getDefault().setHotelData(data, lockData, new SetHotelDataCallback() {
            @Override
            public void onSetHotelDataSuccess() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(LockError error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", 0);
                    ret.put("errorMsg", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    public void jsmethod_setLockConfig(final UZModuleContext moduleContext) {
        int type = moduleContext.optInt("type");
        boolean on = moduleContext.optBoolean("on");
        String lockData = moduleContext.optString("lockData");
        // The integer from JS is mapped through TTLockConfigType.getInstance before the call, and
        // the reply echoes the type object the SDK returns, not the integer that was sent.
        TTLockClient.getDefault().setLockConfig(TTLockConfigType.getInstance(type), on, lockData, new SetLockConfigCallback() {
            @Override
            public void onSetLockConfigSuccess(TTLockConfigType type) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", 1);
                    ret.put("type", type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFail(LockError error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("success", 0);
                    ret.put("errorMsg", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
    }

    public void jsmethod_startActivity(UZModuleContext moduleContext) {
        // Launches DemoActivity with appParam and sends no reply; results come back only through
        // jsmethod_startActivityForResult.
        Intent intent = new Intent(context(), DemoActivity.class);
        intent.putExtra("appParam", moduleContext.optString("appParam"));
        startActivity(intent);
    }

    public void jsmethod_startActivityForResult(UZModuleContext moduleContext) {
        // The context is saved before launching so onActivityResult can answer this JS call. The
        // needResult extra and ACTIVITY_REQUEST_CODE_A mark this launch as the one whose result is
        // forwarded.
        mJsCallback = moduleContext;
        Intent intent = new Intent(context(), DemoActivity.class);
        intent.putExtra("appParam", moduleContext.optString("appParam"));
        intent.putExtra("needResult", true);
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_A);
    }

    public void jsmethod_vibrate(UZModuleContext moduleContext) {
        try {
            // The Vibrator is fetched once and reused until stopVibrate clears it.
            if (mVibrator == null) {
                mVibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
            }
            // The duration is read from "milliseconds". No reply is sent to JS, even when the call
            // fails.
            mVibrator.vibrate(moduleContext.optLong("milliseconds"));
        } catch (SecurityException e) {
            // A SecurityException is shown as a toast instead of a JS reply, so JS gets no signal
            // either way.
            Toast.makeText(context(), "no vibrate permisson declare", Toast.LENGTH_SHORT).show();
        }
    }

    public void jsmethod_stopVibrate(UZModuleContext moduleContext) {
        // Does nothing if vibrate has not run since the last stop. After cancelling, the reference
        // is dropped so the next vibrate fetches the service again.
        if (mVibrator != null) {
            try {
                mVibrator.cancel();
                mVibrator = null;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public void jsmethod_addView(UZModuleContext moduleContext) {
        int x = moduleContext.optInt("x");
        int y = moduleContext.optInt("y");
        int w = moduleContext.optInt("w");
        int h = moduleContext.optInt("h");
        // A width or height of 0 becomes MATCH_PARENT. For example, w=0 and h=200 gives a view as
        // wide as its parent and 200 tall, placed at leftMargin x and topMargin y.
        if (w == 0) {
            w = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (h == 0) {
            h = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (mMyTextView == null) {
            mMyTextView = new MyTextView(context());
        }
        // The X offset goes from one full parent width (1.0, relative to parent) to 0, with no Y
        // movement, so the view slides in from the right to its final place over the 500 ms set
        // below.
        Animation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        anim.setDuration(500);
        mMyTextView.setAnimation(anim);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.leftMargin = x;
        lp.topMargin = y;
        insertViewToCurWindow(mMyTextView, lp);
    }

    public void jsmethod_removeView(UZModuleContext moduleContext) {
        // The view is removed but the reference is kept, so the next addView reuses the same
        // instance.
        if (mMyTextView != null) {
            removeViewFromCurWindow(mMyTextView);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK result for ACTIVITY_REQUEST_CODE_A is forwarded. Any other result,
        // including a cancel, sends nothing to JS and leaves mJsCallback set.
        if (resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_REQUEST_CODE_A) {
            String result = data.getStringExtra("result");
            if (result != null && mJsCallback != null) {
                try {
                    // The "result" extra must be the text of a JSON object. If parsing throws, the
                    // exception is only printed, JS gets no reply and mJsCallback stays set; it is
                    // cleared only after a reply has gone out.
                    JSONObject ret = new JSONObject(result);
                    mJsCallback.success(ret, true);
                    mJsCallback = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onClean() {
        // Only references are dropped here. Clearing mAlert lets a later showAlert build a new
        // dialog, and clearing mJsCallback means a late activity result is no longer forwarded.
        if (mAlert != null) {
            mAlert = null;
        }
        if (mJsCallback != null) {
            mJsCallback = null;
        }
    }

    /**
     * Overlay view used by addView, with a fixed pink background and a fixed label in black
     * centred text; it keeps no state of its own.
     */
    class MyTextView extends TextView {

        public MyTextView(Context context) {
            super(context);
            this.setBackgroundColor(0xfff0cfd0);
            this.setText("我是自定义View");
            this.setTextColor(Color.BLACK);
            this.setGravity(Gravity.CENTER);
        }

    }

}
