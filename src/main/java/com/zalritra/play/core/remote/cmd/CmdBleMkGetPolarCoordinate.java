/*
 * Builds the BLE text "#<sequence> P2221" followed by a line separator; sequence 8 gives "#8
 * P2221".
 */
package com.zalritra.play.core.remote.cmd;

public class CmdBleMkGetPolarCoordinate extends BaseCommand
{
    public CmdBleMkGetPolarCoordinate(BaseCommandProtocol baseBleCommandProtocol)
    {
        super(baseBleCommandProtocol);
        mBaseCommandProtocol = baseBleCommandProtocol;
    }

    @Override
    public void encodeBody()
    {
        bodyBleString = String.format("#%d P2221%n", sequence_number);
    }
}
