// Stand-in for Glide (its served jar needs AndroidX AARs that are not served): loads an image file
// into an ImageView, decoded no larger than the override size and shown fit-centre; clears a view.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public final class Glide {
    private Glide() {
    }

    public static RequestManager with(Context context) {
        // The context is ignored here, while Glide uses it to tie requests to a lifecycle.
        return new RequestManager();
    }

    public static final class RequestManager {
        public void clear(View view) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(null);
            }
        }

        public RequestBuilder load(File file) {
            return new RequestBuilder(file);
        }
    }

    public static final class RequestBuilder {
        private final File file;
        private RequestOptions options = new RequestOptions();

        RequestBuilder(File file) {
            this.file = file;
        }

        public RequestBuilder apply(RequestOptions options) {
            this.options = options;
            return this;
        }

        /**
         * The image is decoded and set at once on the calling thread, unlike Glide, which loads in
         * the background and sets it later.
         */
        public void into(ImageView view) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while (options.width > 0 && bounds.outWidth / (decode.inSampleSize * 2) >= options.width
                    || options.height > 0 && bounds.outHeight / (decode.inSampleSize * 2) >= options.height) {
                decode.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), decode);
            if (bitmap == null) {
                Log.w("Glide", "Load failed for " + file);
                view.setImageDrawable(null);
                return;
            }
            float scale = Math.min(1f, Math.min(
                    options.width > 0 ? (float) options.width / bitmap.getWidth() : 1f,
                    options.height > 0 ? (float) options.height / bitmap.getHeight() : 1f));
            if (scale < 1f) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
            if (options.fitCenter) {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            view.setImageBitmap(bitmap);
        }
    }
}
