package com.calculator.calculatorplus.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.calculator.calculatorplus.imageloader.RequestOptions;

public class ImageRequestManager extends RequestManager {

    public ImageRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> ImageRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // The casts in Wy, SE and gR(Object) below succeed only if the superclass builds its
        // builders through this override.
        return new ImageRequestBuilder<>(super.glide, this, resourceClass, super.context);
    }

    @Override
    public ImageRequestBuilder<Bitmap> Wy() {
        return (ImageRequestBuilder<Bitmap>) super.Wy();
    }

    @Override
    public ImageRequestBuilder<Drawable> SE() {
        return (ImageRequestBuilder<Drawable>) super.SE();
    }

    @Override
    public ImageRequestBuilder<Drawable> gR(Object model) {
        return (ImageRequestBuilder<Drawable>) super.gR(model);
    }

    @Override
    protected void gR(RequestOptions requestOptions) {
        // Keeps the stored options always of type ImageRequestOptions. Plain options are applied
        // onto a fresh instance, so the caller's object is never the one stored.
        if (requestOptions instanceof ImageRequestOptions) {
            super.gR(requestOptions);
        } else {
            super.gR(new ImageRequestOptions().apply(requestOptions));
        }
    }
}
