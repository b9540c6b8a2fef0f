/*
 * Empty implementation of every LocalMessengerProtocol callback, so an observer can extend it and
 * override only the events it needs while the rest do nothing.
 */
package com.zalritra.play.core.local;

public class AbstractLocalMessengerProtocol implements LocalMessengerProtocol {
    @Override
    public void appWillEnterForeground() {

    }

    @Override
    public void didLocalGripperChange() {

    }

    @Override
    public void didLocalServerUploaded() {

    }

    @Override
    public void didLocalServerRemove() {

    }

    @Override
    public void didLocalPushsUpdated() {

    }

    @Override
    public void appDidEnterBackground() {

    }

    @Override
    public void didLocalIsMovingChange() {

    }

    @Override
    public void didBleScanSwitchChanged() {

    }

    @Override
    public void didLocalPumOnChange() {

    }

    @Override
    public void didLocalCupPressedChange() {

    }

    @Override
    public void didLocalJoystickModeChange() {

    }

    /**
     * The value-change callbacks here ignore sender and isAnimate; a subclass that overrides them
     * gets what the LocalProcessor setter passed, which is null and false when refreshLocal fires
     * them.
     */
    @Override
    public void didLocalMoveRangeValueChangeSender(Object sender, boolean isAnimate) {

    }

    @Override
    public void didLocalAxisValueChangeSender(Object sender, boolean isAnimate) {

    }

    @Override
    public void didLocalAngleValueChangeSender(Object sender, boolean isAnimate) {

    }

    @Override
    public void didLocalPolarValueChangeSender(Object sender, boolean isAnimate) {

    }

    @Override
    public void didLocalCtrlVersionChange() {

    }
}
