// Stand-in for ExoPlayer 2's constants (ExoPlayer, a renderer, is not rebuilt here; see
// SimpleExoPlayer).
package com.google.android.exoplayer2;

public final class C {
    /** A time or duration that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
