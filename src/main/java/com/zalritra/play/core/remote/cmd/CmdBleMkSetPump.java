/*
 * Encodes pump command M2231, writing isOn directly as the V value.
 */
package com.zalritra.play.core.remote.cmd;

/**
 * Enable/disable pump
 * host:#<sequence_number> MXXX [parameter] <CR>
 * port:#<sequence_number> OK <CR>
 */
public class CmdBleMkSetPump extends BaseCommand {

    public int isOn;

    public CmdBleMkSetPump(BaseCommandProtocol baseCommandProtocol) {
        super(baseCommandProtocol);
        mBaseCommandProtocol = baseCommandProtocol;
    }

    @Override
    public void encodeBody() {
        // The output has the form "#<seq> M2231 V<isOn>", ending in the platform line separator
        // from %n.
        bodyBleString = String.format("#%d M2231 V%d%n", sequence_number, isOn);

    }
}
