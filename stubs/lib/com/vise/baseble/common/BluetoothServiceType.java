// Small replacement for the outside BLE library (com.vise.baseble), written from the app's calls.
package com.vise.baseble.common;

import java.util.UUID;

/**
 * One GATT service a device advertised. toString gives the service UUID.
 */
public final class BluetoothServiceType {

    private final UUID uuid;

    public BluetoothServiceType(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
