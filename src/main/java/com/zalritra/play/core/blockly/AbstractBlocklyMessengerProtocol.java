/*
 * Implements every BlocklyMessengerProtocol callback as an empty method, so a listener can extend
 * it and override only the events it needs. An instance used unchanged, like the blockly listener
 * in ProcessorTransfer, receives each event and does nothing.
 */
package com.zalritra.play.core.blockly;

import java.util.Map;

public class AbstractBlocklyMessengerProtocol implements BlocklyMessengerProtocol {

    @Override
    public void didBlocklyProgressWithIndex(int index, Map currentBlockInfo, Integer total) {

    }

    @Override
    public void willBlocklyTaskStart() {

    }

    @Override
    public void didBlocklyTaskEnd() {

    }

    @Override
    public void didBlocklyGenCmdsWhthType(String type) {

    }

    @Override
    public void didBlocklyLoadWebFromXmlWithType(String type) {

    }

    @Override
    public void didBlocklyTaskRunStateChange() {

    }

    @Override
    public void didBlocklyGenWebXml(String webXml, String type) {

    }

    @Override
    public void didBlocklyCheckProXml(String projectXml, boolean isCorrect) {

    }

    @Override
    public void didBlocklyBleCmdMoveSpeedChange() {

    }
}
