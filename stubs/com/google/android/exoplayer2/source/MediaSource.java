// Stand-in for ExoPlayer 2's MediaSource (see SimpleExoPlayer): a source is a list of windows,
// each of which knows its duration.
package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.util.List;

public interface MediaSource {
    /** Adds the windows this source plays, in order. */
    void addWindows(List<MediaSource> windows);

    /** This source's duration in microseconds, read from its media where it must be. */
    long durationUs() throws IOException;
}
