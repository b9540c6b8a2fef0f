// Small replacement for the outside BLE library (com.vise.baseble), written from the app's calls.
package com.vise.baseble.model;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.vise.baseble.common.BluetoothServiceType;

import java.util.ArrayList;
import java.util.List;

/**
 * One scan result: the device with its address, advertised name, RSSI and raw advertisement bytes.
 */
public class BluetoothLeDevice {

    private final BluetoothDevice device;
    private final String address;
    private final String name;
    private final int rssi;
    private final byte[] scanRecord;
    private final List<BluetoothServiceType> services = new ArrayList<>();

    /**
     * @param name the name in the advertisement, or null
     * @param scanRecord the raw advertisement bytes; null is kept as an empty array
     * @param serviceUuids the service UUIDs in the advertisement, or null
     */
    public BluetoothLeDevice(BluetoothDevice device, String name, int rssi, byte[] scanRecord,
                             List<ParcelUuid> serviceUuids) {
        this.device = device;
        this.address = device.getAddress();
        this.name = name;
        this.rssi = rssi;
        this.scanRecord = scanRecord != null ? scanRecord : new byte[0];
        if (serviceUuids != null) {
            for (ParcelUuid uuid : serviceUuids) {
                services.add(new BluetoothServiceType(uuid.getUuid()));
            }
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    /**
     * The services the device listed in its advertisement. Empty when it listed none.
     */
    public List<BluetoothServiceType> getBluetoothDeviceKnownSupportedServices() {
        return services;
    }

    @Override
    public String toString() {
        return "BluetoothLeDevice{name=" + name + ", address=" + address + ", rssi=" + rssi + "}";
    }
}
