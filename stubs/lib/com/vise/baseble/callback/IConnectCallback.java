// Small replacement for the outside BLE library (com.vise.baseble), written from the app's calls.
package com.vise.baseble.callback;

import android.bluetooth.BluetoothGatt;

import com.vise.baseble.exception.BleException;

/**
 * Receives the outcome of ViseBluetooth.connect.
 */
public interface IConnectCallback {

    /**
     * The link is up and its services have been discovered, so gatt.getServices() is filled.
     */
    void onConnectSuccess(BluetoothGatt gatt, int status);

    /**
     * The connection could not be made or its services could not be discovered.
     */
    void onConnectFailure(BleException exception);

    /**
     * An established link dropped. A disconnect asked for with ViseBluetooth.disconnect() does
     * not come here.
     */
    void onDisconnect();
}
