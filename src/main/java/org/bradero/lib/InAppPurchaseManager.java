package org.bradero.lib;

import android.app.Activity;

/**
 * Stand-in for the store's billing service, which this build leaves out: it is made with the
 * activity and released with it, and connects to nothing, so nothing is ever bought.
 */
public class InAppPurchaseManager
{
    private Activity activity;

    public InAppPurchaseManager(Activity activity)
    {
        this.activity = activity;
    }

    public void release()
    {
        activity = null;
    }
}
