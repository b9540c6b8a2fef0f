/*
 * Builds the BLE text "#<sequence> P2204" followed by a line separator; sequence 12 gives "#12
 * P2204".
 */
package com.zalritra.play.core.remote.cmd;

public class CmdBleMkGetApiVersion extends BaseCommand
{
    public CmdBleMkGetApiVersion(BaseCommandProtocol baseBleCommandProtocol)
    {
        super(baseBleCommandProtocol);
        mBaseCommandProtocol = baseBleCommandProtocol;
    }

    @Override
    public void encodeBody()
    {
        bodyBleString = String.format("#%d P2204%n", sequence_number);
    }
}
