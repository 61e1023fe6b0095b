/*
 * Customizes Glide's RequestManager so that requests are built with ImageRequestBuilder and
 * configured with ImageRequestOptions. as creates the subclass builder, and asBitmap, asDrawable
 * and load narrow the superclass results to that type. setRequestOptions stores options as
 * ImageRequestOptions, copying plain RequestOptions into a new instance first.
 */
package com.calculator.calculatorplus.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class ImageRequestManager extends RequestManager {

    public ImageRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> ImageRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // The casts in asBitmap, asDrawable and load(Object) below succeed only if the superclass builds its
        // builders through this override.
        return new ImageRequestBuilder<>(super.glide, this, resourceClass, super.context);
    }

    @Override
    public ImageRequestBuilder<Bitmap> asBitmap() {
        return (ImageRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public ImageRequestBuilder<Drawable> asDrawable() {
        return (ImageRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public ImageRequestBuilder<Drawable> load(Object model) {
        return (ImageRequestBuilder<Drawable>) super.load(model);
    }

    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // Already the subclass: stored as is. Otherwise the settings are applied onto a fresh
        // ImageRequestOptions, e.g. a plain RequestOptions with dontAnimate set becomes an
        // ImageRequestOptions carrying that same setting.
        if (requestOptions instanceof ImageRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new ImageRequestOptions().apply(requestOptions));
        }
    }
}
