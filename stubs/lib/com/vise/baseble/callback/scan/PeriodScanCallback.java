// Small replacement for the outside BLE library (com.vise.baseble), written from the app's calls.
package com.vise.baseble.callback.scan;

import com.vise.baseble.model.BluetoothLeDevice;

/**
 * Receives the devices of a scan started with ViseBluetooth.startScan. Both methods are called on
 * the main looper.
 */
public abstract class PeriodScanCallback {

    private volatile boolean scanning;

    /**
     * Called for every advertisement seen, so one device is usually reported many times.
     */
    public abstract void onDeviceFound(BluetoothLeDevice bluetoothLeDevice);

    /**
     * Called when the scan stopped because its period ran out. Not called after stopScan.
     */
    public abstract void scanTimeout();

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Set by ViseBluetooth when it starts or stops the scan for this callback.
     */
    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }
}
