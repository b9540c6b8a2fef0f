/*
 * Encodes buzzer command M2210 from frequency and duration, each rounded to the nearest integer
 * before formatting.
 */
package com.zalritra.play.core.remote.cmd;

/**
 * Sound the buzzer
 * host:#<sequence_number> MXXX [parameter] <CR>
 * port:#<sequence_number> OK <CR>
 */
public class CmdBleMkSetBuzzer extends BaseCommand {

    public float frequency;
    public float duration;

    public CmdBleMkSetBuzzer(BaseCommandProtocol baseCommandProtocol) {
        super(baseCommandProtocol);
        mBaseCommandProtocol = baseCommandProtocol;
    }

    @Override
    public void encodeBody() {
        // rint sends ties to the even value, so a frequency of 440.5 sends F440 and 441.5 sends
        // F442.
        String _frequency = "" + (int) Math.rint(frequency);
        String _duration = "" + (int) Math.rint(duration);

        bodyBleString = String.format("#%d M2210 F%s T%s%n", sequence_number, _frequency, _duration);
    }
}
