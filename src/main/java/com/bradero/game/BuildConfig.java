package com.bradero.game;

/**
 * Build-time switches read by the game's Java side.
 */
public final class BuildConfig
{
    // GLSurfaceView asks for an OpenGL ES 3 context when true, ES 2 otherwise.
    public static final boolean USE_GLES3 = true;
    // Enables CacheManager's log of deleted files.
    public static final boolean IS_DEBUG = false;
}
