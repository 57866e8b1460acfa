/*
 * Stand-in for SDL's SDLActivity, which fronts the native game engine; the engine is not rebuilt
 * here, so this plain activity only lets PakCheckActivity start it.
 */
package org.libsdl.app;

import android.app.Activity;

public class SDLActivity extends Activity
{
}
