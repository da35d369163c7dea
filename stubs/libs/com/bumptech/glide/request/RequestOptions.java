// Stand-in for Glide's RequestOptions (com.bumptech.glide.request), written for this project, with
// only the members the project calls, plus the getters its RequestBuilder reads.
package com.bumptech.glide.request;

import android.widget.ImageView;

public final class RequestOptions {
    private ImageView.ScaleType scaleType;
    private int placeholderId;
    private int errorId;
    private int fallbackId;

    public RequestOptions() {
    }

    public RequestOptions centerCrop() {
        scaleType = ImageView.ScaleType.CENTER_CROP;
        return this;
    }

    public RequestOptions fitCenter() {
        scaleType = ImageView.ScaleType.FIT_CENTER;
        return this;
    }

    /** Nothing is animated here. */
    public RequestOptions dontAnimate() {
        return this;
    }

    public RequestOptions placeholder(int resourceId) {
        placeholderId = resourceId;
        return this;
    }

    public RequestOptions error(int resourceId) {
        errorId = resourceId;
        return this;
    }

    public RequestOptions fallback(int resourceId) {
        fallbackId = resourceId;
        return this;
    }

    /** Copies what other sets over these options. */
    public RequestOptions apply(RequestOptions other) {
        if (other.scaleType != null) scaleType = other.scaleType;
        if (other.placeholderId != 0) placeholderId = other.placeholderId;
        if (other.errorId != 0) errorId = other.errorId;
        if (other.fallbackId != 0) fallbackId = other.fallbackId;
        return this;
    }

    /** Null when no scale is set. */
    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    public int getPlaceholderId() {
        return placeholderId;
    }

    public int getErrorId() {
        return errorId;
    }

    public int getFallbackId() {
        return fallbackId;
    }
}
