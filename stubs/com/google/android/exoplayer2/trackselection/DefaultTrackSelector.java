// Stand-in for ExoPlayer 2's DefaultTrackSelector (see SimpleExoPlayer): each window here has one
// track, so there is nothing to select.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
