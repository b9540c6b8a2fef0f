/*
 * Builds the unique-code query line from "#", the sequence number and the fixed P2205, ended by
 * the platform line separator.
 */
package com.zalritra.play.core.remote.cmd;

/**
 * Get UniqueCode
 * host:#<sequence_number> PXXXX <CR>
 * port:#<sequence_number> OK <CR>
 */
public class CmdBleMkGetUniqueCode extends BaseCommand {

    public CmdBleMkGetUniqueCode(BaseCommandProtocol baseCommandProtocol) {
        super(baseCommandProtocol);
        mBaseCommandProtocol = baseCommandProtocol;
    }

    @Override
    public void encodeBody() {
        // For sequence 7 this yields "#7 P2205" plus a newline.
        bodyBleString = String.format("#%d P2205%n", sequence_number);
    }
}
