// Stand-in for ExoPlayer 2's SilenceMediaSource (see SimpleExoPlayer): one window of silence that
// lasts the given duration.
package com.google.android.exoplayer2.source;

import java.util.List;

public class SilenceMediaSource implements MediaSource {
    private final long durationUs;

    public SilenceMediaSource(long durationUs) {
        this.durationUs = durationUs;
    }

    @Override
    public void addWindows(List<MediaSource> windows) {
        windows.add(this);
    }

    @Override
    public long durationUs() {
        return durationUs;
    }
}
