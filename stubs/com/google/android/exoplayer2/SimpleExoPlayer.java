// Stand-in for ExoPlayer 2 (a renderer, not rebuilt here): a plain player that plays a prepared
// source window by window on the main looper, without decoding anything. A silence window lasts
// its duration, a video window the duration its MP4 header gives (read when the window starts; a
// file that cannot be read is retried after 1, 2 and 3 s, as ExoPlayer's loader retries a failed
// load, and then reported as a playback error). Once prepared it reports the timeline; at each
// change of window it reports a position discontinuity; with repeat-all it wraps to the first
// window after the last. Like a real player it loads the next window while the current one plays,
// so a next window that cannot be read is reported while the current one is still current.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable windowEnd = this::onWindowEnd;

    private List<MediaSource> windows = new ArrayList<>();
    private boolean prepared;
    private boolean released;
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private int windowIndex;
    private long windowDurationMs = C.TIME_UNSET;
    private long positionMs;
    private long playingSinceMs;
    private int failedLoads;

    @Override
    public void prepare(MediaSource mediaSource) {
        List<MediaSource> prepared = new ArrayList<>();
        mediaSource.addWindows(prepared);
        windows = prepared;
        this.prepared = false;
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> {
            this.prepared = true;
            for (EventListener listener : listeners) {
                listener.onTimelineChanged(new Timeline(), null, TIMELINE_CHANGE_REASON_PREPARED);
            }
            enterWindow();
        });
    }

    /** Reads the current window's duration and, when playing, schedules its end. */
    private boolean enterWindow() {
        handler.removeCallbacks(windowEnd);
        if (windowIndex >= windows.size()) {
            return false;
        }
        try {
            windowDurationMs = windows.get(windowIndex).durationUs() / 1000;
            if (nextWindow() >= 0) {
                windows.get(nextWindow()).durationUs();
            }
            failedLoads = 0;
        } catch (IOException e) {
            windowDurationMs = C.TIME_UNSET;
            if (++failedLoads <= 3) {
                handler.postDelayed(this::enterWindow, failedLoads * 1000L);
                return false;
            }
            failedLoads = 0;
            prepared = false;
            ExoPlaybackException error = new ExoPlaybackException(e);
            for (EventListener listener : listeners) {
                listener.onPlayerError(error);
            }
            return false;
        }
        schedule();
        return true;
    }

    private void schedule() {
        if (prepared && playWhenReady && !released) {
            playingSinceMs = SystemClock.uptimeMillis();
            handler.postDelayed(windowEnd, Math.max(0, windowDurationMs - positionMs));
        }
    }

    private int nextWindow() {
        if (windowIndex + 1 < windows.size()) {
            return windowIndex + 1;
        }
        return repeatMode == REPEAT_MODE_ALL ? 0 : -1;
    }

    private void onWindowEnd() {
        int next = nextWindow();
        if (next < 0) {
            positionMs = windowDurationMs;
            playWhenReady = false;
            return;
        }
        windowIndex = next;
        positionMs = 0;
        if (enterWindow()) {
            for (EventListener listener : listeners) {
                listener.onPositionDiscontinuity(DISCONTINUITY_REASON_PERIOD_TRANSITION);
            }
        }
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    @Override
    public int getRepeatMode() {
        return repeatMode;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady == this.playWhenReady) {
            return;
        }
        positionMs = getCurrentPosition();
        handler.removeCallbacks(windowEnd);
        this.playWhenReady = playWhenReady;
        schedule();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.positionMs = positionMs;
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
        if (prepared) {
            enterWindow();
        }
    }

    @Override
    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    @Override
    public long getCurrentPosition() {
        if (!prepared || !playWhenReady || released) {
            return positionMs;
        }
        return Math.min(windowDurationMs, positionMs + SystemClock.uptimeMillis() - playingSinceMs);
    }

    @Override
    public long getDuration() {
        return prepared ? windowDurationMs : C.TIME_UNSET;
    }

    @Override
    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }
}
