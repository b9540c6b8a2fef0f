// Stands in for the robot arm: a Bluetooth LE device that advertises, takes a GATT connection and
// answers the command lines the app writes, built on Robolectric's Bluetooth shadows.
package com.zalritra.play.host;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The arm stand-in. Its API, for the start and the tests:
 * <ul>
 * <li>{@code Arm.install()}: Bluetooth on and LE supported, coarse location granted, no arm
 * remembered; then one {@link #STANDARD} arm, "Arm" at {@link #ADDRESS}, is advertised.</li>
 * <li>{@code Arm.advertise(type, name, address)}: advertises an arm of that type ({@link #STANDARD}
 * or {@link #PRO}, the 16-bit service that marks it), replacing the earlier arm of that type.</li>
 * <li>{@code Arm.received()}: every line the arms took so far, e.g. "#3 G0 X150 Y0 Z150 F20".</li>
 * <li>{@code Arm.report(line)}: the linked arm notifies a report, e.g. "@4 B0 V1" (menu button),
 * "@4 B1 V1" (play button), "@6 N0 V1" (tip sensor).</li>
 * <li>{@code Arm.dropLink()}: the linked arm drops the link, as when it is switched off.</li>
 * </ul>
 * While a scan runs each arm is reported as a scan result on the main looper. A connectGatt to it
 * finds one service whose first characteristic takes writes and notifies; the link comes up on the
 * main looper, and the arm then counts as connected in BluetoothManager. Every written line
 * {@code #<n> <code> ...} is answered by a notified {@code $<n> OK ...}, in pieces of 20 bytes, from
 * the arm's state. Moves finish at once, so the arm never reports itself moving.
 */
public final class Arm {

    /** Arm types, by the 16-bit service that the arm advertises and serves. */
    public static final int STANDARD = 0xffe2;
    public static final int PRO = 0xffe3;
    public static final String ADDRESS = "C0:FF:EE:00:00:01";

    /** The versions the arm reports: hardware (P2202), software (P2203), API (P2204). */
    public static final String HARDWARE = "3.3";
    public static final String SOFTWARE = "3.2.1";
    public static final String API = "3.2.0";

    private static final UUID LINE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final Map<Integer, Arm> arms = new HashMap<>();
    private static final List<String> received = new ArrayList<>();

    private final int type;
    private final BluetoothDevice device;
    private final ScanResult advertisement;
    private final StringBuilder input = new StringBuilder();
    private volatile BluetoothGatt gatt;
    private BluetoothGattCharacteristic line;

    private double x = 150, y = 0, z = 150;
    private final double[] angles = {90, 90, 90, 90};
    private int pump, gripper;

    private Arm(int type, String name, String address) {
        this.type = type;
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 1, 6, 3, 3, (byte) type, (byte) (type >> 8)}, 0, 7);
        record.write(nameBytes.length + 1);
        record.write(9);
        record.write(nameBytes, 0, nameBytes.length);
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, 0);
    }

    public static synchronized void install() {
        arms.clear();
        received.clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        advertise(STANDARD, "Arm", ADDRESS);
    }

    public static synchronized void advertise(int type, String name, String address) {
        Arm arm = new Arm(type, name, address);
        arms.put(type, arm);
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            arm.advertiseTo(callback);
        }
    }

    public static synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public static void report(String report) {
        linked().notify(report);
    }

    public static void dropLink() {
        Arm arm = linked();
        BluetoothGatt gatt = arm.gatt;
        arm.unlink();
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(arm.device.getAddress());
    }

    private static synchronized Arm linked() {
        for (Arm arm : arms.values()) {
            if (arm.gatt != null) {
                return arm;
            }
        }
        throw new IllegalStateException("no arm is linked");
    }

    private static synchronized Arm of(BluetoothGatt gatt) {
        for (Arm arm : arms.values()) {
            if (arm.gatt == gatt) {
                return arm;
            }
        }
        return null;
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private static ShadowBluetoothLeScanner scanner() {
        return Shadow.extract(adapter().getBluetoothLeScanner());
    }

    private static ShadowBluetoothManager manager() {
        return shadowOf((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE));
    }

    /** As a phone's scanner does, the result reaches the callback on the main looper. */
    private void advertiseTo(ScanCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (arms.get(type) == this && scanner().getScanCallbacks().contains(callback)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
            }
        });
    }

    private synchronized void connected(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", type)),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(LINE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shadow.isClosed()) {
                return;
            }
            synchronized (this) {
                gatt = newGatt;
                line = characteristic;
                input.setLength(0);
            }
            manager().addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadow.notifyConnection(device.getAddress());
        });
    }

    /** The link is gone: the arm is no longer connected in BluetoothManager. */
    private void unlink() {
        synchronized (Arm.class) {
            gatt = null;
            ShadowBluetoothManager.reset();
            for (Arm arm : arms.values()) {
                if (arm.gatt != null) {
                    manager().addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, arm.device);
                }
            }
        }
    }

    /** Takes one written piece; each complete line is answered. */
    private synchronized void take(byte[] piece) {
        input.append(new String(piece, StandardCharsets.UTF_8));
        for (int end; (end = input.indexOf("\n")) >= 0; ) {
            String command = input.substring(0, end).trim();
            input.delete(0, end + 1);
            synchronized (Arm.class) {
                received.add(command);
            }
            String[] words = command.split(" +");
            if (words.length > 1 && words[0].startsWith("#")) {
                notify("$" + words[0].substring(1) + " " + answer(words[1], values(words)));
            }
        }
    }

    private static Map<Character, Double> values(String[] words) {
        Map<Character, Double> values = new HashMap<>();
        for (int i = 2; i < words.length; i++) {
            try {
                values.put(words[i].charAt(0), Double.parseDouble(words[i].substring(1)));
            } catch (RuntimeException e) {
                // a word that carries no number is no parameter
            }
        }
        return values;
    }

    private String answer(String code, Map<Character, Double> v) {
        double s = Math.hypot(x, y);
        double r = Math.toDegrees(Math.atan2(x, y));
        switch (code) {
            case "G0":
                moveTo(v.getOrDefault('X', x), v.getOrDefault('Y', y), v.getOrDefault('Z', z));
                return "OK";
            case "G2201":
                s = v.getOrDefault('S', s);
                r = Math.toRadians(v.getOrDefault('R', r));
                moveTo(s * Math.sin(r), s * Math.cos(r), v.getOrDefault('H', z));
                return "OK";
            case "G2204":
                moveTo(x + v.getOrDefault('X', 0.0), y + v.getOrDefault('Y', 0.0), z + v.getOrDefault('Z', 0.0));
                return "OK";
            case "G2202":
                angles[v.getOrDefault('N', 0.0).intValue() & 3] = v.getOrDefault('V', 90.0);
                return "OK";
            case "G203":
            case "M2210":
            case "M2213":
                return "OK";
            case "M2231":
                pump = v.getOrDefault('V', 0.0).intValue();
                return "OK";
            case "M2232":
                gripper = v.getOrDefault('V', 0.0).intValue();
                return "OK";
            case "P2200":
                return String.format(Locale.ROOT, "OK B%.2f L%.2f R%.2f H%.2f", angles[0], angles[1], angles[2], angles[3]);
            case "P2220":
                return String.format(Locale.ROOT, "OK X%.2f Y%.2f Z%.2f", x, y, z);
            case "P2221":
                return String.format(Locale.ROOT, "OK S%.2f R%.2f H%.2f", s, r, z);
            case "P2231":
                return "OK V" + pump;
            case "P2232":
                return "OK V" + gripper;
            case "M2200":
                return "OK V0";
            case "P2202":
                return "OK V" + HARDWARE;
            case "P2203":
                return "OK V" + SOFTWARE;
            case "P2204":
                return "OK V" + API;
            case "P2205":
                return "OK V" + device.getAddress().replace(":", "");
            default:
                return "E20";
        }
    }

    private void moveTo(double toX, double toY, double toZ) {
        x = toX;
        y = toY;
        z = toZ;
        angles[0] = Math.toDegrees(Math.atan2(x, y));
    }

    /** Sends one line in notifications of at most 20 bytes, once the app has switched them on. */
    private synchronized void notify(String text) {
        if (gatt == null || !Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                line.getDescriptor(CONFIG).getValue())) {
            return;
        }
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i += 20) {
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, line,
                    Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
        }
    }

    /** The arm's side of the GATT client: it takes the app's writes and sees its disconnects. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {

        @RealObject
        private BluetoothGatt real;

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            boolean taken = super.writeCharacteristic(characteristic);
            Arm arm = of(real);
            if (taken && arm != null) {
                arm.take(characteristic.getValue());
            }
            return taken;
        }

        @Implementation
        @Override
        protected void disconnect() {
            super.disconnect();
            Arm arm = of(real);
            if (arm != null) {
                arm.unlink();
            }
        }
    }

    /** The phone's scanner: each scan that starts hears the advertised arms. */
    @Implements(BluetoothLeScanner.class)
    public static class Scanner extends ShadowBluetoothLeScanner {

        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            super.startScan(filters, settings, callback);
            synchronized (Arm.class) {
                for (Arm arm : arms.values()) {
                    arm.advertiseTo(callback);
                }
            }
        }
    }
}
