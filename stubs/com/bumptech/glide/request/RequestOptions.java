// Stand-in for Glide's RequestOptions (see com.bumptech.glide.Glide): the override size and
// fit-centre choice of one load.
package com.bumptech.glide.request;

public class RequestOptions {
    public int width;
    public int height;
    public boolean fitCenter;

    public RequestOptions override(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public RequestOptions fitCenter() {
        this.fitCenter = true;
        return this;
    }
}
