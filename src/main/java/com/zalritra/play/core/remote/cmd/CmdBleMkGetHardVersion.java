/*
 * Builds the BLE text "#<sequence> P2202" followed by a line separator; sequence 4 gives "#4
 * P2202".
 */
package com.zalritra.play.core.remote.cmd;

public class CmdBleMkGetHardVersion extends BaseCommand
{
    public CmdBleMkGetHardVersion(BaseCommandProtocol baseBleCommandProtocol)
    {
        super(baseBleCommandProtocol);
        mBaseCommandProtocol = baseBleCommandProtocol;
    }

    @Override
    public void encodeBody()
    {
        bodyBleString = String.format("#%d P2202%n", sequence_number);
    }

}
