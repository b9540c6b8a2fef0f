/*
 * Broadcasts blockly events. The class implements BlocklyMessengerProtocol itself, and each
 * callback wraps the matching call in an InnerRuner and passes it to perform. perform then runs
 * that action against every non-null observer held by the Messenger base class. A caller raises
 * one event on this messenger, and all registered listeners receive it in list order.
 */
package com.zalritra.play.core.blockly;

import com.zalritra.play.global.Messenger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BlocklyMessenger extends Messenger implements BlocklyMessengerProtocol {

    /**
     * One action applied to one observer; each callback below builds one that captures its own
     * arguments.
     */
    public interface InnerRuner{
        void doSomething(BlocklyMessengerProtocol observer);
    }
    
    private void _perform(InnerRuner innerRuner) {
        // Iterates a copy of the observer list. An observer that adds or removes listeners during
        // its callback changes the real list without disturbing this loop. A listener removed
        // mid-broadcast still gets the current event, while one added mid-broadcast waits for the
        // next event.
        List<BlocklyMessengerProtocol> observersM = new ArrayList<>(observers);
        for (BlocklyMessengerProtocol observer : observersM) {
            // Null entries are skipped rather than failing the whole broadcast.
            if (observer != null) {
                innerRuner.doSomething(observer);
            }
        }
    }
    
    /**
     * Public entry for broadcasting any action on the observers, including calls outside this
     * protocol's callbacks, through the same copy-and-skip-null loop.
     */
    public void perform(InnerRuner innerRuner){
        _perform(innerRuner);
    }

    @Override
    public void didBlocklyProgressWithIndex(int index, Map currentBlockInfo, Integer total) {
        perform(new InnerRuner() {
            @Override
            public void doSomething(BlocklyMessengerProtocol observer) {
                observer.didBlocklyProgressWithIndex(index, currentBlockInfo, total);
            }
        });
    }

    @Override
    public void willBlocklyTaskStart() {
        perform(new InnerRuner() {
            @Override
            public void doSomething(BlocklyMessengerProtocol observer) {
                observer.willBlocklyTaskStart();
            }
        });
    }

    @Override
    public void didBlocklyTaskEnd() {
        perform(new InnerRuner() {
            @Override
            public void doSomething(BlocklyMessengerProtocol observer) {
                observer.didBlocklyTaskEnd();
            }
        });
    }

    @Override
    public void didBlocklyGenCmdsWhthType(String type) {
        perform(new InnerRuner() {
            @Override
            public void doSomething(BlocklyMessengerProtocol observer) {
                observer.didBlocklyGenCmdsWhthType(type);
            }
        });
    }

    @Override
    public void didBlocklyLoadWebFromXmlWithType(String type) {
        perform(new InnerRuner() {
            @Override
            public void doSomething(BlocklyMessengerProtocol observer) {
                observer.didBlocklyLoadWebFromXmlWithType(type);
            }
        });
    }

    @Override
    public void didBlocklyTaskRunStateChange() {
        perform(new InnerRuner() {
            @Override
            public void doSomething(BlocklyMessengerProtocol observer) {
                observer.didBlocklyTaskRunStateChange();
            }
        });
    }

    @Override
    public void didBlocklyGenWebXml(String webXml, String type) {
        perform(new InnerRuner() {
            @Override
            public void doSomething(BlocklyMessengerProtocol observer) {
                observer.didBlocklyGenWebXml(webXml, type);
            }
        });
    }

    @Override
    public void didBlocklyCheckProXml(String projectXml, boolean isCorrect) {
        perform(new InnerRuner() {
            @Override
            public void doSomething(BlocklyMessengerProtocol observer) {
                observer.didBlocklyCheckProXml(projectXml, isCorrect);
            }
        });
    }

    @Override
    public void didBlocklyBleCmdMoveSpeedChange() {
        perform(new InnerRuner() {
            @Override
            public void doSomething(BlocklyMessengerProtocol observer) {
                observer.didBlocklyBleCmdMoveSpeedChange();
            }
        });
    }
}
