/*
 * Broadcasts Bluetooth LE events. Each protocol callback it implements wraps the same call and
 * arguments in an InnerRuner and hands it to perform, which runs it on every non-null entry of the
 * observers collection inherited from Messenger. Delivery is synchronous, on the caller's thread,
 * in the order of that collection. Parameters are declared final so the anonymous runners can
 * capture them. willBleReadRSSI is the one callback that is not forwarded.
 */
package com.zalritra.play.core.remote;

import android.bluetooth.BluetoothGatt;

import com.zalritra.play.global.Messenger;
import com.vise.baseble.model.BluetoothLeDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RemoteMessenger extends Messenger implements
		RemoteMessengerProtocol {

	/**
	 * One callback invocation, packaged so that perform can replay it against each observer in
	 * turn.
	 */
	public interface InnerRuner {
		public void doSomething(RemoteMessengerProtocol observer);
	}

	/**
	 * Public entry point, so callers can also broadcast a protocol call this class does not
	 * forward itself, such as willBleReadRSSI.
	 */
	public void perform(InnerRuner innerRuner) {
		_perform(innerRuner);
	}

	private void _perform(InnerRuner innerRuner) {
		// Iterating over a copy means observers added or removed while a callback runs neither
		// change the current pass nor disturb the iteration.
		List<RemoteMessengerProtocol> allObservers = new ArrayList<RemoteMessengerProtocol>(
				observers);
		for (RemoteMessengerProtocol observer : allObservers) {
			// Null entries are skipped, so the runner never receives a null observer.
			if (observer != null) {
				innerRuner.doSomething(observer);
			}
		}
	}

	@Override
	public void willBleStartScan() {
		// Every wrapper below follows this pattern: the runner calls the same method on the
		// observer with unchanged arguments.
		perform(new InnerRuner() {
			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.willBleStartScan();
			}
		});
	}

	@Override
	public void didBleScanOn() {
		perform(new InnerRuner() {
			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleScanOn();
			}
		});
	}

	@Override
	public void willBlePauseScan() {
		perform(new InnerRuner() {
			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.willBlePauseScan();
			}
		});
	}

	@Override
	public void didBlePauseScan() {
		perform(new InnerRuner() {
			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBlePauseScan();
			}
		});
	}

	@Override
	public void willBleRestartScan() {
		perform(new InnerRuner() {
			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.willBleRestartScan();
			}
		});
	}

	@Override
	public void didBleRestartScan() {
		perform(new InnerRuner() {
			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleRestartScan();
			}
		});
	}

	@Override
	public void didBleScanOff() {
		perform(new InnerRuner() {
			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleScanOff();
			}
		});
	}

	/**
	 * The Error is passed through as is; the forwarding does not inspect it.
	 */
	@Override
	public void didBleDisconnectCurrentPeripheralWithError(final Error error) {
		perform(new InnerRuner() {
			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleDisconnectCurrentPeripheralWithError(error);
			}
		});
	}

	@Override
	public void didBleSendingDataOnTimer() {
		perform(new InnerRuner() {
			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleSendingDataOnTimer();
			}
		});
	}

	/**
	 * The body is empty, so observers never receive willBleReadRSSI through this messenger.
	 */
	@Override
	public void willBleReadRSSI() {
	}

	@Override
	public void didBleReadRSSI(
			final BluetoothLeDevice fromBluetoothLeDevice, final int rssi) {
		perform(new InnerRuner() {
			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleReadRSSI(fromBluetoothLeDevice, rssi);
			}
		});
	}

	/**
	 * The same advertisement Map reference is passed to each observer in turn.
	 */
	@Override
	public void didBleDiscoverToPeripherals(
			final BluetoothLeDevice peripheral,
			final Map advertisementData, final int rssi) {
		perform(new InnerRuner() {
			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleDiscoverToPeripherals(peripheral,
						advertisementData, rssi);
			}
		});
	}

	@Override
	public void willBleConnectToPeripherals(
			final BluetoothLeDevice peripheral) {
		perform(new InnerRuner() {
			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.willBleConnectToPeripherals(peripheral);
			}
		});

	}

	@Override
	public void didBleConnectedCentral(final BluetoothGatt device) {
		perform(new InnerRuner() {
			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleConnectedCentral(device);
			}
		});
	}

	@Override
	public void didBleFailToConnectCentral(
			final BluetoothLeDevice peripheral, final Error error) {
		perform(new InnerRuner() {
			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleFailToConnectCentral(peripheral, error);
			}
		});
	}

	@Override
	public void didBleDisconnectCentral(final BluetoothLeDevice peripheral,
			final Error error) {
		perform(new InnerRuner() {
			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleDisconnectCentral(peripheral, error);
			}
		});
	}

	@Override
	public void didBleResponse(final BluetoothLeDevice fromBluetoothLeDevice,
			final String aResponse) {
		perform(new InnerRuner() {
			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleResponse(fromBluetoothLeDevice, aResponse);
			}
		});
	}

	@Override
	public void didBleRequestFail(BluetoothLeDevice toBluetoothLeDevice) {
		// toBluetoothLeDevice is captured as effectively final, so reassigning it in this method
		// would stop the runner compiling.
		perform(new InnerRuner() {
			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleRequestFail(toBluetoothLeDevice);
			}
		});
	}

	@Override
	public void didBleGetPume(final BluetoothLeDevice fromBluetoothLeDevice,
			final int state) {
		perform(new InnerRuner() {

			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleGetPume(fromBluetoothLeDevice, state);
			}
		});
	}

	@Override
	public void didBleGetGripper(final BluetoothLeDevice fromBluetoothLeDevice,
			final int state) {
		perform(new InnerRuner() {

			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleGetGripper(fromBluetoothLeDevice, state);
			}
		});

	}

	@Override
	public void didBleGetAngle(final BluetoothLeDevice fromBluetoothLeDevice,
			final float b, final float l, final float r, final float h) {
		// The angles keep their order b, l, r, h in the forwarded call.
		perform(new InnerRuner() {

			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleGetAngle(fromBluetoothLeDevice, b, l, r, h);
			}
		});
	}

	@Override
	public void didBleGetCoordinate(final BluetoothLeDevice fromBluetoothLeDevice,
			final float x, final float y, final float z) {
		perform(new InnerRuner() {

			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleGetCoordinate(fromBluetoothLeDevice, x, y, z);
			}
		});
	}

	@Override
	public void didBleGetUniqueCode(
			final BluetoothLeDevice fromBluetoothLeDevice, final String uniqueCode) {
		perform(new InnerRuner() {

			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleGetUniqueCode(fromBluetoothLeDevice, uniqueCode);
			}
		});

	}

	@Override
	public void didBleGetHardVersion(
			final BluetoothLeDevice fromBluetoothLeDevice, final String version) {
		perform(new InnerRuner() {

			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleGetHardVersion(fromBluetoothLeDevice, version);
			}
		});

	}

	@Override
	public void didBleGetSoftVersion(
			final BluetoothLeDevice fromBluetoothLeDevice, final String version) {
		perform(new InnerRuner() {

			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleGetSoftVersion(fromBluetoothLeDevice, version);
			}
		});

	}

	@Override
	public void didBleGetApiVersion(
			final BluetoothLeDevice fromBluetoothLeDevice, final String version) {
		perform(new InnerRuner() {

			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleGetApiVersion(fromBluetoothLeDevice, version);
			}
		});

	}

	@Override
	public void didBleGetIsMoving(
			final BluetoothLeDevice fromBluetoothLeDevice, final int isMoving,final String type) {
		// Both isMoving and type reach each observer unchanged.
		perform(new InnerRuner() {

			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleGetIsMoving(fromBluetoothLeDevice, isMoving,type);
			}
		});

	}

	@Override
	public void didBleSendString(
			final BluetoothLeDevice toBluetoothLeDevice, final String string) {
		perform(new InnerRuner() {

			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleSendString(toBluetoothLeDevice, string);
			}
		});

	}

	@Override
	public void didBleSendStringSuccess(
			final BluetoothLeDevice toBluetoothLeDevice, final String string) {
		perform(new InnerRuner() {

			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleSendStringSuccess(toBluetoothLeDevice, string);
			}
		});

	}

	@Override
	public void didbleTimeIntervalChange() {

		// Forwarded without arguments, so the event carries no value of its own.
		perform(new InnerRuner() {

			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didbleTimeIntervalChange();
			}
		});

	}

	@Override
	public void didBleGetPolarCoordinate(
			final BluetoothLeDevice fromBluetoothLeDevice, final float s,
			final float r, final float h) {
		// The polar values s, r and h are forwarded in the order they arrive.
		perform(new InnerRuner() {

			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleGetPolarCoordinate(fromBluetoothLeDevice, s, r,
						h);
			}
		});

	}


	@Override
	public void didBleReportMenu(final BluetoothLeDevice fromBluetoothLeDevice, final Integer v) {
		// The boxed Integer v is forwarded as is, so a null value reaches observers unchanged.
		perform(new InnerRuner() {

			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleReportMenu(fromBluetoothLeDevice,v);
			}
		});
	}

	@Override
	public void didBleReportPlay(final BluetoothLeDevice fromBluetoothLeDevice, final Integer v) {
		// Works the same way as the menu report, but for play reports.
		perform(new InnerRuner() {

			@Override
			public void doSomething(RemoteMessengerProtocol observer) {
				observer.didBleReportPlay(fromBluetoothLeDevice,v);
			}
		});
	}

}
