/*
 * Encodes gripper command M2232, writing isOn as V followed by its integer value.
 */
package com.zalritra.play.core.remote.cmd;

/**
 * Enable/disable gripper
 * host:#<sequence_number> MXXX [parameter] <CR>
 * port:#<sequence_number> OK <CR>
 */
public class CmdBleMkSetGripper extends BaseCommand {

    public int isOn;

    public CmdBleMkSetGripper(BaseCommandProtocol baseCommandProtocol) {
        super(baseCommandProtocol);
        mBaseCommandProtocol = baseCommandProtocol;
    }

    @Override
    public void encodeBody() {
        // isOn is sent unchanged, so 1 gives "#<seq> M2232 V1".
        bodyBleString = String.format("#%d M2232 V%d%n", sequence_number, isOn);

    }
}
