/*
 * Builds the BLE text "#<sequence> P2200" followed by a line separator; sequence 7 gives "#7
 * P2200".
 */
package com.zalritra.play.core.remote.cmd;

public class CmdBleMkGetAngle extends BaseCommand
{
    public CmdBleMkGetAngle(BaseCommandProtocol baseBleCommandProtocol)
    {
        super(baseBleCommandProtocol);
        mBaseCommandProtocol = baseBleCommandProtocol;
    }

    @Override
    public void encodeBody()
    {
        bodyBleString = String.format("#%d P2200%n", sequence_number);
    }
}
