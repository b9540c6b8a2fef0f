/*
 * Builds the BLE text "#<sequence> P2232" followed by a line separator; sequence 9 gives "#9
 * P2232".
 */
package com.zalritra.play.core.remote.cmd;

public class CmdBleMkGetGripper extends BaseCommand
{
    public CmdBleMkGetGripper(BaseCommandProtocol baseBleCommandProtocol)
    {
        super(baseBleCommandProtocol);
        mBaseCommandProtocol = baseBleCommandProtocol;
    }

    @Override
    public void encodeBody()
    {
        bodyBleString = String.format("#%d P2232%n", sequence_number);
    }
}
