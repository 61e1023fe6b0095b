/*
 * Opens the camera for the photo scan; a failure to open is logged and turned into a null return
 * instead of an exception, so callers need only a null check.
 */
package com.calculator.calculatorplus.ui.main.photoscan;

import android.hardware.Camera;

import com.ox.component.log.Logger;

/**
 * Opens the device's first back-facing camera for CameraPreview.
 */
public class CameraProvider {

  /**
   * Returns null when there is no back-facing camera or it cannot be opened (in use, no permission).
   */
  public static Camera openCamera() {
    try {
      return Camera.open();
    } catch (RuntimeException e) {
      Logger.d(CameraProvider.class.getSimpleName(), "open camera failed: " + e.getMessage());
      return null;
    }
  }
}
