package com.zalritra.play.core.remote.cmd;

/**
 * Enable/disable active report position
 * host:#<sequence_number> MXXX [parameter] <CR>
 * port:#<sequence_number> OK <CR>
 */
public class CmdBleMkSetReport extends BaseCommand {

    public int isOn;

    public CmdBleMkSetReport(BaseCommandProtocol baseCommandProtocol) {
        super(baseCommandProtocol);
        mBaseCommandProtocol = baseCommandProtocol;
    }

    @Override
    public void encodeBody() {
        // isOn is sent unchecked as V, e.g. 0 with sequence 2 gives "#2 M2213 V0".
        bodyBleString = String.format("#%d M2213 V%d%n", sequence_number, isOn);

    }
}
