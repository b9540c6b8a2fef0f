/*
 * Lazily created singleton holding the local controller state (BLE switch, pump, gripper, cup,
 * joystick mode, versions and movement range, axis, angle and polar values) plus three database
 * accessors. Observers register through addObserver, and most setters store a value and then fire
 * the matching LocalMessenger event. For the numeric values there are two setter families: the
 * one-argument form clamps into the Global range without notifying, and the three-argument form
 * stores without clamping and notifies, passing sender and isAnimate through. refreshLocal
 * re-announces the current state to all observers.
 */
package com.zalritra.play.core.local;

import android.os.Handler;

import com.zalritra.play.core.local.db.DatabaseHelper;
import com.zalritra.play.core.local.db.EntityKeyValueAccessor;
import com.zalritra.play.core.local.db.EntityProjectAccessor;
import com.zalritra.play.core.local.db.EntityPushAccessor;
import com.zalritra.play.global.Global;

public class LocalProcessor {

    private static final String TAG = "LocalProcessor";
    /**
     * volatile is needed for double-checked locking, so a thread that sees a non-null instance
     * also sees its fields fully initialised.
     */
    private static volatile LocalProcessor instance;

    public Handler mainHandler;
    public LocalMessenger localMessenger = new LocalMessenger();
    /**
     * The three accessors are built when the singleton is first created, each with whatever
     * DatabaseHelper.getInstance() returns at that moment.
     */
    public EntityProjectAccessor entityProjectAccessor = new EntityProjectAccessor(DatabaseHelper.getInstance());
    public EntityKeyValueAccessor entityKeyValueAccessor = new EntityKeyValueAccessor(DatabaseHelper.getInstance());
    public EntityPushAccessor entityPushAccessor = new EntityPushAccessor(DatabaseHelper.getInstance());

    public boolean isBleSwitchOn = false;

    public String localCtrlUniqueCode;
    public String localCtrlApiVersion;//api版本
    public String localCtrlSoftVersion = "";//软件版本
    public String localCtrlHardVersion = "";//硬件版本
    public boolean isLocalPumpeOn;
    public boolean isLocalGripperOn;
    public boolean isLocalCupPressed;
    /**
     * Joystick mode starts at 1; booleans start false and the version codes start null or empty.
     */
    public int localJoystickMode = 1;

    public float mvRangeValue;
    public float xAxisValue, yAxisValue, vAxisValue, v2AxisValue, zAxisValue;
    public float xAngleValue, yAngleValue, zAngleValue, rotateAngleValue;
    public float rPolarValue, sPolarValue;
    /**
     * The first null check avoids taking the lock once the instance exists; the second, inside the
     * lock, stops two threads that both passed the first check from each creating an instance.
     */
    public static LocalProcessor getInstance() {
        if (instance == null){
            synchronized (LocalProcessor.class) {
               if (instance == null) {
                   instance = new LocalProcessor();
               }
            }
        }
        return instance;
    }

    /**
     * Only range, axis and polar values get Global starting values; the x, y, z and rotate angles
     * keep Java's default of 0.
     */
    private LocalProcessor() {
        this.mvRangeValue = Global.mv_range_value_min;
        this.xAxisValue = Global.x_axis_value_init;
        this.yAxisValue = Global.y_axis_value_init;
        this.zAxisValue = Global.z_axis_value_init;
        this.vAxisValue = Global.v_axis_value_init;
        this.v2AxisValue = Global.v_2_axis_value_init;
        this.rPolarValue = Global.r_polar_value_init;
        this.sPolarValue = Global.s_polar_value_init;
    }

    /**
     * Both this and setLocalCtrlUniqueCode fire the same version event; the soft and hard version
     * fields have no setter and fire nothing when written.
     */
    public void setLocalCtrlApiVersion(String localCtrlApiVersion) {
        this.localCtrlApiVersion = localCtrlApiVersion;
        localMessenger.didLocalCtrlVersionChange();
    }

    public void setLocalCtrlUniqueCode(String localCtrlUniqueCode) {
        this.localCtrlUniqueCode = localCtrlUniqueCode;
        localMessenger.didLocalCtrlVersionChange();
    }

    public boolean isLocalPumpeOn() {
        return isLocalPumpeOn;
    }

    public void setLocalPumpeOn(boolean localPumpeOn) {
        isLocalPumpeOn = localPumpeOn;
        localMessenger.didLocalPumOnChange();
    }

