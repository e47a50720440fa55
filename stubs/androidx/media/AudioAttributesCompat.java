// Stand-in for AndroidX Media's AudioAttributesCompat (not served by any reachable registry):
// builds and wraps the framework's AudioAttributes.
package androidx.media;

import android.media.AudioAttributes;

public class AudioAttributesCompat {
    public static final int CONTENT_TYPE_MUSIC = AudioAttributes.CONTENT_TYPE_MUSIC;
    public static final int USAGE_MEDIA = AudioAttributes.USAGE_MEDIA;

    private final AudioAttributes attributes;

    AudioAttributesCompat(AudioAttributes attributes) {
        this.attributes = attributes;
    }

    /** The framework AudioAttributes this wraps. */
    public Object unwrap() {
        return attributes;
    }

    public static class Builder {
        private final AudioAttributes.Builder builder = new AudioAttributes.Builder();

        public Builder setContentType(int contentType) {
            builder.setContentType(contentType);
            return this;
        }

        public Builder setUsage(int usage) {
            builder.setUsage(usage);
            return this;
        }

        public AudioAttributesCompat build() {
            return new AudioAttributesCompat(builder.build());
        }
    }
}
