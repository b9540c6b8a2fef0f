/*
 * Encodes joint-angle command G2202 from public fields set before encodeBody; n is sent as is,
 * while v and f are rounded to integers.
 */
package com.zalritra.play.core.remote.cmd;

/**
 * Set joint angle
 * host:#<sequence_number> GXXXX [parameter] <CR>
 * port:#<sequence_number> OK <CR>
 */
public class CmdBleMkSetAngle extends BaseCommand {

    public float v;
    public float f;
    public int n;

    public CmdBleMkSetAngle(BaseCommandProtocol baseCommandProtocol) {
        super(baseCommandProtocol);
        mBaseCommandProtocol = baseCommandProtocol;
    }

    @Override
    public void encodeBody() {
        // Math.rint rounds halves to even, so 2.5 sends 2 and 3.5 sends 4.
        String _v = "" + (int) Math.rint(v);
        String _f = "" + (int) Math.rint(f);

        bodyBleString = String.format("#%d G2202 N%d V%s F%s%n", sequence_number, n, _v, _f);
    }
}
