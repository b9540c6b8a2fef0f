/*
 * Gives each RemoteMessengerProtocol callback shown here an empty body, so an observer can extend
 * it and override only the Bluetooth LE events it handles. These events cover scanning,
 * connection, RSSI reads, sent strings and reported device values such as angles, coordinates and
 * versions. The class is concrete, so it can also be instantiated directly as a listener that
 * ignores every event.
 */
package com.zalritra.play.core.remote;

import android.bluetooth.BluetoothGatt;

import com.vise.baseble.model.BluetoothLeDevice;

import java.util.Map;

public class AbstractRemoteMessengerProtocol implements RemoteMessengerProtocol {

    @Override
    public void willBleStartScan() {
    }

    @Override
    public void didBleScanOn() {

    }

    @Override
    public void willBlePauseScan() {

    }

    @Override
    public void didBlePauseScan() {

    }

    @Override
    public void willBleRestartScan() {

    }

    @Override
    public void didBleRestartScan() {

    }

    @Override
    public void didBleScanOff() {

    }

    @Override
    public void didBleDisconnectCurrentPeripheralWithError(Error error) {

    }

    @Override
    public void didBleSendingDataOnTimer() {

    }

    /**
     * RemoteMessenger does not forward this callback, so an override here is never reached through
     * it.
     */
    @Override
    public void willBleReadRSSI() {

    }

    @Override
    public void didBleReadRSSI(BluetoothLeDevice fromBluetoothLeDevice, int rssi) {

    }

    @Override
    public void didBleResponse(BluetoothLeDevice fromBluetoothLeDevice, String aResponse) {

    }

    @Override
    public void didBleRequestFail(BluetoothLeDevice toBluetoothLeDevice) {

    }

    /**
     * advertisementData is a raw Map, so its keys and values are untyped.
     */
    @Override
    public void didBleDiscoverToPeripherals(BluetoothLeDevice peripheral, Map advertisementData, int rssi) {

    }

    @Override
    public void willBleConnectToPeripherals(BluetoothLeDevice peripheral) {

    }

    @Override
    public void didBleConnectedCentral(BluetoothGatt device) {

    }

    @Override
    public void didBleFailToConnectCentral(BluetoothLeDevice peripheral, Error error) {

    }

    @Override
    public void didBleDisconnectCentral(BluetoothLeDevice peripheral, Error error) {

    }

    @Override
    public void didBleGetPume(BluetoothLeDevice fromBluetoothLeDevice, int state) {

    }

    /**
     * Receives four angle values in the order b, l, r, h, the same order RemoteMessenger forwards
     * them in.
     */
    @Override
    public void didBleGetAngle(BluetoothLeDevice fromBluetoothLeDevice, float b, float l, float r, float h) {

    }

    @Override
    public void didBleGetGripper(BluetoothLeDevice fromBluetoothLeDevice, int state) {

    }

    @Override
    public void didBleGetCoordinate(BluetoothLeDevice fromBluetoothLeDevice, float x, float y, float z) {

    }

    @Override
    public void didBleGetUniqueCode(BluetoothLeDevice fromBluetoothLeDevice, String uniqueCode) {

    }
    
    @Override
	public void didBleGetHardVersion(BluetoothLeDevice fromBluetoothLeDevice,
			String version) {
		
	}


	@Override
	public void didBleGetSoftVersion(BluetoothLeDevice fromBluetoothLeDevice,
			String version) {
		
	}


	@Override
	public void didBleGetApiVersion(BluetoothLeDevice fromBluetoothLeDevice,
			String version) {
		
	}
	
	@Override
	public void didBleSendString(BluetoothLeDevice toBluetoothLeDevice,
			String string) {
		
	}

	@Override
	public void didBleSendStringSuccess(BluetoothLeDevice toBluetoothLeDevice,
			String string) {
	}

	/**
	 * isMoving arrives as an int together with a type string; nothing here interprets either
	 * value.
	 */
	@Override
	public void didBleGetIsMoving(BluetoothLeDevice fromBluetoothLeDevice,
								  int isMoving,String type) {
	}

	@Override
	public void didbleTimeIntervalChange() {
		
	}
	@Override
	public void didBleGetPolarCoordinate(
			BluetoothLeDevice fromBluetoothLeDevice, float s, float r, float h) {

		
	}

	/**
	 * Menu and play reports carry a boxed Integer, which can be null, unlike the int state used by
	 * the pump and gripper callbacks.
	 */
	@Override
	public void didBleReportMenu(BluetoothLeDevice fromBluetoothLeDevice,Integer v) {

	}

	@Override
	public void didBleReportPlay(BluetoothLeDevice fromBluetoothLeDevice,Integer v) {

	}
}
