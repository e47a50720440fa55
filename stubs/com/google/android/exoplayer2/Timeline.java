// Stand-in for ExoPlayer 2's Timeline (see SimpleExoPlayer): the windows a prepared source plays.
package com.google.android.exoplayer2;

public final class Timeline {
    final int windowCount;

    Timeline(int windowCount) {
        this.windowCount = windowCount;
    }
}
