/*
 * Turns view and video sizes into a Matrix for TextureView.setTransform, scaling each axis about
 * the view's centre.
 */
package com.calculator.calculatorplus.widget;

import android.graphics.Matrix;

/**
 * Works out how a video is scaled into a view. A TextureView stretches the video to its own size;
 * the matrix given here undoes that stretch as the scale type asks.
 */
public class ScaleManager {

    public enum ScaleType {
        /** Fills the view, keeping the video's proportions and cutting off what overflows. */
        CENTER_CROP
    }

    /**
     * Returns null when the sizes are not known yet or no scale type is set, so the video stays
     * stretched to the view.
     */
    public static Matrix getScaleMatrix(ScaleType scaleType, int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        if (scaleType == null || viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return null;
        }
        float scale = Math.max((float) viewWidth / videoWidth, (float) viewHeight / videoHeight);
        Matrix matrix = new Matrix();
        // Each axis gets the video's scaled size over the view's size: for a 1080×1920 view and a
        // 1280×720 video, scale is max(0.84, 2.67) = 2.67, so x becomes 2.67·1280/1080 ≈ 3.16 and
        // y becomes 1.0, cropping the sides.
        matrix.setScale(scale * videoWidth / viewWidth, scale * videoHeight / viewHeight, viewWidth / 2f, viewHeight / 2f);
        return matrix;
    }
}
