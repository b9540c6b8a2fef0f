/*
 * Wraps the ViseBluetooth library to find arms whose advertisement carries the e3ff or e2ff
 * marker, keep a live list of them and hold one connection, reporting each step to messenger.
 * scanOn starts a scan and a 3-second timer that alternately stops the scan, ages devices not
 * heard from and drops stale ones, then restarts it; onDeviceFound fills the per-address maps in
 * between. connectToPeripheral remembers the device and asks the library to connect, and
 * iConnectCallback then records the address and arm type and starts a RemoteMainCtrlService on the
 * connection. messenger must be set before any scan or connection call, because it is used without
 * a null check.
 */
package com.zalritra.play.core.remote.ble;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.zalritra.play.core.local.LocalProcessor;
import com.zalritra.play.core.remote.RemoteMessenger;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.global.Global;
import com.zalritra.play.global.LogUtil;
import com.vise.baseble.ViseBluetooth;
import com.vise.baseble.callback.IConnectCallback;
import com.vise.baseble.callback.scan.PeriodScanCallback;
import com.vise.baseble.common.BluetoothServiceType;
import com.vise.baseble.exception.BleException;
import com.vise.baseble.model.BluetoothLeDevice;
import com.vise.baseble.utils.BleLog;
import com.vise.baseble.utils.BleUtil;
import com.vise.baseble.utils.HexUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class BleWraper {

    private static final String TAG = "BleWraper";

    private Application mApp;
    private ViseBluetooth mViseBluetooth;
    private TimerTask task;
    private Timer scanTimer;
    /**
     * Holds every marked device ever found; _resetScannedData leaves it alone, so deviceName and
     * deviceType still resolve addresses after a rescan or disconnect.
     */
    public Map<String, BluetoothLeDevice> allPeripherals;
    /**
     * scanningPeripherals holds only the devices seen in the current scan round and is cleared at
     * each timer pause; scannedPeripherals is the visible list that survives rounds until a device
     * ages out.
     */
    public Map<String, BluetoothLeDevice> scanningPeripherals;
    public Map<String, BluetoothLeDevice> scannedPeripherals;
    public Map<String, BluetoothLeDevice> connectedPeripherals;
    /**
     * Counts consecutive scan rounds in which a listed device was not seen; it is reset to 0
     * whenever the device is found again.
     */
    public Map<String, Integer> peripheralsTimeouts;
    public Map<String, String> advertisementDatas;
    public Map<String, Integer> RSSIs;
    public RemoteMessenger messenger;
    public RemoteMainCtrlService connectedService;
    public String curUUIDString;

    /**
     * Set by connectToPeripheral and read later by the connect callbacks, so it refers to the most
     * recent connection attempt.
     */
    private BluetoothLeDevice curConnectLeDevice;

    public BleWraper(Application app) {
        mApp = app;
        mViseBluetooth = ViseBluetooth.getInstance();
        mViseBluetooth.init(app);
        // The timer task runs on the Timer's own thread while the scan callback fills the same
        // maps, so concurrent maps are used; they also reject null keys and values.
        allPeripherals = new ConcurrentHashMap<String, BluetoothLeDevice>();
        scanningPeripherals = new ConcurrentHashMap<String, BluetoothLeDevice>();
        scannedPeripherals = new ConcurrentHashMap<String, BluetoothLeDevice>();
        connectedPeripherals = new ConcurrentHashMap<String, BluetoothLeDevice>();
        peripheralsTimeouts = new ConcurrentHashMap<String, Integer>();
        advertisementDatas = new ConcurrentHashMap<String, String>();
        RSSIs = new ConcurrentHashMap<String, Integer>();
    }

    private void _resetScannedData() {
        scanningPeripherals.clear();
        scannedPeripherals.clear();
        connectedPeripherals.clear();
        peripheralsTimeouts.clear();
        advertisementDatas.clear();
        RSSIs.clear();
        curUUIDString = null;
    }

    public boolean canBle() {
        boolean isSupport = BleUtil.isSupportBle(mApp);
        boolean isOpenBle = BleUtil.isBleEnable(mApp);
        LogUtil.i(TAG, "isSupport = " + isSupport + ", isOpenBle = " + isOpenBle);
        return isSupport && isOpenBle;
    }

    public void scanOn() {
        LogUtil.i(TAG, "scan On");
        _resetScannedData();
        messenger.willBleStartScan();
        // Any earlier timer is cancelled before a new one is made, so repeated scanOn calls never
        // leave two timers toggling the scan.
        task = null;
        if (scanTimer != null) {
            scanTimer.purge();
            scanTimer.cancel();
        }
        scanTimer = null;
        task = new TimerTask() {
            @Override
            public void run() {
                // The task alternates every 3 s: a scanning radio is stopped and the list is aged,
                // and a stopped radio is restarted. This gives roughly 3 s of scanning, then 3 s
                // of pause.
                if (periodScanCallback.isScanning()) {
                    LogUtil.i(TAG, "[ble]timer pause scan");
                    mViseBluetooth.stopScan(periodScanCallback);
                    for (BluetoothLeDevice aBluetoothLeDevice : scannedPeripherals.values()) {
                        Integer timeout = Global.integerValueOf(peripheralsTimeouts.get(aBluetoothLeDevice.getAddress()));
                        // Example: a device seen in round 1 and missing in rounds 2 and 3 reaches
                        // timeout 1 and then 2, and is removed at the second missed pause.
                        if (!scanningPeripherals.keySet().contains(aBluetoothLeDevice.getAddress())) {
                            timeout = timeout + 1;
                        } else {
                            timeout = 0;
                        }
                        peripheralsTimeouts.put(aBluetoothLeDevice.getAddress(), timeout);
                    }
                    // Clearing here makes the next round start empty, so scanningPeripherals shows
                    // only what that round reports.
                    scanningPeripherals.clear();
                    // Iterates over a copy of the values so that removing entries inside the loop
                    // does not change the collection being walked.
                    for (BluetoothLeDevice aBluetoothLeDevice : new ArrayList<>(scannedPeripherals.values())) {
                        String address = aBluetoothLeDevice.getAddress();
                        Integer timeout = Global.integerValueOf(peripheralsTimeouts.get(address));

                        BluetoothDevice device = mViseBluetooth.getBluetoothManager().getAdapter().getRemoteDevice(address);
                        int connectState = mViseBluetooth.getBluetoothManager().getConnectionState(device, BluetoothProfile.GATT);

                        // Drop peripherals missed in two or more scan rounds unless they are connected
                        if (timeout >= 2 && BluetoothProfile.STATE_CONNECTED != connectState) {
                            scannedPeripherals.remove(address);
                            messenger.didBleDiscoverToPeripherals(null, null, 0);
                        }
                    }
                    messenger.didBlePauseScan();
                } else {
                    LogUtil.i(TAG, "timer restart scan");
                    mViseBluetooth.setScanTimeout(-1).startScan(periodScanCallback);
                    messenger.didBleRestartScan();
                }
            }
        };
        // A daemon timer does not keep the process alive; the first pause fires 3000 ms after the
        // scan below starts.
        scanTimer = new Timer(true);
        scanTimer.schedule(task, 3000, 3000);
        mViseBluetooth.setScanTimeout(-1).startScan(periodScanCallback);
        messenger.didBleScanOn();
    }

    /**
     * Stops the timer and the radio but keeps all lists and sends no messenger event; resuming
     * means calling scanOn, which clears the lists.
     */
    public void pauseScan() {
        task = null;
        if (scanTimer != null) {
            scanTimer.purge();
            scanTimer.cancel();
        }
        scanTimer = null;
        mViseBluetooth.stopScan(periodScanCallback);
    }

    /**
     * Tears down in this order: control service, scan, connection, lists, then timer; the listener
     * is told only once everything has stopped.
     */
    public void scanOff() {
        LogUtil.i(TAG, "scan Off");
        if (connectedService != null) {
            connectedService.reset();
            connectedService = null;
        }
        mViseBluetooth.stopScan(periodScanCallback);
        mViseBluetooth.disconnect();
        _resetScannedData();
        task = null;
        if (scanTimer != null) {
            scanTimer.purge();
            scanTimer.cancel();
        }
        scanTimer = null;
        messenger.didBleScanOff();
    }

    public boolean isScanning() {
        if (periodScanCallback != null) {
            return periodScanCallback.isScanning();
        } else {
            return false;
        }
    }

    /**
     * Field initializers run before the constructor body whatever their position, so this callback
     * exists by the time scanOn uses it.
     */
    private PeriodScanCallback periodScanCallback = new PeriodScanCallback() {

        @Override
        public void scanTimeout() {
            BleLog.i("scan timeout");
        }

        @Override
        public void onDeviceFound(BluetoothLeDevice bluetoothLeDevice) {
            String address = bluetoothLeDevice.getAddress();
            BluetoothDevice device = mViseBluetooth.getBluetoothManager().getAdapter().getRemoteDevice(address);
            // Devices without a name are ignored entirely, so none of their data reaches any map.
            if (device.getName() != null && device.getName().length() >= 1) {
                StringBuilder sb = new StringBuilder();
                for (BluetoothServiceType service : bluetoothLeDevice.getBluetoothDeviceKnownSupportedServices()) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(service);
                }
                LogUtil.i(TAG, "onDeviceFound  = = " + sb.toString());

                String scanRecordStr = HexUtil.encodeHexStr(bluetoothLeDevice.getScanRecord());
                // Advertisement, timeout and RSSI are stored for every named device, but only
                // marked devices enter the peripheral lists below.
                advertisementDatas.put(address, scanRecordStr);
                peripheralsTimeouts.put(address, 0);
                RSSIs.put(address, bluetoothLeDevice.getRssi());
                // Only uArm devices (e3ff = Swift Pro, e2ff = Swift) are tracked
                if (scanRecordStr.contains("e3ff") || scanRecordStr.contains("e2ff")) {
                    LogUtil.i(TAG, "scanRecordStr = " + scanRecordStr);
                    LogUtil.i(TAG, "onDeviceFound bluetoothLeDevice = " + bluetoothLeDevice);
                    // Checked before the puts, so the listener hears of a device once per stay in
                    // the list; a device that aged out and returns is announced again.
                    boolean isExist = scannedPeripherals.keySet().contains(address);
                    scanningPeripherals.put(address, bluetoothLeDevice);
                    scannedPeripherals.put(address, bluetoothLeDevice);
                    allPeripherals.put(address, bluetoothLeDevice);
                    mViseBluetooth.getBluetoothManager().getConnectionState(device, BluetoothProfile.GATT);

                    if (!isExist) {
                        messenger.didBleDiscoverToPeripherals(bluetoothLeDevice, null, bluetoothLeDevice.getRssi());
                    }

                    String uuid = LocalProcessor.getInstance().entityKeyValueAccessor.get("last_logined_uuid");
                    if (uuid != null && uuid.equals(address)) {
                    }
                }
            }
        }

    };


    public void connectToPeripheral(BluetoothLeDevice bluetoothLeDevice) {
        // Stored so the callbacks can report which device an attempt concerned.
        curConnectLeDevice = bluetoothLeDevice;
        String address = curConnectLeDevice.getAddress();
        BluetoothDevice device = mViseBluetooth.getBluetoothManager().getAdapter().getRemoteDevice(address);
        LogUtil.i(TAG, "001 connecting uuid = " + address);
        mViseBluetooth.getBluetoothManager().getConnectionState(device, BluetoothProfile.GATT);
        mViseBluetooth.connect(bluetoothLeDevice, true, iConnectCallback);
    }

    /**
     * Clears every scan list except allPeripherals and reports a null error, which separates this
     * intentional disconnect from a dropped link.
     */
    public void disconnectToPeripheral(BluetoothLeDevice bluetoothLeDevice) {
        mViseBluetooth.disconnect();
        curUUIDString = null;
        _resetScannedData();
        messenger.didBleDisconnectCurrentPeripheralWithError(null);
    }

    IConnectCallback iConnectCallback = new IConnectCallback() {

        @Override
        public void onConnectSuccess(BluetoothGatt gatt, int status) {
            curUUIDString = gatt.getDevice().getAddress();
            // The address must be in allPeripherals, because a null value makes this concurrent
            // map's put throw; a device that was found by scanning satisfies this.
            connectedPeripherals.put(gatt.getDevice().getAddress(), allPeripherals.get(gatt.getDevice().getAddress()));
            LogUtil.i(TAG, "001 connected uuid = " + curUUIDString);
            // Any earlier control service is reset before it is replaced, so only one service is
            // bound to a connection at a time.
            if (connectedService != null) {
                connectedService.reset();
                connectedService = null;
            }

            // Persists the connected address under last_logined_uuid, the key onDeviceFound reads
            // back.
            LocalProcessor.getInstance().entityKeyValueAccessor.put("last_logined_uuid", curUUIDString);

            // deviceType reads allPeripherals, so the type is found even when a rescan or the
            // scan timer has dropped the address from scannedPeripherals meanwhile.
            RemoteProcessor.getInstance().curConnectedUarmType = deviceType(curUUIDString);

            LogUtil.i(TAG, "002 curConnectedUarmType = " + RemoteProcessor.getInstance().curConnectedUarmType);

            String address = curConnectLeDevice.getAddress();
            mViseBluetooth.getBluetoothManager().getAdapter().getRemoteDevice(address);

            // Overwrites the GATT address with the address of the device that was asked to
            // connect; both are expected to be the same.
            curUUIDString = address;

            connectedService = new RemoteMainCtrlService(gatt);
            // messenger is assigned before start() is called, so the new service already has it
            // when it starts.
            connectedService.messenger = messenger;
            connectedService.start();
            messenger.didBleConnectedCentral(gatt);

        }

        @Override
        public void onConnectFailure(BleException exception) {
            messenger.didBleFailToConnectCentral(curConnectLeDevice, new Error());
        }

        @Override
        public void onDisconnect() {
            // The type is reset before the listener is notified, so the listener already sees
            // UarmType_Unknow.
            RemoteProcessor.getInstance().curConnectedUarmType = RemoteProcessor.UarmType.UarmType_Unknow;
            messenger.didBleDisconnectCurrentPeripheralWithError(new Error());
            if (connectedService != null) {
                connectedService.reset();
                connectedService = null;
            }
            _resetScannedData();
        }
    };

    private void enableBluetooth(Activity activity) {
        BleUtil.enableBluetooth(activity, 1);
    }

    /**
     * UUID must be a key of allPeripherals, or getScanRecord is called on null. e3ff is tested
     * first, so a record holding both markers yields "uArm Swift Pro".
     */
    public String deviceName(String UUID) {
        BluetoothLeDevice bluetoothLeDevice = allPeripherals.get(UUID);
        String scanRecordStr = HexUtil.encodeHexStr(bluetoothLeDevice.getScanRecord());
        String name = "unkonw";
        if (scanRecordStr.contains("e3ff")) {
            name = "uArm Swift Pro";
        } else if (scanRecordStr.contains("e2ff")) {
            name = "uArm Swift";
        }
        return name;
    }

    /**
     * Uses the same marker test and order as deviceName and has the same precondition on UUID; a
     * record with neither marker yields UarmType_Unknow.
     */
    public RemoteProcessor.UarmType deviceType(String UUID) {
        BluetoothLeDevice bluetoothLeDevice = allPeripherals.get(UUID);
        String scanRecordStr = HexUtil.encodeHexStr(bluetoothLeDevice.getScanRecord());
        RemoteProcessor.UarmType type = RemoteProcessor.UarmType.UarmType_Unknow;
        if (scanRecordStr.contains("e3ff")) {
            type = RemoteProcessor.UarmType.UarmType_Pro;
        } else if (scanRecordStr.contains("e2ff")) {
            type = RemoteProcessor.UarmType.UarmType_Swift;
        }
        return type;
    }
}
