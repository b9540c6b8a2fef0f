// Small replacement for the outside BLE library (com.vise.baseble), written from the app's calls.
package com.vise.baseble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vise.baseble.callback.IBleCallback;
import com.vise.baseble.callback.IConnectCallback;
import com.vise.baseble.callback.scan.PeriodScanCallback;
import com.vise.baseble.exception.BleException;
import com.vise.baseble.model.BluetoothLeDevice;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans, connects, enables notifications and writes through Android's BLE API. One scan and one
 * GATT connection are kept at a time. Callbacks reach the app on the main looper.
 */
public class ViseBluetooth {

    private static final String TAG = "ViseBluetooth";

    /**
     * Descriptor that switches notifications or indications of a characteristic on.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Scan period in milliseconds used until setScanTimeout is called.
     */
    private static final int DEFAULT_SCAN_TIMEOUT = 10000;

    private static ViseBluetooth instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Context context;
    private volatile BluetoothManager bluetoothManager;

    private int scanTimeout = DEFAULT_SCAN_TIMEOUT;
    private PeriodScanCallback periodScanCallback;
    private Runnable scanTimeoutRunnable;

    private BluetoothGatt bluetoothGatt;
    private IConnectCallback connectCallback;
    private boolean connectCallbackOnMainThread;
    /**
     * True once the services of bluetoothGatt were discovered and onConnectSuccess was sent.
     */
    private boolean connected;
    private volatile IBleCallback<BluetoothGattCharacteristic> writeCallback;
    private final Map<UUID, IBleCallback<BluetoothGattCharacteristic>> notifyCallbacks =
            new ConcurrentHashMap<>();

    public static synchronized ViseBluetooth getInstance() {
        if (instance == null) {
            instance = new ViseBluetooth();
        }
        return instance;
    }

    private ViseBluetooth() {
    }

    /**
     * Must be called before any other method.
     */
    public synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * The system's BluetoothManager, or null before init.
     */
    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    /**
     * Sets how long the next scans run before they stop by themselves. Zero or less means they
     * run until stopScan.
     */
    public synchronized ViseBluetooth setScanTimeout(int scanTimeout) {
        this.scanTimeout = scanTimeout;
        return this;
    }

