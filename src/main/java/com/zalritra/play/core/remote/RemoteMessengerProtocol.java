/*
 * Declares the callbacks that report Bluetooth LE scan, connection and disconnection events, RSSI
 * reads and values received from a connected device to a listener. These values include versions,
 * a unique code, four angles, Cartesian and polar coordinates, pump, gripper and moving status,
 * and play, menu and response codes.
 */
package com.zalritra.play.core.remote;

import android.bluetooth.BluetoothGatt;

import com.vise.baseble.model.BluetoothLeDevice;

import java.util.Map;

public interface RemoteMessengerProtocol {

    void willBlePauseScan();

    void didBlePauseScan();

    void willBleRestartScan();

    void didBleRestartScan();

    void didBleScanOff();

    void didBleScanOn();

    void willBleConnectToPeripherals(BluetoothLeDevice bluetoothLeDevice);

    void didBleConnectedCentral(BluetoothGatt gatt);

    /**
     * Carries the device that dropped together with an error; compare
     * didBleDisconnectCurrentPeripheralWithError, which names no device.
     */
    void didBleDisconnectCentral(BluetoothLeDevice bluetoothLeDevice, Error error);

    /**
     * BleWraper calls a method of this name with a null error when the app disconnects on purpose,
     * and with a new Error when the library reports a lost link.
     */
    void didBleDisconnectCurrentPeripheralWithError(Error error);

    /**
     * BleWraper passes the device it was trying to reach and a fresh Error, so no failure detail
     * from the library arrives here.
     */
    void didBleFailToConnectCentral(BluetoothLeDevice deviceModel, Error error);

    /**
     * BleWraper also calls a method of this name with null, null and 0 after dropping a stale
     * peripheral, so the arguments can be empty when the list shrinks.
     */
    void didBleDiscoverToPeripherals(BluetoothLeDevice bluetoothLeDevice, Map advertisementData, int RSSI);

    void willBleStartScan();

    void didBleSendStringSuccess(BluetoothLeDevice bluetoothLeDevice, String str);

    void didBleSendString(BluetoothLeDevice bluetoothLeDevice, String str);

    void willBleReadRSSI();

    void didBleReadRSSI(BluetoothLeDevice bluetoothLeDevice, int RSSI);

    void didbleTimeIntervalChange();

    void didBleSendingDataOnTimer();

    void didBleRequestFail(BluetoothLeDevice bluetoothLeDevice);

    void didBleGetSoftVersion(BluetoothLeDevice bluetoothLeDevice, String softVersion);

    void didBleGetHardVersion(BluetoothLeDevice bluetoothLeDevice, String hardVersion);

    void didBleGetApiVersion(BluetoothLeDevice bluetoothLeDevice, String apiVersion);

    void didBleGetUniqueCode(BluetoothLeDevice bluetoothLeDevice, String uniqueCode);

    void didBleGetAngle(BluetoothLeDevice bluetoothLeDevice, float angle_0, float angle_1, float angle_2, float angle_3);

    void didBleGetCoordinate(BluetoothLeDevice bluetoothLeDevice, float x, float y, float z);

    void didBleGetPolarCoordinate(BluetoothLeDevice bluetoothLeDevice, float s, float r, float h);

    void didBleGetPume(BluetoothLeDevice bluetoothLeDevice, int pumeStatus);

    void didBleGetGripper(BluetoothLeDevice bluetoothLeDevice, int gripperStatus);

    void didBleGetIsMoving(BluetoothLeDevice bluetoothLeDevice, int isMovingStatus, String type);

    void didBleReportPlay(BluetoothLeDevice bluetoothLeDevice, Integer playCode);

    void didBleReportMenu(BluetoothLeDevice bluetoothLeDevice, Integer menuCode);

    void didBleResponse(BluetoothLeDevice bluetoothLeDevice, String responseCode);
}
