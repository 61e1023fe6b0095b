/*
 * Extends Glide's RequestOptions. Each shown override calls the superclass and casts the result
 * back, so a chain such as new ImageRequestOptions().format(...).dontAnimate() keeps this type
 * from start to end. The casts hold only when the superclass returns this object or a copy with
 * the same runtime class. ImageRequestManager converts every options object it stores into this
 * type. The class is final, so no further subclass can change these narrowed return types.
 */
package com.calculator.calculatorplus.imageloader;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * 注意，这个类中新增的方法，可能需要返回 ImageRequestOptions
 */
public final class ImageRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public final ImageRequestOptions sizeMultiplier(float sizeMultiplier) {
        // Only the return type changes; the multiplier is passed through unchanged.
        return (ImageRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public final ImageRequestOptions gR(boolean value) {
        return (ImageRequestOptions) super.gR(value);
    }

    @Override
    public final ImageRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (ImageRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public final ImageRequestOptions priority(Priority priority) {
        return (ImageRequestOptions) super.priority(priority);
    }

    @Override
    public final ImageRequestOptions gR(int value) {
        return (ImageRequestOptions) super.gR(value);
    }

    @Override
    public final ImageRequestOptions Ae(boolean value) {
        return (ImageRequestOptions) super.Ae(value);
    }

    @Override
    public final ImageRequestOptions override(int width, int height) {
        // Width and height go to the superclass unchanged.
        return (ImageRequestOptions) super.override(width, height);
    }

    @Override
    public final ImageRequestOptions Ae(int value) {
        return (ImageRequestOptions) super.Ae(value);
    }

    @Override
    public final ImageRequestOptions signature(Key signature) {
        return (ImageRequestOptions) super.signature(signature);
    }

    @Override
    public final ImageRequestOptions clone() {
        // Object.clone preserves the runtime class, so a copy of an ImageRequestOptions casts back
        // without error.
        return (ImageRequestOptions) super.clone();
    }

    @Override
    public final <T> ImageRequestOptions set(Option<T> option, T value) {
        // T ties the option to its value, e.g. an Option<Boolean> must be given a Boolean.
        return (ImageRequestOptions) super.set(option, value);
    }

    @Override
    public final ImageRequestOptions decode(Class<?> resourceClass) {
        return (ImageRequestOptions) super.decode(resourceClass);
    }

    @Override
    public final ImageRequestOptions format(DecodeFormat decodeFormat) {
        return (ImageRequestOptions) super.format(decodeFormat);
    }

    @Override
    public final ImageRequestOptions disallowHardwareConfig() {
        return (ImageRequestOptions) super.disallowHardwareConfig();
    }

    @Override
    public final ImageRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (ImageRequestOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public final ImageRequestOptions QP() {
        return (ImageRequestOptions) super.QP();
    }

    @Override
    public final ImageRequestOptions Wy() {
        return (ImageRequestOptions) super.Wy();
    }

    @Override
    public final ImageRequestOptions SE() {
        return (ImageRequestOptions) super.SE();
    }

    @Override
    public final ImageRequestOptions oO() {
        return (ImageRequestOptions) super.oO();
    }

    @Override
    public final ImageRequestOptions transform(Transformation<Bitmap> transformation) {
        return (ImageRequestOptions) super.transform(transformation);
    }

    @Override
    public final ImageRequestOptions dontTransform() {
        return (ImageRequestOptions) super.dontTransform();
    }

    @Override
    public final ImageRequestOptions dontAnimate() {
        return (ImageRequestOptions) super.dontAnimate();
    }

    @Override
    public final ImageRequestOptions apply(RequestOptions other) {
        // Merges the settings of other into this object; ImageRequestManager.setRequestOptions
        // calls it on a new instance to convert plain options.
        return (ImageRequestOptions) super.apply(other);
    }

    @Override
    public final ImageRequestOptions lock() {
        // Narrowed like the others, so a locked object can still be passed wherever this subclass
        // is expected.
        return (ImageRequestOptions) super.lock();
    }

    @Override
    public final ImageRequestOptions autoClone() {
        // After autoClone, later changes may act on a copy instead of this object; the casts still
        // hold because such copies come from clone.
        return (ImageRequestOptions) super.autoClone();
    }
}
