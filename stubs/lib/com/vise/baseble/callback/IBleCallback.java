// Small replacement for the outside BLE library (com.vise.baseble), written from the app's calls.
package com.vise.baseble.callback;

import com.vise.baseble.exception.BleException;

/**
 * Receives the result of one characteristic operation, or each notified value.
 *
 * @param <T> the object the operation worked on
 */
public interface IBleCallback<T> {

    /**
     * @param status the GATT status, BluetoothGatt.GATT_SUCCESS
     */
    void onSuccess(T t, int status);

    void onFailure(BleException exception);
}