    public void setLocalGripperOn(boolean isOn) {
        this.isLocalGripperOn = isOn;
        localMessenger.didLocalGripperChange();
    }

    /**
     * Clamps without notifying: Math.max lifts values below the minimum, then Math.min lowers
     * values above the maximum; with a range of 0 to 10, 12 becomes 10 and -3 becomes 0.
     */
    public void setMvRangeValue(float rangeValue) {
        rangeValue = Math.max(rangeValue, Global.mv_range_value_min);
        rangeValue = Math.min(rangeValue, Global.mv_range_value_max);
        this.mvRangeValue = rangeValue;
    }

    /**
     * Stores the value as given without clamping, then notifies observers with the caller's sender
     * and isAnimate.
     */
    public void setMvRangeValue(float rangeValue, Object sender, boolean isAnimate) {
        this.mvRangeValue = rangeValue;
        localMessenger.didLocalMoveRangeValueChangeSender(sender, isAnimate);
    }

    public void setXAxisValue(float xAxisValue) {
        xAxisValue = Math.max(xAxisValue, Global.x_axis_value_min);
        xAxisValue = Math.min(xAxisValue, Global.x_axis_value_max);
        this.xAxisValue = xAxisValue;
    }

    public void setYAxisValue(float yAxisValue) {
        yAxisValue = Math.max(yAxisValue, Global.y_axis_value_min);
        yAxisValue = Math.min(yAxisValue, Global.y_axis_value_max);
        this.yAxisValue = yAxisValue;
    }

    public void setZAxisValue(float zAxisValue) {
        zAxisValue = Math.max(zAxisValue, Global.z_axis_value_min);
        // The z maximum comes from a method call, evaluated on every set, so the upper bound can
        // differ between calls.
        zAxisValue = Math.min(zAxisValue, Global.z_axis_value_max());
        this.zAxisValue = zAxisValue;
    }

    public void setVAxisValue(float vAxisValue) {
        vAxisValue = Math.max(vAxisValue, Global.v_axis_value_min);
        vAxisValue = Math.min(vAxisValue, Global.v_axis_value_max);
        this.vAxisValue = vAxisValue;
    }

    public void setV2AxisValue(float v2AxisValue) {
        v2AxisValue = Math.max(v2AxisValue, Global.v_2_axis_value_min);
        v2AxisValue = Math.min(v2AxisValue, Global.v_2_axis_value_max);
        this.v2AxisValue = v2AxisValue;
    }

    /**
     * All five notifying axis setters share one axis event and store without clamping, so
     * observers cannot tell from the callback which axis moved.
     */
    public void setZAxisValue(float zAxisValue, Object sender, boolean isAnimate) {
        this.zAxisValue = zAxisValue;
        localMessenger.didLocalAxisValueChangeSender(sender, isAnimate);
    }

    public void setXAxisValue(float xAxisValue, Object sender, boolean isAnimate) {
        this.xAxisValue = xAxisValue;
        localMessenger.didLocalAxisValueChangeSender(sender, isAnimate);
    }

    public void setYAxisValue(float yAxisValue, Object sender, boolean isAnimate) {
        this.yAxisValue = yAxisValue;
        localMessenger.didLocalAxisValueChangeSender(sender, isAnimate);
    }

    public void setVAxisValue(float vAxisValue, Object sender, boolean isAnimate) {
        this.vAxisValue = vAxisValue;
        localMessenger.didLocalAxisValueChangeSender(sender, isAnimate);
    }

    public void setV2AxisValue(float v2AxisValue, Object sender, boolean isAnimate) {
        this.v2AxisValue = v2AxisValue;
        localMessenger.didLocalAxisValueChangeSender(sender, isAnimate);
    }

    public void setXAngleValue(float xAngleValue) {
        xAngleValue = Math.max(xAngleValue, Global.x_angle_value_min);
        xAngleValue = Math.min(xAngleValue, Global.x_angle_value_max);
        this.xAngleValue = xAngleValue;
    }

    public void setYAngleValue(float yAngleValue) {
        yAngleValue = Math.max(yAngleValue, Global.y_angle_value_min);
        yAngleValue = Math.min(yAngleValue, Global.y_angle_value_max);
        this.yAngleValue = yAngleValue;
    }