    /**
     * Starts a scan that reports to callback, stopping any scan already running. Nothing happens
     * when Bluetooth is off.
     */
    public synchronized void startScan(PeriodScanCallback callback) {
        if (callback == null) {
            return;
        }
        if (periodScanCallback != null) {
            stopScan(periodScanCallback);
        }
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            Log.w(TAG, "startScan: Bluetooth is off or init was not called");
            return;
        }
        try {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanner.startScan(null, settings, scanCallback);
        } catch (SecurityException e) {
            Log.e(TAG, "startScan: no permission to scan", e);
            return;
        }
        periodScanCallback = callback;
        callback.setScanning(true);
        if (scanTimeout > 0) {
            scanTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (ViseBluetooth.this) {
                        if (scanTimeoutRunnable != this) {
                            return;
                        }
                        stopScan(callback);
                    }
                    callback.scanTimeout();
                }
            };
            mainHandler.postDelayed(scanTimeoutRunnable, scanTimeout);
        }
    }

    /**
     * Stops the scan of callback if it is the one running. Afterwards callback.isScanning() is
     * false.
     */
    public synchronized void stopScan(PeriodScanCallback callback) {
        if (callback == null) {
            return;
        }
        if (callback == periodScanCallback) {
            if (scanTimeoutRunnable != null) {
                mainHandler.removeCallbacks(scanTimeoutRunnable);
                scanTimeoutRunnable = null;
            }
            periodScanCallback = null;
            BluetoothLeScanner scanner = getScanner();
            if (scanner != null) {
                try {
                    scanner.stopScan(scanCallback);
                } catch (SecurityException e) {
                    Log.e(TAG, "stopScan: no permission to scan", e);
                }
            }
        }
        callback.setScanning(false);
    }

    /**
     * Connects to the device and discovers its services; any earlier connection is closed first.
     * The outcome goes to callback, on the main looper when isMainThread is true and on the
     * Bluetooth binder thread otherwise.
     */
    public synchronized void connect(BluetoothLeDevice bluetoothLeDevice, boolean isMainThread,
                                     IConnectCallback callback) {
        if (bluetoothLeDevice == null || callback == null) {
            return;
        }
        closeGatt();
        BluetoothGatt gatt = null;
        try {
            gatt = bluetoothLeDevice.getDevice().connectGatt(context, false, gattCallback);
        } catch (SecurityException e) {
            Log.e(TAG, "connect: no permission to connect", e);
        }
        if (gatt == null) {
            BleException exception = new BleException("could not connect to " + bluetoothLeDevice.getAddress());
            deliver(isMainThread, () -> callback.onConnectFailure(exception));
            return;
        }
        bluetoothGatt = gatt;
        connectCallback = callback;
        connectCallbackOnMainThread = isMainThread;
        connected = false;
    }

    /**
     * Drops the current connection. The connect callback gets no onDisconnect for it.
     */
    public synchronized void disconnect() {
        closeGatt();
    }

    /**
     * Turns on notifications (or indications when isIndication is true) of characteristic on the
     * current connection and writes its 00002902 descriptor if it has one. Every value the device
     * then sends reaches callback.onSuccess on the main looper. The characteristic handed over
     * there is a copy holding that value, so later values cannot overwrite it before it is read.
     */
    public void enableCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                 IBleCallback<BluetoothGattCharacteristic> callback,
                                                 boolean isIndication) {
        BluetoothGatt gatt = currentGatt();
        if (gatt == null || characteristic == null || callback == null) {
            fail(callback, "enableCharacteristicNotification: not connected");
            return;
        }
        notifyCallbacks.put(characteristic.getUuid(), callback);
        boolean ok;
        try {
            ok = gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (ok && descriptor != null) {
                descriptor.setValue(isIndication
                        ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                ok = gatt.writeDescriptor(descriptor);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "enableCharacteristicNotification: no permission to connect", e);
            ok = false;
        }
        if (!ok) {
            notifyCallbacks.remove(characteristic.getUuid());
            fail(callback, "enableCharacteristicNotification: refused for " + characteristic.getUuid());
        }
    }

    /**
     * Puts data in characteristic and writes it on the current connection. callback hears, on the
     * main looper, when the device has taken it or when the write was refused. Android runs one
     * GATT operation at a time, so a write started while another is pending is refused.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data,
                                    IBleCallback<BluetoothGattCharacteristic> callback) {
        BluetoothGatt gatt = currentGatt();
        if (gatt == null || characteristic == null || data == null) {
            fail(callback, "writeCharacteristic: not connected");
            return;
        }
        writeCallback = callback;
        boolean ok;
        try {
            characteristic.setValue(data);
            ok = gatt.writeCharacteristic(characteristic);
        } catch (SecurityException e) {
            Log.e(TAG, "writeCharacteristic: no permission to connect", e);
            ok = false;
        }
        if (!ok) {
            fail(callback, "writeCharacteristic: refused for " + characteristic.getUuid());
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {

        // BluetoothLeScanner already calls these on the main looper.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            PeriodScanCallback callback;
            synchronized (ViseBluetooth.this) {
                callback = periodScanCallback;
            }
            if (callback == null || result == null || result.getDevice() == null) {
                return;
            }
            ScanRecord record = result.getScanRecord();
            BluetoothLeDevice device = new BluetoothLeDevice(
                    result.getDevice(),
                    record != null ? record.getDeviceName() : null,
                    result.getRssi(),
                    record != null ? record.getBytes() : null,
                    record != null ? record.getServiceUuids() : null);
            callback.onDeviceFound(device);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "scan failed, error " + errorCode);
            synchronized (ViseBluetooth.this) {
                if (periodScanCallback != null) {
                    stopScan(periodScanCallback);
                }
            }
        }
    };

    // Called on a Bluetooth binder thread.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            IConnectCallback callback;
            boolean onMainThread;
            boolean wasConnected;
            synchronized (ViseBluetooth.this) {
                if (gatt != bluetoothGatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    boolean started;
                    try {
                        started = gatt.discoverServices();
                    } catch (SecurityException e) {
                        started = false;
                    }
                    if (started) {
                        return;
                    }
                    status = BluetoothGatt.GATT_FAILURE;
                } else if (newState != BluetoothProfile.STATE_DISCONNECTED
                        && status == BluetoothGatt.GATT_SUCCESS) {
                    return;
                }
                callback = connectCallback;
                onMainThread = connectCallbackOnMainThread;
                wasConnected = connected;
                closeGatt();
            }
            if (wasConnected) {
                deliver(onMainThread, callback::onDisconnect);
            } else {
                BleException exception = new BleException("connection failed, gatt status " + status);
                deliver(onMainThread, () -> callback.onConnectFailure(exception));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            IConnectCallback callback;
            boolean onMainThread;
            synchronized (ViseBluetooth.this) {
                if (gatt != bluetoothGatt || connected) {
                    return;
                }
                callback = connectCallback;
                onMainThread = connectCallbackOnMainThread;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connected = true;
                } else {
                    closeGatt();
                }
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                deliver(onMainThread, () -> callback.onConnectSuccess(gatt, status));
            } else {
                BleException exception = new BleException("service discovery failed, gatt status " + status);
                deliver(onMainThread, () -> callback.onConnectFailure(exception));
            }
        }

        // Android 13 and later call this one.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            deliverNotification(characteristic, value);
        }

        // Android 12 and earlier call this one.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            deliverNotification(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            IBleCallback<BluetoothGattCharacteristic> callback = writeCallback;
            writeCallback = null;
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mainHandler.post(() -> callback.onSuccess(characteristic, status));
            } else {
                fail(callback, "write failed, gatt status " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS
                    || !CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                return;
            }
            IBleCallback<BluetoothGattCharacteristic> callback =
                    notifyCallbacks.remove(descriptor.getCharacteristic().getUuid());
            fail(callback, "enabling notification failed, gatt status " + status);
        }
    };

    private void deliverNotification(BluetoothGattCharacteristic characteristic, byte[] value) {
        IBleCallback<BluetoothGattCharacteristic> callback = notifyCallbacks.get(characteristic.getUuid());
        if (callback == null) {
            return;
        }
        BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(
                characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
        copy.setValue(value != null ? value.clone() : new byte[0]);
        mainHandler.post(() -> callback.onSuccess(copy, BluetoothGatt.GATT_SUCCESS));
    }

    private void fail(IBleCallback<?> callback, String message) {
        if (callback == null) {
            return;
        }
        BleException exception = new BleException(message);
        mainHandler.post(() -> callback.onFailure(exception));
    }

    private void deliver(boolean onMainThread, Runnable runnable) {
        if (onMainThread) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    private synchronized BluetoothGatt currentGatt() {
        return bluetoothGatt;
    }

    /**
     * Disconnects and closes the current GATT client, if any, and forgets its callbacks. A closed
     * client gets no more callbacks. The fields are cleared first, so a state change reported
     * while disconnecting is ignored as coming from an old client.
     */
    private synchronized void closeGatt() {
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        connectCallback = null;
        connected = false;
        writeCallback = null;
        notifyCallbacks.clear();
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException e) {
                Log.e(TAG, "disconnect: no permission to connect", e);
            }
        }
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        return adapter != null ? adapter.getBluetoothLeScanner() : null;
    }
}
