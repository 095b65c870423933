// Stand-in for the FMOD audio library's Java side, which this build leaves out. It keeps the
// context between init and close and plays nothing; libfmod.so is built empty beside it.
package org.fmod;

import android.content.Context;

public class FMOD
{
    private static Context context;

    public static void init(Context ctx)
    {
        context = ctx;
    }

    public static void close()
    {
        context = null;
    }
}
