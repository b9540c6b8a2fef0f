/*
 * Encodes polar move command G2201, sending s, r, h and f as S, R, H and F, each rounded to an
 * integer.
 */
package com.zalritra.play.core.remote.cmd;

/**
 * move to polar coordinate
 * host:#<sequence_number> GXXXX [parameter] <CR>
 * port:#<sequence_number> OK <CR>
 */
public class CmdBleMkSetPolarCoordinate extends BaseCommand {

    public float s;
    public float r;
    public float h;
    public float f;

    public CmdBleMkSetPolarCoordinate(BaseCommandProtocol baseCommandProtocol) {
        super(baseCommandProtocol);
        mBaseCommandProtocol = baseCommandProtocol;
    }

    @Override
    public void encodeBody() {

        // Each field is rounded on its own with ties to even, so s = 90.5 and r = 150.5 send S90
        // and R150.
        String _s = "" + (int) Math.rint(s);
        String _r = "" + (int) Math.rint(r);
        String _h = "" + (int) Math.rint(h);
        String _f = "" + (int) Math.rint(f);

        bodyBleString = String.format("#%d G2201 S%s R%s H%s F%s%n", sequence_number, _s, _r, _h, _f);
    }
}
