/*
 * Connects the app to a robot arm over Bluetooth LE and to a web server over HTTP, through one
 * shared instance. Each bleCmd method builds a command object around mBaseCommandProtocol, fills
 * its fields, sends it, then reports the sent string to observers through messenger. Replies
 * arrive through the same messenger at mRemoteMessengerProtocol, which the constructor registers.
 * Lines containing '@' become Blockly button and sensor events. Other lines are matched to a
 * pending command by sequence number and go to the caller's callback or to a typed messenger
 * event. setmApp must run before any BLE call, because it creates bleWraper, and the HTTP helpers
 * add the login session token kept in LocalProcessor's key-value store.
 */
package com.zalritra.play.core.remote;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalritra.play.core.blockly.BlocklyProcessor;
import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.core.model.ModelPush;
import com.zalritra.play.core.protocol.IResponseDict;
import com.zalritra.play.core.remote.ble.BleWraper;
import com.zalritra.play.core.remote.cmd.BaseCommand;
import com.zalritra.play.core.remote.cmd.BaseSimpleHttpCommand;
import com.zalritra.play.core.remote.cmd.CmdBleMkGetAngle;
import com.zalritra.play.core.remote.cmd.CmdBleMkGetApiVersion;
import com.zalritra.play.core.remote.cmd.CmdBleMkGetCoordinate;
import com.zalritra.play.core.remote.cmd.CmdBleMkGetGripper;
import com.zalritra.play.core.remote.cmd.CmdBleMkGetHardVersion;
import com.zalritra.play.core.remote.cmd.CmdBleMkGetIsMoving;
import com.zalritra.play.core.remote.cmd.CmdBleMkGetPolarCoordinate;
import com.zalritra.play.core.remote.cmd.CmdBleMkGetPump;
import com.zalritra.play.core.remote.cmd.CmdBleMkGetSoftVersion;
import com.zalritra.play.core.remote.cmd.CmdBleMkGetUniqueCode;
import com.zalritra.play.core.remote.cmd.CmdBleMkSetAngle;
import com.zalritra.play.core.remote.cmd.CmdBleMkSetBuzzer;
import com.zalritra.play.core.remote.cmd.CmdBleMkSetGripper;
import com.zalritra.play.core.remote.cmd.CmdBleMkSetMove;
import com.zalritra.play.core.remote.cmd.CmdBleMkSetPolarCoordinate;
import com.zalritra.play.core.remote.cmd.CmdBleMkSetPump;
import com.zalritra.play.core.remote.cmd.CmdBleMkSetRelativeMove;
import com.zalritra.play.core.remote.cmd.CmdBleMkSetReport;
import com.zalritra.play.core.remote.cmd.CmdBleMkSetStop;
import com.zalritra.play.core.remote.cmd.CmdBleSendGcode;
import com.zalritra.play.core.remote.cmd.IBleResponse;
import com.zalritra.play.global.Base64Object;
import com.zalritra.play.global.DataWraper;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.IObserver;
import com.zalritra.play.global.LogUtil;
import com.vise.baseble.ViseBluetooth;
import com.vise.baseble.model.BluetoothLeDevice;
import com.vise.baseble.utils.BleUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing IObserver lets this class attach and detach its own reply listener through
 * addAllObserver and removeAllObserver.
 */
public class RemoteProcessor implements IObserver  {

    /**
     * Created on the first getInstance call, and the constructor registers the reply listener on
     * it.
     */
    private static RemoteProcessor instance;

    private static final String TAG = "RemoteProcessor";

