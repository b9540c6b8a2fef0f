package com.zalritra.play.core.remote.cmd;

/**
 * Get soft version
 * host:#<sequence_number> PXXXX <CR>
 * port:#<sequence_number> OK <CR>
 */
public class CmdBleMkGetSoftVersion extends BaseCommand {

    public CmdBleMkGetSoftVersion(BaseCommandProtocol baseCommandProtocol) {
        super(baseCommandProtocol);
        mBaseCommandProtocol = baseCommandProtocol;
    }

    @Override
    public void encodeBody() {
        // Takes no parameters; %n ends the line with the platform line separator, e.g. "#5 P2203".
        bodyBleString = String.format("#%d P2203%n", sequence_number);
    }
}
