/*
 * Builds the BLE text "#<sequence> M2200" followed by a line separator; sequence 5 gives "#5
 * M2200".
 */
package com.zalritra.play.core.remote.cmd;

public class CmdBleMkGetIsMoving extends BaseCommand
{
    public CmdBleMkGetIsMoving(BaseCommandProtocol baseBleCommandProtocol)
    {
        super(baseBleCommandProtocol);
        mBaseCommandProtocol = baseBleCommandProtocol;
    }

    @Override
    public void encodeBody()
    {
        bodyBleString = String.format("#%d M2200%n", sequence_number);
    }
}
