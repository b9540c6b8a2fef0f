/*
 * Sends the caller's gcode text unchanged between the "#<seq> " prefix and a line separator.
 */
package com.zalritra.play.core.remote.cmd;

/**
 * send raw gcode
 */
public class CmdBleSendGcode extends BaseCommand {

    public String gcode;

    public CmdBleSendGcode(BaseCommandProtocol baseCommandProtocol) {
        super(baseCommandProtocol);
        mBaseCommandProtocol = baseCommandProtocol;
    }

    @Override
    public void encodeBody() {
        // A null gcode prints as "null".
        bodyBleString = String.format("#%d %s%n", sequence_number, gcode);
    }
}
