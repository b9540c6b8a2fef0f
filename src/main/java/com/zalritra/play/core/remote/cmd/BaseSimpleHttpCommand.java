/*
 * Concrete BaseCommand whose encodeBody leaves bodyBleString unset, so only the HTTP helpers
 * produce output.
 */
package com.zalritra.play.core.remote.cmd;

public class BaseSimpleHttpCommand extends BaseCommand
{
    private static final String TAG = "BaseSimpleHttpCommand";

    @Override
    public void encodeBody()
    {

    }
    public BaseSimpleHttpCommand(BaseCommandProtocol baseCRCommandProtocol)
    {
        super(baseCRCommandProtocol);
    }
}
