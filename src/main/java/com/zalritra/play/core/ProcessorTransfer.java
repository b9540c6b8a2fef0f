/*
 * Bridges Bluetooth arm events into local state. A process-wide singleton registers one
 * RemoteMessengerProtocol listener with RemoteProcessor, and that listener copies each reported
 * coordinate, angle, version, gripper state and pump state into LocalProcessor, so local readings
 * follow the device. The constructor first gives the app's main Handler to the remote, local and
 * blockly processors, then caches their messengers and registers the listeners. Connection events
 * drive RemoteProcessor directly: on connect it sends reset and report commands, pauses scanning
 * and pulls remote state twice, the second time three seconds later. A stop report from a blockly
 * move triggers the next blockly command.
 */
package com.zalritra.play.core;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import com.zalritra.play.core.blockly.AbstractBlocklyMessengerProtocol;
import com.zalritra.play.core.blockly.BlocklyMessenger;
import com.zalritra.play.core.blockly.BlocklyMessengerProtocol;
import com.zalritra.play.core.blockly.BlocklyProcessor;
import com.zalritra.play.core.local.LocalMessenger;
import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.core.remote.AbstractRemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteMessenger;
import com.zalritra.play.core.remote.RemoteMessengerProtocol;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.IObserver;
import com.zalritra.play.global.LogUtil;
import com.vise.baseble.model.BluetoothLeDevice;

import java.util.Timer;
import java.util.TimerTask;

public class ProcessorTransfer implements IObserver {

    private static final String TAG = "ProcessorTransfer";

    //  single
    private static ProcessorTransfer instance = null;
    /**
     * The instance is created lazily on the first call. Because the constructor registers the
     * listeners, that first call is what starts mirroring BLE events. The constructor also reads
     * Global.mApp.mainHandler, so the app object must already be set by then.
     */
    public static ProcessorTransfer getInstance() {
        if(instance == null) {
            synchronized (ProcessorTransfer.class) {
                if(instance == null) {
                    instance = new ProcessorTransfer();
                }
            }
        }
        return instance;
    }
    private ProcessorTransfer(){
        Handler mainHandler = Global.mApp.mainHandler;
        RemoteProcessor.getInstance().mainHandler = mainHandler;
        LocalProcessor.getInstance().mainHandler = mainHandler;
        BlocklyProcessor.getInstance().mainHandler = mainHandler;

        messenger = RemoteProcessor.getInstance().messenger;
        localMessenger = LocalProcessor.getInstance().localMessenger;
        blocklyMessenger = BlocklyProcessor.getInstance().blocklyMessenger;
        // Field initializers run before this constructor body, so mRemoteMessengerProtocol and
        // mBlocklyMessengerProtocol already exist when they are registered here.
        addAllObserver();
    }

    //  messenger
    public RemoteMessenger messenger;
    public LocalMessenger localMessenger;
    public BlocklyMessenger blocklyMessenger;

    @Override
    public void addAllObserver() {
        LogUtil.d(TAG, "======== transfer addAllObserver");
        RemoteProcessor.getInstance().addObserver(mRemoteMessengerProtocol);
        BlocklyProcessor.getInstance().addObserver(mBlocklyMessengerProtocol);
    }

    @Override
    public void removeAllObserver() {
        RemoteProcessor.getInstance().removeObserver(mRemoteMessengerProtocol);
        BlocklyProcessor.getInstance().removeObserver(mBlocklyMessengerProtocol);
    }

