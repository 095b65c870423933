package org.bradero.lib;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hands every touch on the GL view to the engine: the masked action, the pointer's id and its
 * position. A move reports each pointer that is down; other actions report the pointer they name.
 */
public class TouchListener implements View.OnTouchListener
{
    public static native void nativeOnTouch(int action, int pointerId, float x, float y);

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        int action = event.getActionMasked();

        if(action == MotionEvent.ACTION_MOVE)
        {
            for(int i = 0; i < event.getPointerCount(); i++)
                nativeOnTouch(action, event.getPointerId(i), event.getX(i), event.getY(i));
        }
        else
        {
            int index = event.getActionIndex();
            nativeOnTouch(action, event.getPointerId(index), event.getX(index), event.getY(index));
        }

        return true;
    }
}
