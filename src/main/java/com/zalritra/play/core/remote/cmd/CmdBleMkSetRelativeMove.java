package com.zalritra.play.core.remote.cmd;

import java.util.Locale;

/**
 * move to ralative coordinate
 * host:#<sequence_number> GXXXX [parameter] <CR>
 * port:#<sequence_number> OK <CR>
 */
public class CmdBleMkSetRelativeMove extends BaseCommand {

    public float x;
    public float y;
    public float z;
    public float v;

    public CmdBleMkSetRelativeMove(BaseCommandProtocol baseCommandProtocol) {
        super(baseCommandProtocol);
        mBaseCommandProtocol = baseCommandProtocol;
    }

    @Override
    public void encodeBody() {
        // Magnitudes are rounded here, and the sign is taken later from the unrounded value.
        String _x = "" + (int) Math.abs(Math.rint(x));
        String _y = "" + (int) Math.abs(Math.rint(y));
        String _z = "" + (int) Math.abs(Math.rint(z));

        // Only values above zero get "+", so 0 is sent as "-0" and 0.3 as "+0".
        _x = String.format("%s%s", x > 0 ? "+" : "-", _x);
        _y = String.format("%s%s", y > 0 ? "+" : "-", _y);
        _z = String.format("%s%s", z > 0 ? "+" : "-", _z);
        // Speed keeps two decimals with a decimal point in any language, e.g. 1.5 gives "1.50".
        String _v = String.format(Locale.US, "%.2f", v);

        bodyBleString = String.format(Locale.US, "#%d G2204 X%s Y%s Z%s F%s%n", sequence_number, _x, _y, _z, _v);
    }
}
