/*
 * Encodes move command G0 from X, Y and Z plus speed v sent as F, all rounded to integers before
 * formatting.
 */
package com.zalritra.play.core.remote.cmd;

/**
 * move to coordinate
 * host:#<sequence_number> GXXXX [parameter] <CR>
 * port:#<sequence_number> OK <CR>
 */
public class CmdBleMkSetMove extends BaseCommand {

    public float x;
    public float y;
    public float z;
    public float v;

    public CmdBleMkSetMove(BaseCommandProtocol baseCommandProtocol) {
        super(baseCommandProtocol);
        mBaseCommandProtocol = baseCommandProtocol;
    }

    @Override
    public void encodeBody() {

        // The (int) cast keeps the sign, so x = -12.6 rounds to -13 and is sent as X-13.
        String _x = "" + (int) Math.rint(x);
        String _y = "" + (int) Math.rint(y);
        String _z = "" + (int) Math.rint(z);
        String _v = "" + (int) Math.rint(v);

        bodyBleString = String.format("#%d G0 X%s Y%s Z%s F%s%n", sequence_number, _x, _y, _z, _v);
    }
}
