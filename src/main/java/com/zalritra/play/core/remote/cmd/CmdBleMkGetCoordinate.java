/*
 * Builds the BLE text "#<sequence> P2220" followed by a line separator; sequence 3 gives "#3
 * P2220".
 */
package com.zalritra.play.core.remote.cmd;

public class CmdBleMkGetCoordinate extends BaseCommand
{
    public CmdBleMkGetCoordinate(BaseCommandProtocol baseBleCommandProtocol)
    {
        super(baseBleCommandProtocol);
        mBaseCommandProtocol = baseBleCommandProtocol;
    }

    @Override
    public void encodeBody()
    {
        bodyBleString = String.format("#%d P2220%n", sequence_number);
    }
}
