package org.bradero.lib;

/**
 * What the engine sends with message 1007 to GF2Activity.mainHandler: a dialog's title and text.
 */
public class DialogMessage
{
    public String title;
    public String message;
}
