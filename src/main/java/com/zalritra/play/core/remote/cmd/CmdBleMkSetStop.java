/*
 * Encodes a stop command with no parameters: only the sequence number and the fixed code G203.
 */
package com.zalritra.play.core.remote.cmd;

/**
 * System stop
 * host:#<sequence_number> <SYS_CMD> <CR>
 * port:#<sequence_number> OK <CR>
 */
public class CmdBleMkSetStop extends BaseCommand {


    public CmdBleMkSetStop(BaseCommandProtocol baseCommandProtocol) {
        super(baseCommandProtocol);
        mBaseCommandProtocol = baseCommandProtocol;
    }

    @Override
    public void encodeBody() {
        // For example, sequence 3 gives "#3 G203".
        bodyBleString = String.format("#%d G203%n", sequence_number);
    }
}