    /**
     * Overrides only the remote callbacks this bridge acts on; every other callback keeps whatever
     * AbstractRemoteMessengerProtocol does.
     */
    RemoteMessengerProtocol mRemoteMessengerProtocol = new AbstractRemoteMessengerProtocol() {
        @Override
        public void didBleGetCoordinate(BluetoothLeDevice fromBluetoothLeDevice, float x, float y, float z) {
            LocalProcessor.getInstance().setXAxisValue(x,null, false);
            LocalProcessor.getInstance().setYAxisValue(y,null, false);
            LocalProcessor.getInstance().setZAxisValue(z,null, false);
        }

        //   recive remote angle
        @Override
        public void didBleGetAngle(BluetoothLeDevice fromBluetoothLeDevice, float b, float l, float r, float h) {
            LocalProcessor.getInstance().setXAngleValue(b, null,false);
            LocalProcessor.getInstance().setYAngleValue(l, null,false);
            LocalProcessor.getInstance().setZAngleValue(r, null,false);
            LocalProcessor.getInstance().setRotateAngleValue(h, null,false);
        }

        //  recive remote PolarCoordinate
        @Override
        public void didBleGetPolarCoordinate(BluetoothLeDevice fromBluetoothLeDevice, float s, float r, float h) {
            LocalProcessor.getInstance().setSPolarValue(s, null, false);
            LocalProcessor.getInstance().setRPolarValue(r, null, false);
            LocalProcessor.getInstance().setZAxisValue(h, null, false); // z 同步
        }

        @Override
        public void didBleGetHardVersion(BluetoothLeDevice fromBluetoothLeDevice, String version) {
            // Reports that Global.kStringIsEmpty flags are ignored, and the field is written only
            // when the value differs. A repeated report therefore leaves the stored version
            // untouched.
            if(!Global.kStringIsEmpty(version)) {
                if(!version.equals(LocalProcessor.getInstance().localCtrlHardVersion)) {
                    LocalProcessor.getInstance().localCtrlHardVersion = version;
                }
            }
        }

        @Override
        public void didBleGetSoftVersion(BluetoothLeDevice fromBluetoothLeDevice, String version) {
            if(!Global.kStringIsEmpty(version)) {
                if(!version.equals(LocalProcessor.getInstance().localCtrlSoftVersion)) {
                    LocalProcessor.getInstance().localCtrlSoftVersion = version;
                }
            }
        }

        @Override
        public void didBleGetUniqueCode(BluetoothLeDevice fromBluetoothLeDevice, String uniqueCode) {
            if(!Global.kStringIsEmpty(uniqueCode)) {
                if(!uniqueCode.equals(LocalProcessor.getInstance().localCtrlUniqueCode)) {
                    // Unlike the hardware and software versions, the unique code is stored through
                    // a setter rather than a direct field write. The log line below runs on every
                    // non-empty report, whether or not the value changed.
                    LocalProcessor.getInstance().setLocalCtrlUniqueCode(uniqueCode);
                }
                LogUtil.i(TAG, "test did get uniq code tran = " + LocalProcessor.getInstance().localCtrlUniqueCode);
            }
        }

        @Override
        public void didBleGetApiVersion(BluetoothLeDevice fromBluetoothLeDevice, String version) {
            if(!Global.kStringIsEmpty(version)) {
                if(!version.equals(LocalProcessor.getInstance().localCtrlApiVersion)) {
                    LocalProcessor.getInstance().setLocalCtrlApiVersion(version);
                }
                LogUtil.i(TAG, "test did get api version tran = " + LocalProcessor.getInstance().localCtrlApiVersion);
            }
        }

        @Override
        public void didBleGetGripper(BluetoothLeDevice fromBluetoothLeDevice, int state) {
            // State 0 clears the gripper flag, and 1 and 2 both set it. Any other value leaves the
            // previous flag in place. For example, a report of 2 arriving after 0 turns the flag
            // on.
            switch (state) {
                case 0:
                    LocalProcessor.getInstance().isLocalGripperOn = false;
                    break;
                case 1:
                case 2:
                    LocalProcessor.getInstance().isLocalGripperOn = true;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void didBleGetIsMoving(BluetoothLeDevice fromBluetoothLeDevice, int isMoving, String type) {
            LogUtil.d(TAG, "======= didBleGetIsMoving isMoving = " + isMoving + ", type = " + type);
            if(isMoving == 0 && "blockly".endsWith(type)) {
                // 机械臂停止后运行下一条 blockly 指令
                BlocklyProcessor.getInstance().runOneBlocklyCmd();
            }
        }

        @Override
        public void didBleDisconnectCurrentPeripheralWithError(Error error) {
            LogUtil.d(TAG, "======= didBleDisconnectCurrentPeripheralWithError");
            RemoteProcessor.getInstance().refreshFromRemoteToLocal();
            RemoteProcessor.getInstance().blePauseScan();
        }

        @Override
        public void didBleConnectedCentral(BluetoothGatt gatt) {
            LogUtil.d(TAG, "======= didBleConnectedCentral");
            RemoteProcessor.getInstance().bleCmdSetResetWithSpeed(30000f, null, null, null);
            RemoteProcessor.getInstance().bleCmdSetReport(false, null, null, null);
            RemoteProcessor.getInstance().blePauseScan();
            RemoteProcessor.getInstance().refreshFromRemoteToLocal();

            // A one-shot Timer repeats the refresh 3000 ms after connecting. run() cancels the
            // timer first, so its background thread ends after this single task. The refresh
            // itself runs on that timer thread rather than through the main Handler.
            final Timer timer = new Timer();
            final TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    RemoteProcessor.getInstance().refreshFromRemoteToLocal();
                }
            };
            timer.schedule(timerTask, 3000);
        }

        @Override
        public void didBleGetPume(BluetoothLeDevice fromBluetoothLeDevice, int state) {
            LogUtil.d(TAG, "======= didBleGetPume state = " + state);
            // Uses the same mapping as the gripper: 0 switches the pump flag off through its
            // setter, 1 or 2 switch it on, and other states are ignored.
            switch (state) {
                case 0:
                    LocalProcessor.getInstance().setLocalPumpeOn(false);
                    break;
                case 1:
                case 2:
                    LocalProcessor.getInstance().setLocalPumpeOn(true);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * An empty subclass: it is registered with BlocklyProcessor but overrides nothing. Every
     * blockly event that reaches it falls through to the empty methods of
     * AbstractBlocklyMessengerProtocol.
     */
    BlocklyMessengerProtocol mBlocklyMessengerProtocol = new AbstractBlocklyMessengerProtocol() {

    };
}
