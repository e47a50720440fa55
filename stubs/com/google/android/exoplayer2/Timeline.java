// Stand-in for ExoPlayer 2's Timeline (see SimpleExoPlayer): what a prepared player reports; the
// app reads nothing from it.
package com.google.android.exoplayer2;

public final class Timeline {
    Timeline() {
    }
}
