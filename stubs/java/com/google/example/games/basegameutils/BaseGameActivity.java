// Stand-in for the game services sign-in helper's base activity, which this build leaves out: a
// plain Activity with no sign-in.
package com.google.example.games.basegameutils;

import android.app.Activity;

public class BaseGameActivity extends Activity
{
}
