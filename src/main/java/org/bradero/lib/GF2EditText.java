package org.bradero.lib;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.ref.WeakReference;

/**
 * The text field under the GL view that holds the soft keyboard's input. The newest one is kept
 * weakly so hideKeyboard() can reach it from anywhere.
 */
public class GF2EditText extends EditText
{
    private static WeakReference<GF2EditText> current = new WeakReference<>(null);

    public GF2EditText(Context context)
    {
        super(context);
        current = new WeakReference<>(this);
    }

    public static void hideKeyboard()
    {
        GF2EditText view = current.get();

        if(view != null)
        {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
