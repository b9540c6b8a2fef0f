/*
 * Broadcasts each LocalMessengerProtocol event to every observer registered through the inherited
 * Messenger observer list. It implements the same protocol, so a caller fires an event by calling
 * the method of that name, which wraps the matching observer call in an InnerRuner and hands it to
 * perform. Apart from sender and isAnimate the events carry no data, so the changed state is
 * whatever LocalProcessor stored just before it fired the event. Dispatch is synchronous on the
 * calling thread.
 */
package com.zalritra.play.core.local;

import com.zalritra.play.global.Messenger;

import java.util.ArrayList;

public class LocalMessenger extends Messenger implements LocalMessengerProtocol {

    /**
     * Public entry point, so code outside this class can also run one action against every current
     * observer using the same snapshot and null skipping.
     */
    public void perform(InnerRuner runner) {
        _perform(runner);
    }

    /**
     * One action applied to a single observer; each event method supplies an anonymous
     * implementation that calls its own callback.
     */
    public interface InnerRuner {
        void doSomething(LocalMessengerProtocol observer);
    }

    /**
     * Iterates over a copy of the observers, so an observer that adds or removes observers during
     * its callback does not change the dispatch in progress; such changes take effect from the
     * next event.
     */
    private void _perform(InnerRuner runner) {
        for (LocalMessengerProtocol observer : new ArrayList<LocalMessengerProtocol>(observers)) {
            // Null entries in the observer list are skipped instead of failing the whole
            // broadcast.
            if (null != observer) {
                // Observers run in list order with no try/catch, so an exception from one stops
                // the rest from being told and reaches the caller of the event method.
                runner.doSomething(observer);
            }
        }
    }

    @Override
    public void appWillEnterForeground() {
        // A new anonymous InnerRuner is created on every event; each one only forwards to the
        // observer method of the same name.
        perform(new InnerRuner() {
            @Override
            public void doSomething(LocalMessengerProtocol observer) {
                observer.appWillEnterForeground();
            }
        });
    }

    @Override
    public void appDidEnterBackground() {
        perform(new InnerRuner() {
            @Override
            public void doSomething(LocalMessengerProtocol observer) {
                observer.appDidEnterBackground();
            }
        });
    }

    @Override
    public void didLocalIsMovingChange() {
        perform(new InnerRuner() {
            @Override
            public void doSomething(LocalMessengerProtocol observer) {
                observer.didLocalIsMovingChange();
            }
        });
    }

    @Override
    public void didBleScanSwitchChanged() {
        perform(new InnerRuner() {
            @Override
            public void doSomething(LocalMessengerProtocol observer) {
                observer.didBleScanSwitchChanged();
            }
        });
    }

    @Override
    public void didLocalPumOnChange() {
        perform(new InnerRuner() {
            @Override
            public void doSomething(LocalMessengerProtocol observer) {
                observer.didLocalPumOnChange();
            }
        });
    }

    @Override
    public void didLocalGripperChange() {
        perform(new InnerRuner() {
            @Override
            public void doSomething(LocalMessengerProtocol observer) {
                observer.didLocalGripperChange();
            }
        });
    }

    @Override
    public void didLocalCupPressedChange() {
        perform(new InnerRuner() {
            @Override
            public void doSomething(LocalMessengerProtocol observer) {
                observer.didLocalCupPressedChange();
            }
        });
    }

    @Override
    public void didLocalJoystickModeChange() {
        perform(new InnerRuner() {
            @Override
            public void doSomething(LocalMessengerProtocol observer) {
                observer.didLocalJoystickModeChange();
            }
        });
    }

    @Override
    public void didLocalServerUploaded() {
        perform(new InnerRuner() {
            @Override
            public void doSomething(LocalMessengerProtocol observer) {
                observer.didLocalServerUploaded();
            }
        });
    }

    @Override
    public void didLocalServerRemove() {
        perform(new InnerRuner() {
            @Override
            public void doSomething(LocalMessengerProtocol observer) {
                observer.didLocalServerRemove();
            }
        });
    }

    @Override
    public void didLocalPushsUpdated() {
        perform(new InnerRuner() {
            @Override
            public void doSomething(LocalMessengerProtocol observer) {
                observer.didLocalPushsUpdated();
            }
        });
    }

    @Override
    public void didLocalMoveRangeValueChangeSender(final Object sender, final boolean isAnimate) {
        perform(new InnerRuner() {
            @Override
            public void doSomething(LocalMessengerProtocol observer) {
                observer.didLocalMoveRangeValueChangeSender(sender, isAnimate);
            }
        });
    }

    @Override
    public void didLocalAxisValueChangeSender(final Object sender, final boolean isAnimate) {
        perform(new InnerRuner() {
            @Override
            public void doSomething(LocalMessengerProtocol observer) {
                observer.didLocalAxisValueChangeSender(sender, isAnimate);
            }
        });
    }

    @Override
    public void didLocalAngleValueChangeSender(final Object sender, final boolean isAnimate) {
        perform(new InnerRuner() {
            @Override
            public void doSomething(LocalMessengerProtocol observer) {
                observer.didLocalAngleValueChangeSender(sender, isAnimate);
            }
        });
    }

    @Override
    public void didLocalPolarValueChangeSender(final Object sender, final boolean isAnimate) {
        perform(new InnerRuner() {
            @Override
            public void doSomething(LocalMessengerProtocol observer) {
                observer.didLocalPolarValueChangeSender(sender, isAnimate);
            }
        });
    }

    @Override
    public void didLocalCtrlVersionChange() {
        // Fired by LocalProcessor when either the API version or the unique code is set, so
        // observers cannot tell from the callback which of the two changed.
        perform(new InnerRuner() {
            @Override
            public void doSomething(LocalMessengerProtocol observer) {
                observer.didLocalCtrlVersionChange();
            }
        });
    }
}
