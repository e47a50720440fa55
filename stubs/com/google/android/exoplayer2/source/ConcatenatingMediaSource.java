// Stand-in for ExoPlayer 2's ConcatenatingMediaSource (see SimpleExoPlayer): plays its sources'
// windows one after another.
package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.util.List;

public class ConcatenatingMediaSource implements MediaSource {
    private final MediaSource[] sources;

    public ConcatenatingMediaSource(MediaSource... sources) {
        // Fixed at construction; ExoPlayer's class can add and remove sources later.
        this.sources = sources;
    }

    @Override
    public void addWindows(List<MediaSource> windows) {
        for (MediaSource source : sources) {
            source.addWindows(windows);
        }
    }

    @Override
    public long durationUs() throws IOException {
        long total = 0;
        for (MediaSource source : sources) {
            total += source.durationUs();
        }
        return total;
    }
}
