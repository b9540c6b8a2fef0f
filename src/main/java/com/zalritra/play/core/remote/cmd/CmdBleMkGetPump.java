/*
 * Builds the BLE text "#<sequence> P2231" followed by a line separator; sequence 2 gives "#2
 * P2231".
 */
package com.zalritra.play.core.remote.cmd;

public class CmdBleMkGetPump extends BaseCommand
{
    public CmdBleMkGetPump(BaseCommandProtocol baseBleCommandProtocol)
    {
        super(baseBleCommandProtocol);
        mBaseCommandProtocol = baseBleCommandProtocol;
    }


    @Override
    public void encodeBody()
    {
        bodyBleString = String.format("#%d P2231%n", sequence_number);
    }
}