    // Returns the shared RemoteProcessor instance
    public static RemoteProcessor getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (RemoteProcessor.class) {
                if (instance == null) {
                    instance = new RemoteProcessor();
                }
            }
        }
        return instance;
    }

    /**
     * Unknow is the starting value and is set again on disconnect; only Pro changes behaviour
     * here, lowering getMaxZ and raising the reset speed.
     */
    public enum UarmType {
        UarmType_Unknow,
        UarmType_Swift,
        UarmType_Pro
    }

    private Application mApp;
    /**
     * Must be called before the scan, connect and send helpers, since they dereference bleWraper
     * without checking it. Calling it again replaces the wrapper, so the old one's connection and
     * scan list are no longer reachable from here.
     */
    public void setmApp(Application mApp) {
        this.mApp = mApp;
        bleWraper = new BleWraper(mApp);
        // The wrapper gets the same messenger that the senders and the reply listener use, so its
        // events reach the same observers.
        bleWraper.messenger = messenger;
    }

    public BleWraper bleWraper;

    public Handler mainHandler;

    /**
     * Hooks handed to every command: the current BLE send buffer, registration of pending
     * commands, and the shared HTTP client.
     */
    BaseCommand.BaseCommandProtocol mBaseCommandProtocol = new BaseCommand.BaseCommandProtocol() {

        @Override
        public DataWraper currentSendingDataCache() {
            // Returns null when there is no wrapper or no connected service, and logs which of the
            // two was missing.
            DataWraper sendData = null;
            if (bleWraper == null) {
                LogUtil.i(TAG, "bleWraper is null");
            } else if (bleWraper.connectedService == null) {
                LogUtil.i(TAG, "bleWraper.connectedService is null");
            } else {
                sendData = bleWraper.connectedService.sendData;
            }
            return sendData;
        }

        @Override
        public void willSendBleCmd(BaseCommand cmd) {
            // Only commands with isNotify set are tracked, so replies to the others are never
            // dispatched. The key is the sequence number as a decimal string, the same form
            // didBleResponse builds with "" + intSeq, and a later command with the same number
            // replaces the earlier entry.
            if (true == cmd.isNotify) {
                requestingBleCmdDict.put(""+cmd.sequence_number, cmd);
            }
        }

        @Override
        public AsyncHttpClient getAsyncHttpClient() {
            // Every BaseSimpleHttpCommand made by sendHttp and sendFileByHttpPost reaches this one
            // client, while the download and upload methods each build their own.
            return mAsyncHttpClient;
        }
    };


    /**
     * Reply listener, registered on messenger by the constructor and removed by removeAllObserver.
     */
    AbstractRemoteMessengerProtocol mRemoteMessengerProtocol = new AbstractRemoteMessengerProtocol() {

        // Parses a report line into a field map. '@' 4 with 'B' 0 fires the Blockly menu event and
        // didBleReportMenu, and 'B' 1 fires the play event and didBleReportPlay, both passing 'V'.
        // '@' 6 fires the tip-sensor event only when 'V' is 1 and 'N' is 0. For example, '@' 4,
        // 'B' 1, 'V' 2 runs performPlayEvent and then didBleReportPlay(null, 2), and any other '@'
        // value is ignored.
        public void _processResponseOnly(final String aResponse, BluetoothLeDevice fromBluetoothLeDevice) {
            Map<String, Object> paramsDict = Global.gCode2Dict(aResponse);
            Integer response_int_report = Global.integerValueOf(paramsDict.get("@"));
            Integer response_b = Global.integerValueOf(paramsDict.get("B"));
            Integer response_v = Global.integerValueOf(paramsDict.get("V"));
            Integer response_n = Global.integerValueOf(paramsDict.get("N"));
            switch (response_int_report) {
                case 4: {
                    switch (response_b) {
                        case 0: {
                            BlocklyProcessor.getInstance().performMenuEvent();

                            messenger.didBleReportMenu(null, response_v);
                        }
                            ;
                            break;
                        case 1: {
                            BlocklyProcessor.getInstance().performPlayEvent();

                            messenger.didBleReportPlay(null, response_v);
                        }
                            ;
                            break;
                        default:
                            break;
                    }
                };break;
                case 6: {
                    if (1 == response_v && response_n == 0) {
                        BlocklyProcessor.getInstance().performTipSensorEvent();
                    }
                };break;
                default:
                    break;
            }
        }

        @Override
        public void didBleRequestFail(BluetoothLeDevice toBluetoothLeDevice) {

            BlocklyProcessor.getInstance().isCurrentBlocklyMoving = false;

        }

        @Override
        public void didBleResponse(BluetoothLeDevice fromBluetoothLeDevice, final String aResponse) {
            if (aResponse != null) {
                // Lines with '@' are device reports; the others answer a pending command by its sequence number
                if (aResponse.contains("@")) {
                    _processResponseOnly(aResponse, null);
                } else {
                    Map paramsDict = Global.gCode2Dict(aResponse);

                    LogUtil.i(TAG, "paramsDict  = " + paramsDict);

                    // If the reply has no "$" field, such as an empty line, nothing matches, and
                    // the reply is dropped without any callback.
                    Integer intSeq = Global.integerValueOf(paramsDict.get("$"));

                    LogUtil.i(TAG, "Integer intSeq = " + intSeq);

                    // The ternary keeps a reply without '$' from being looked up under the string
                    // "null", which "" + intSeq would produce.
                    BaseCommand cmd = paramsDict.get("$") == null ? null : requestingBleCmdDict.get("" + intSeq);

                    LogUtil.i(TAG, "class = " + cmd + ", response = " + aResponse);

                    if (cmd != null) {
                        // The parsed reply is stored on the command before any callback runs, so
                        // the command carries its answer afterwards.
                        cmd.responseDict = paramsDict;

                        // A caller-supplied iBleResponse takes precedence, and when one is set
                        // none of the typed messenger events below fire for that reply.
                        if (cmd.iBleResponse != null) {
                            cmd.iBleResponse.didResponseDict(paramsDict);
                        } else if (cmd instanceof CmdBleMkSetPump) {

                            // A set-pump reply reports the state that was requested, 1 or 0 from
                            // bleCmdSetPumpe, not a value read from the reply; the set-gripper
                            // branch does the same and passes no device.
                            CmdBleMkSetPump req = (CmdBleMkSetPump)cmd;

                            messenger.didBleGetPume(fromBluetoothLeDevice, req.isOn);
                        } else if (cmd instanceof CmdBleMkGetPump) {

                            // The check looks for 'V' anywhere in the raw reply text, not for a
                            // 'V' key in the parsed map.
                            if (aResponse.contains("V")) {
                                int state = Global.integerValueOf(paramsDict.get("V"));

                                messenger.didBleGetPume(fromBluetoothLeDevice, state);
                            }
                        } else if (cmd instanceof CmdBleMkGetGripper) {

                            if (aResponse.contains("V")) {
                                int state = Global.integerValueOf(paramsDict.get("V"));

                                messenger.didBleGetGripper(fromBluetoothLeDevice, state);
                            }
                        } else if (cmd instanceof CmdBleMkSetGripper) {

                            CmdBleMkSetGripper req = (CmdBleMkSetGripper)cmd;
                            messenger.didBleGetGripper(null, req.isOn);
                        } else if (cmd instanceof CmdBleMkGetAngle) {

                            // Angles are reported only when the reply has an "OK" entry, read from
                            // the B, L, R and H fields. The later branches test the same key with
                            // containsKey.
                            if (paramsDict.get("OK") != null) {
                                float b = Global.floatValueOf(paramsDict.get("B"));
                                float l = Global.floatValueOf(paramsDict.get("L"));
                                float r = Global.floatValueOf(paramsDict.get("R"));
                                float h = Global.floatValueOf(paramsDict.get("H"));

                                messenger.didBleGetAngle(fromBluetoothLeDevice, b, l, r, h);
                            }
                        } else if (cmd instanceof CmdBleMkGetCoordinate) {
                            if (paramsDict.containsKey("OK")) {
                                float x = Global.floatValueOf(paramsDict.get("X"));
                                float y = Global.floatValueOf(paramsDict.get("Y"));
                                float z = Global.floatValueOf(paramsDict.get("Z"));
                                messenger.didBleGetCoordinate(fromBluetoothLeDevice, x, y, z);
                            }
                        } else if (cmd instanceof CmdBleMkGetPolarCoordinate) {
                            if (paramsDict.containsKey("OK")) {
                                float s = Global.floatValueOf(paramsDict.get("S"));
                                float r = Global.floatValueOf(paramsDict.get("R"));
                                float h = Global.floatValueOf(paramsDict.get("H"));
                                messenger.didBleGetPolarCoordinate(fromBluetoothLeDevice, s, r, h);
                            }
                        } else if (cmd instanceof CmdBleMkGetUniqueCode) {
                            if (paramsDict.containsKey("OK")) {
                                String v = (String)paramsDict.get("V");

                                LogUtil.i(TAG, "test did get unique code = " + v);

                                messenger.didBleGetUniqueCode(fromBluetoothLeDevice, v);
                            }
                        } else if (cmd instanceof CmdBleMkGetHardVersion) {
                            if (paramsDict.containsKey("OK")) {
                                String v = (String)paramsDict.get("V");
                                messenger.didBleGetHardVersion(fromBluetoothLeDevice, v);
                            }
                        } else if (cmd instanceof CmdBleMkGetSoftVersion) {
                            if (paramsDict.containsKey("OK")) {
                                String v = (String)paramsDict.get("V");
                                messenger.didBleGetSoftVersion(fromBluetoothLeDevice, v);
                            }
                        } else if (cmd instanceof CmdBleMkGetApiVersion) {
                            if (paramsDict.containsKey("OK")) {
                                String v = (String)paramsDict.get("V");

                                LogUtil.i(TAG, "test did get api version = " + v);

                                messenger.didBleGetApiVersion(fromBluetoothLeDevice, v);
                            }
                        } else if (cmd instanceof CmdBleMkGetIsMoving) {
                            if (paramsDict.containsKey("OK")) {
                                Integer v = Global.integerValueOf(paramsDict.get("V"));
                                // cmd.type is the "type" option given to bleCmdGetIsMoving, passed
                                // back so observers can tell which request this answers.
                                messenger.didBleGetIsMoving(fromBluetoothLeDevice, v, cmd.type);
                            }
                        }

                        // Every matched command is removed, including types with no branch above,
                        // so each pending sequence number is answered at most once. Commands whose
                        // reply never comes, or whose reply lacks '$', stay in the map.
                        requestingBleCmdDict.remove("" + intSeq);
                    }
                }
            }
        }
    };

    /**
     * Pending BLE commands keyed by sequence number string. It is filled by willSendBleCmd and
     * emptied by didBleResponse.
     */
    private Map<String, BaseCommand> requestingBleCmdDict = new HashMap<String, BaseCommand>();

    /**
     * Returns 150 for the Pro type and 250 for every other type, including Unknow.
     */
    public float getMaxZ() {
        float ret = 250;
        if (UarmType.UarmType_Pro == curConnectedUarmType) {
            ret = 150;
        }
        return ret;
    }

    /**
     * Reset to Unknow by bleDisconnectToPeripheral; nothing else in this class assigns it.
     */
    public UarmType curConnectedUarmType = UarmType.UarmType_Unknow;

    public RemoteMessenger messenger = new RemoteMessenger();

    /**
     * Private, so getInstance is the only way to obtain the processor, and the reply listener is
     * registered once per instance.
     */
    private RemoteProcessor() {
        addAllObserver();
    }

    public void addObserver(RemoteMessengerProtocol observer) {
        messenger.addObserver(observer);
    }

    public void removeObserver(RemoteMessengerProtocol observer) {
        messenger.removeObserver(observer);
    }

    public void bleScanningOn() {
        bleWraper.scanOn();
    }

    public void bleScanningOff() {
        bleWraper.scanOff();
    }

    public void blePauseScan() {
        bleWraper.pauseScan();
    }

    /**
     * True only when the device supports BLE and Bluetooth is switched on.
     */
    public boolean bleIsCentralEnable() {
        boolean isSupport = BleUtil.isSupportBle(mApp);
        boolean isOpenBle = BleUtil.isBleEnable(mApp);
        return isSupport && isOpenBle;
    }

    /**
     * Rather than trusting that connectedService exists, this asks the system BluetoothManager for
     * the GATT connection state of the connected service's device address, so a service object
     * that outlived its link reports false.
     */
    public boolean bleConnected() {
        boolean isConnect = false;
        if (bleWraper != null && bleWraper.connectedService != null) {
            BluetoothGatt gatt = bleWraper.connectedService.mBluetoothGatt;
            String uuid = gatt.getDevice().getAddress();
            BluetoothDevice device = ViseBluetooth.getInstance().getBluetoothManager().getAdapter().getRemoteDevice(uuid);
            int connect_state = ViseBluetooth.getInstance().getBluetoothManager().getConnectionState(device, BluetoothProfile.GATT);
            if (BluetoothProfile.STATE_CONNECTED == connect_state) {
                isConnect = true;
            }
        }
        return isConnect;
    }

    public boolean bleScanning() {
        return bleWraper.isScanning();
    }

    /**
     * Returns a new list that the caller may change. It is empty when there is no wrapper or when
     * BLE is unsupported or off, even if the wrapper still holds earlier scan results.
     */
    public List<BluetoothLeDevice> bleScanneds() {
        if (bleWraper == null) {
            return new ArrayList<BluetoothLeDevice>();
        }

        if (bleIsCentralEnable() == false) {
            return new ArrayList<BluetoothLeDevice>();
        }

        return new ArrayList<BluetoothLeDevice>(bleWraper.scannedPeripherals.values());
    }

    public void bleConnectToPeripheral(BluetoothLeDevice bluetoothLeDevice) {
        bleWraper.connectToPeripheral(bluetoothLeDevice);
    }

    /**
     * The type is reset before disconnecting, so getMaxZ and the reset speed fall back to their
     * defaults; getInstance() here is this same object.
     */
    public void bleDisconnectToPeripheral(BluetoothLeDevice bluetoothLeDevice) {
        getInstance().curConnectedUarmType = UarmType.UarmType_Unknow;
        bleWraper.disconnectToPeripheral(bluetoothLeDevice);
    }

    /**
     * Returns an empty string when no wrapper has been created.
     */
    public String deviceName(String UUID) {
        String ret = "";
        if (bleWraper != null) {
            ret = bleWraper.deviceName(UUID);
        }
        return ret;
    }

    /**
     * The same pattern is used by every bleCmd method: bluetoothLeDevice is used only in the
     * didBleSendString announcement, and opt is ignored everywhere except bleCmdGetIsMoving.
     * bodyBleString is read after sendByBLE, so observers see the string the command holds once it
     * has been sent.
     */
    public  void bleCmdSendGcode(String gcode, BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {
        CmdBleSendGcode req = new CmdBleSendGcode(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.gcode = gcode;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }

    public void bleCmdSetBuzzerWithFrequency(float frequency, float duration, BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {
        CmdBleMkSetBuzzer req = new CmdBleMkSetBuzzer(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.frequency = frequency;

        req.duration = duration;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }

    /**
     * opt must not be null here because its size is read; a "type" entry, when present, is copied
     * to the command and comes back in didBleGetIsMoving.
     */
    public void bleCmdGetIsMoving(BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {

        CmdBleMkGetIsMoving req = new CmdBleMkGetIsMoving(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        if (opt.size() > 0) {
            if (opt.get("type") != null) {
                req.type = (String)opt.get("type");
            }
        }

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);

    }

    /**
     * number goes to field n, angle to v and speed to f on the command.
     */
    public void bleCmdSetAngle(float angle, int number, float speed, BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {
        CmdBleMkSetAngle req = new CmdBleMkSetAngle(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.n = number;
        req.v = angle;
        req.f = speed;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }

    /**
     * Absolute target x, y, z with speed v; bleCmdSetResetWithSpeed uses this with the initial
     * coordinates.
     */
    public void bleCmdSetMoveX(float x, float y, float z, float v, BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {
        CmdBleMkSetMove req = new CmdBleMkSetMove(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.x = x;
        req.y = y;
        req.z = z;
        req.v = v;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }


    public void bleCmdSetRelativeMoveX(float x, float y, float z, float v, BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {
        CmdBleMkSetRelativeMove req = new CmdBleMkSetRelativeMove(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.x = x;
        req.y = y;
        req.z = z;
        req.v = v;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }

    public void bleCmdSetPolarCoordinateS(float s, float r, float h, float f, BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {

        CmdBleMkSetPolarCoordinate req = new CmdBleMkSetPolarCoordinate(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.s = s;
        req.r = r;
        req.h = h;

        req.f = f;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);

    }

    public void bleCmdGetPolarCoordinate(BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {
        CmdBleMkGetPolarCoordinate req = new CmdBleMkGetPolarCoordinate(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }

    public void bleCmdGetCoordinate(BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {
        CmdBleMkGetCoordinate req = new CmdBleMkGetCoordinate(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }

    public void bleCmdGetPumpe(BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {
        CmdBleMkGetPump req = new CmdBleMkGetPump(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }

    /**
     * The boolean becomes 1 or 0, and that same value is what didBleResponse later reports as the
     * pump state when no callback is given.
     */
    public void bleCmdSetPumpe(boolean isOn, BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {

        CmdBleMkSetPump req = new CmdBleMkSetPump(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.isOn = isOn ? 1 : 0;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }

    public void bleCmdSetGripper(boolean isOn, BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {
        CmdBleMkSetGripper req = new CmdBleMkSetGripper(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.isOn = isOn ? 1 : 0;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }

    public void bleCmdGetGripper(BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {
        CmdBleMkGetGripper req = new CmdBleMkGetGripper(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }

    public void bleCmdGetApiVersion(BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {

        CmdBleMkGetApiVersion req = new CmdBleMkGetApiVersion(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }

    public void bleCmdGetUniqueCode(BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {
        CmdBleMkGetUniqueCode req = new CmdBleMkGetUniqueCode(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }

    public void bleCmdGetAngle(BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {
        CmdBleMkGetAngle req = new CmdBleMkGetAngle(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }

    public void bleCmdMkSetStop(BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {
        CmdBleMkSetStop req = new CmdBleMkSetStop(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }

    public void bleCmdGetHardVersion(BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {
        CmdBleMkGetHardVersion req = new CmdBleMkGetHardVersion(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }

    public void bleCmdGetSoftVersion(BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {
        CmdBleMkGetSoftVersion req = new CmdBleMkGetSoftVersion(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }



    /**
     * Switches device reports on or off as 1 or 0; the '@' lines handled by _processResponseOnly
     * are these reports.
     */
    public void bleCmdSetReport(boolean isOn, BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {
        CmdBleMkSetReport req = new CmdBleMkSetReport(mBaseCommandProtocol);

        req.iBleResponse = iBleResponse;

        req.isOn = isOn ? 1 : 0;

        req.sendByBLE();

        messenger.didBleSendString(bluetoothLeDevice, req.bodyBleString);
    }

    /**
     * The speed argument is ignored. The move speed is 20, or 30000 when the connected type is
     * Pro.
     */
    public void bleCmdSetResetWithSpeed(float speed, BluetoothLeDevice bluetoothLeDevice, IBleResponse iBleResponse, Map opt) {

        LogUtil.i(TAG, "reset type = " + RemoteProcessor.getInstance().curConnectedUarmType);
        float v = 20;
        
        if (RemoteProcessor.UarmType.UarmType_Pro == RemoteProcessor.getInstance().curConnectedUarmType) {
            v = 30000;
         };

        // Local polar S, R and Z values are set to their initial values before the move is even
        // sent, so the local state shows the reset position regardless of the device's answer.
        LocalProcessor.getInstance().setSPolarValue(Global.s_polar_value_init, null, false);
        LocalProcessor.getInstance().setRPolarValue(Global.r_polar_value_init, null, false);
        LocalProcessor.getInstance().setZAxisValue(Global.z_axis_value_init, null, false);

        // The caller's callback and options go to the move command, so its reply reaches
        // iBleResponse rather than a typed event.
        RemoteProcessor.getInstance().bleCmdSetMoveX(Global.x_axis_value_init, Global.y_axis_value_init, Global.z_axis_value_init, v, bluetoothLeDevice, iBleResponse, opt);
    }

    /**
     * Sends five queries with no device, callback or options. Replies, if the commands are tracked
     * and answered, arrive as the typed messenger events for pump, gripper, angle, API version and
     * unique code.
     */
    public void refreshFromRemoteToLocal() {

        bleCmdGetPumpe(null, null, null);

        bleCmdGetGripper(null, null, null);

        bleCmdGetAngle(null, null, null);

        bleCmdGetApiVersion(null, null, null);

        bleCmdGetUniqueCode(null, null, null);
    }

    /**
     * Each call makes a new command that reaches the shared mAsyncHttpClient through
     * mBaseCommandProtocol; the method string is passed as given, such as "get".
     */
    public void sendHttp(String method, String url, Map headerParams, Map bodyParams, final IResponseDict iResponseDict) {
        BaseSimpleHttpCommand req =  new BaseSimpleHttpCommand(mBaseCommandProtocol);

        req.sendByHttp(method, url, headerParams, bodyParams, iResponseDict);
    }

    public void sendFileByHttpPost(String url, Map params, Map files, final IResponseDict iResponseDict) {
        BaseSimpleHttpCommand req =  new BaseSimpleHttpCommand(mBaseCommandProtocol);

        req.sendFileByHttpPost(url,params,files,iResponseDict);
    }

    public AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();

    /**
     * The request is posted to the app's main handler and uses its own client with a 30 * 1000 ms,
     * that is 30-second, timeout; results go straight to the given handler.
     */
    public void downloadFile(final String url, final TextHttpResponseHandler aTextHttpResponseHandler) {

        Global.mApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {

                AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
                mAsyncHttpClient.setTimeout(30 * 1000);
                mAsyncHttpClient.get(url, aTextHttpResponseHandler);
            }
        });
    }

    /**
     * Sends module=Blockly with the stored session token in the X-LC-Session header and hands the
     * JSON result to the caller unchanged.
     */
    public  void getprojects(final IResponseDict iResponseDict) {
        Map bodyParams = new HashMap();
        bodyParams.put("module", "Blockly");

        Map headerParams = new HashMap();
        String login_session_token = LocalProcessor.getInstance().entityKeyValueAccessor.get("login_session_token");
        headerParams.put("X-LC-Session",login_session_token);


        String url =  Global.server_url + "/api/1.0/getprojects";


        getInstance().sendHttp("get", url, headerParams, bodyParams, iResponseDict);
    }

    /**
     * On success the image is decoded, converted to Base64 and stored under "login_avatar", and
     * then the runnable runs. The runnable runs only when data arrived; failures are only logged
     * and the runnable is not called.
     */
    public void downloadImage(final String url, final Runnable runnable) {
        LogUtil.i(TAG, "download image");
        Global.mApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {

                AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
                mAsyncHttpClient.setTimeout(30 * 1000);
                String[] ss = new String[]{"image/png", "image/jpeg"};
                mAsyncHttpClient.get(url, new BinaryHttpResponseHandler() {


                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

                        if (binaryData != null) {

                            Bitmap bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                            String base64Str = Base64Object.bitmapToBase64(bmp);
                            LogUtil.i(TAG, "did download " + url + ", base64 = " + base64Str);

                            LocalProcessor.getInstance().entityKeyValueAccessor.put("login_avatar", base64Str);

                            runnable.run();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

                        LogUtil.i(TAG, "did download fail = " + error);

                        if (binaryData != null) {
                            LogUtil.i(TAG, "did download bytes = " + new String(binaryData));
                        }

                        if (headers != null) {
                            LogUtil.i(TAG, "did download headers = " + headers);
                        }
                    }
                });
            }
        });
    }

    /**
     * Unlike sendFileByHttpPost, this builds its own client and sets the session header on it
     * directly.
     */
    public void httpCmdUploadAvatar (File file, final IResponseDict iResponseDict) {
        String login_session_token = LocalProcessor.getInstance().entityKeyValueAccessor.get("login_session_token");

        // 创建AsyncHttpClient对象
        AsyncHttpClient client = new AsyncHttpClient();
        // 创建请求参数
        client.addHeader("X-LC-Session", login_session_token);
        RequestParams params = new RequestParams();

        // If the file cannot be added, the caller gets the error and nothing is posted.
        try {
            // 使用文件请求参数
            params.put("file", file);
        } catch (Exception e) {

            LogUtil.i(TAG, "文件不存在----------");
            iResponseDict.didGetResponseJson(null, new Error(e));
            return;
        }

        String urlStr =  Global.server_url + "/api/1.0/uploadavatar";

        // The caller is notified on a 200 status and on failure, but a success callback with any
        // other status only logs, so iResponseDict is never called in that case.
        client.post(urlStr, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // 返回码为200时上传成功

                if (statusCode == 200) {

                    LogUtil.i(TAG, "on upload success 000 = " + binaryData);

                    String s = new String(binaryData);

                    // If the body is not valid JSON, the caller gets a null object and a null
                    // error, the same pair as an empty answer.
                    JSONObject jsonObject = null;
                    try {
                        LogUtil.i(TAG, "on upload success 001 = " + s);
                        jsonObject = new JSONObject(s);
                        LogUtil.i(TAG, "on upload success 002");

                    } catch (Exception e) {
                        LogUtil.i(TAG, "on upload not success 003 = " + e);
                    }
                    iResponseDict.didGetResponseJson(jsonObject, null);
                } else {
                    LogUtil.i(TAG, "on upload not success 004 not 200 ");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
               error.printStackTrace();
               // The Error passed to the caller carries no cause; the throwable is only printed.
               iResponseDict.didGetResponseJson(null, new Error());
            }
        });

    }

    /**
     * Requests the push list for the current language, stores each entry whose msg.alert is a
     * string as a local push, and signals local observers once if any new entry was created.
     */
    public void getPush() {
        String urlStr = Global.server_url + "/api/1.0/message/getpushlist";


        String login_session_token = LocalProcessor.getInstance().entityKeyValueAccessor.get("login_session_token");

        Map bodyParams = new HashMap();

        Map headerParams = new HashMap();
        headerParams.put("X-LC-Session",login_session_token);

        String lan = Global.getCurLan();
        bodyParams.put("lan", lan);

        getInstance().sendHttp("get", urlStr, headerParams, bodyParams, new IResponseDict() {

            @Override
            public void didGetResponseJson(final JSONObject jsonObject, final Error error) {

                LogUtil.i(TAG, "did Get Response Json = " + jsonObject);

                boolean hasNew = false;
                // The do-while(false) block lets the error case break out to the shared hasNew
                // check below without nesting.
                do {
                    if (error != null || jsonObject == null) {
                        break;
                    }

                    String code = "" + Global.getValueFromJson(jsonObject, "code");

                    // The code is turned into a string first, so a numeric 0 and a string "0" both
                    // match, while a missing code becomes "null" and the list is skipped.
                    if ("0".equals(code)) {

                        JSONArray results = (JSONArray)Global.getValueFromJson(jsonObject, "data.results");

                        for (int i = 0; i < results.length(); i++) {
                            JSONObject info = Global.getValueFromJsonArray(results, i);

                            String objectId = (String) Global.getValueFromJson(info, "notificationId");
                            String timeStr = (String) Global.getValueFromJson(info, "pushedAt");

                            // Every 'T' in the timestamp is replaced by a space so the text can be
                            // parsed with the pattern yyyy-MM-dd HH:mm:ss.
                            timeStr = timeStr.replace("T", " ");

                            Date time = Global.parseDateStr(timeStr, "yyyy-MM-dd HH:mm:ss");
                            LogUtil.i(TAG, "pushedAtDate = " + time);

                            if (Global.getValueFromJson(info, "msg.alert") != null
                                    && Global.getValueFromJson(info, "msg.alert") instanceof String
                                    ) {
                                String alert = (String) Global.getValueFromJson(info, "msg.alert");
                                String title = (String) Global.getValueFromJson(info, "msg.title");

                                LogUtil.i(TAG, "alert = " + alert);
                                LogUtil.i(TAG, "title = " + title);

                                JSONArray lans = (JSONArray)Global.getValueFromJson(info, "where.query.language");

                                LogUtil.i(TAG, "lans = " + lans);

                                // The language is the first entry of where.query.language, or "en"
                                // when the list is missing or empty or its first entry cannot be
                                // read.
                                String lan = "en";
                                if (lans == null || lans.length() == 0) {
                                    lan = "en";
                                } else {
                                    LogUtil.i(TAG, "lans class = " + lans.getClass().toString());
                                    try {
                                       lan = (String)lans.get(0);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                LogUtil.i(TAG, "lan = " + lan);

                                ModelPush newModelPush = LocalProcessor.getInstance().entityPushAccessor.createEntityPushWithTitle( title, null ,  lan,  alert,  objectId, time);

                                // A non-null result counts as new; one new entry is enough to
                                // trigger the update below.
                                if (newModelPush != null) {
                                    hasNew = true;
                                }
                            }
                        }
                    }
                } while (false);

                if (hasNew) {

                    // The flag is written as "1" and observers are notified only when at least one
                    // entry was created in this response.
                    LocalProcessor.getInstance().entityKeyValueAccessor.put("push_latest_id", "1");
                    LocalProcessor.getInstance().localMessenger.didLocalPushsUpdated();
                }
            }
        });
    }

    @Override
    public void addAllObserver() {
        messenger.addObserver(mRemoteMessengerProtocol);
    }

    @Override
    public void removeAllObserver() {
        messenger.removeObserver(mRemoteMessengerProtocol);
    }

}