    public void setZAngleValue(float zAngleValue) {
        zAngleValue = Math.max(zAngleValue, Global.z_angle_value_min);
        zAngleValue = Math.min(zAngleValue, Global.z_angle_value_max);
        this.zAngleValue = zAngleValue;
    }

    /**
     * Like the other notifying angle setters, no clamping is applied before the angle event is
     * fired.
     */
    public void setXAngleValue(float xAngleValue, Object sender, boolean isAnimate) {
        this.xAngleValue = xAngleValue;
        localMessenger.didLocalAngleValueChangeSender(sender, isAnimate);
    }

    public void setYAngleValue(float yAngleValue, Object sender, boolean isAnimate) {
        this.yAngleValue = yAngleValue;
        localMessenger.didLocalAngleValueChangeSender(sender, isAnimate);
    }

    public void setZAngleValue(float zAngleValue, Object sender, boolean isAnimate) {
        this.zAngleValue = zAngleValue;
        localMessenger.didLocalAngleValueChangeSender(sender, isAnimate);
    }


    /**
     * Unlike the other notifying angle setters, this one clamps into the rotate range before
     * storing and firing the shared angle event.
     */
    public void setRotateAngleValue(float rotateAngleValue, Object sender, boolean isAnimate) {
        rotateAngleValue = Math.max(rotateAngleValue, Global.rotate_angle_value_min);
        rotateAngleValue = Math.min(rotateAngleValue, Global.rotate_angle_value_max);
        this.rotateAngleValue = rotateAngleValue;
        localMessenger.didLocalAngleValueChangeSender(sender, isAnimate);
    }

    /**
     * Before storing r unclamped, it re-clamps the currently stored s value into the s range, so a
     * stored s outside that range is pulled back in whenever r is set.
     */
    public void setRPolarValue(float rPolarValue, Object sender, boolean isAnimate) {
        this.sPolarValue = Math.max(this.sPolarValue, Global.s_polar_value_min);
        this.sPolarValue = Math.min(this.sPolarValue, Global.s_polar_value_max);
        
        this.rPolarValue = rPolarValue;
        localMessenger.didLocalPolarValueChangeSender(sender, isAnimate);
    }

    /**
     * Mirror of setRPolarValue: the stored r is re-clamped into the r range, then s is stored as
     * given and the polar event fires.
     */
    public void setSPolarValue(float sPolarValue, Object sender, boolean isAnimate) {
        this.rPolarValue = Math.max(this.rPolarValue, Global.r_polar_value_min);
        this.rPolarValue = Math.min(this.rPolarValue, Global.r_polar_value_max);

        this.sPolarValue = sPolarValue;
        localMessenger.didLocalPolarValueChangeSender(sender, isAnimate);
    }

    /**
     * Any int is accepted; no range check is made before observers are notified.
     */
    public void setLocalJoystickMode(int localJoystickMode) {
        this.localJoystickMode = localJoystickMode;
        localMessenger.didLocalJoystickModeChange();
    }

    public void addObserver(LocalMessengerProtocol observer) {
        localMessenger.addObserver(observer);
    }

    public void removeObserver(LocalMessengerProtocol observer) {
        localMessenger.removeObserver(observer);
    }

    /**
     * Fires ten state events in a fixed order, each value event with a null sender and isAnimate
     * false, so observers act on the current fields. The foreground, background, moving, server
     * and push events are not fired.
     */
    public void refreshLocal() {
        localMessenger.didBleScanSwitchChanged();
        localMessenger.didLocalJoystickModeChange();
        localMessenger.didLocalPumOnChange();

        localMessenger.didLocalMoveRangeValueChangeSender(null, false);
        localMessenger.didLocalAxisValueChangeSender(null, false);
        localMessenger.didLocalAngleValueChangeSender(null, false);
        localMessenger.didLocalCupPressedChange();
        localMessenger.didLocalGripperChange();
        localMessenger.didLocalPolarValueChangeSender(null, false);
        localMessenger.didLocalCtrlVersionChange();
    }

    public void setBleSwitchOn(boolean bleSwitchOn) {
        isBleSwitchOn = bleSwitchOn;
        localMessenger.didBleScanSwitchChanged();
    }

    /**
     * Stores the flag, then fires the cup event; no check is made that the value actually changed.
     */
    public void setLocalCupPressed(boolean cupPressed) {
        this.isLocalCupPressed = cupPressed;
        localMessenger.didLocalCupPressedChange();
    }
}
