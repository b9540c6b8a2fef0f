// Small replacement for the outside BLE library (com.vise.baseble), written from the app's calls.
package com.vise.baseble.exception;

/**
 * Describes why a BLE operation failed. It is handed to the failure callbacks, never thrown.
 */
public class BleException extends Exception {

    public BleException(String message) {
        super(message);
    }
}
