// Stand-in for ExoPlayer 2's ExtractorMediaSource (see SimpleExoPlayer): one window of an MP4
// file, whose duration is read from the movie header box (moov/mvhd) of the file.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

public class ExtractorMediaSource implements MediaSource {
    private final DefaultDataSourceFactory dataSourceFactory;
    private final Uri uri;

    ExtractorMediaSource(DefaultDataSourceFactory dataSourceFactory, Uri uri) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    public static class Factory {
        private final DefaultDataSourceFactory dataSourceFactory;

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(dataSourceFactory, uri);
        }
    }

    @Override
    public void addWindows(List<MediaSource> windows) {
        windows.add(this);
    }

    /**
     * Reads only an MP4 movie header, so other containers end in an IOException; ExoPlayer's class
     * picks among many extractors and reports the duration through the timeline, not by a blocking
     * read.
     */
    @Override
    public long durationUs() throws IOException {
        try (DataInputStream in = new DataInputStream(dataSourceFactory.open(uri))) {
            long end = Long.MAX_VALUE;
            long offset = 0;
            while (offset + 8 <= end) {
                long size = in.readInt() & 0xFFFFFFFFL;
                String type = new String(new byte[] {in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "ISO-8859-1");
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if (size != 0 && size < header) {
                    break;
                }
                if ("moov".equals(type)) {
                    end = offset + (size == 0 ? Long.MAX_VALUE - offset : size);
                    offset += header;
                } else if ("mvhd".equals(type)) {
                    int version = in.readInt() >>> 24;
                    in.readFully(new byte[version == 1 ? 16 : 8]);
                    long timescale = in.readInt() & 0xFFFFFFFFL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    if (timescale == 0) {
                        break;
                    }
                    return duration * 1_000_000L / timescale;
                } else {
                    if (size == 0) {
                        break;
                    }
                    skip(in, size - header);
                    offset += size;
                }
            }
        }
        throw new IOException("No movie header in " + uri);
    }

    private static void skip(DataInputStream in, long count) throws IOException {
        byte[] buffer = new byte[8192];
        while (count > 0) {
            int n = (int) Math.min(buffer.length, count);
            in.readFully(buffer, 0, n);
            count -= n;
        }
    }
}
