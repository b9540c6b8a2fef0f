/*
 * Callbacks for changes in local controller and app state; observers implement it directly or
 * extend AbstractLocalMessengerProtocol, and LocalMessenger implements it to broadcast each call.
 */
package com.zalritra.play.core.local;

public interface LocalMessengerProtocol {

    void appWillEnterForeground();

    void appDidEnterBackground();

    void didLocalIsMovingChange();

    void didBleScanSwitchChanged();

    void didLocalPumOnChange();

    void didLocalGripperChange();

    void didLocalCupPressedChange();

    void didLocalJoystickModeChange();
    
    void didLocalServerUploaded();

    void didLocalServerRemove();

    void didLocalPushsUpdated();

    /**
     * sender is whatever object the LocalProcessor caller passed, null when refreshed, and
     * isAnimate says whether the update should be animated.
     */
    void didLocalMoveRangeValueChangeSender(Object sender, boolean isAnimate);

    void didLocalAxisValueChangeSender(Object sender, boolean isAnimate);

    void didLocalAngleValueChangeSender(Object sender, boolean isAnimate);

    void didLocalPolarValueChangeSender(Object sender, boolean isAnimate);

    void didLocalCtrlVersionChange();
}
