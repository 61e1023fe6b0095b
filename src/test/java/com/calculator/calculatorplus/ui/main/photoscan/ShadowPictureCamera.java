/*
 * Replaces Camera's shadow with three changes. getParameters forces the flash off only on its
 * first call, and the opened flag remembers that call. setParameters prints a flash change only
 * when the mode differs from the one held in the flash field. takePicture lets ShadowCamera run
 * the shutter and raw callbacks, then gives the jpeg callback the file's bytes. Tests set the
 * picture property before the shutter is pressed and clear it afterwards.
 */
package com.calculator.calculatorplus.ui.main.photoscan;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The device's camera under Robolectric (registered in robolectric.properties): Robolectric's ShadowCamera, whose
 * picture is the bytes of the image file named by the system property camera.picture (an empty picture when it is
 * unset), and which opens with its flash off (ShadowCamera's starts at auto). It prints what a person would see the
 * camera do: focusing, and the flash going on or off.
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {

  public static final String PICTURE_PROPERTY = "camera.picture";

  @RealObject private Camera camera;
  /**
   * Only the first getParameters forces the flash off; later reads keep whatever mode the app has
   * set since.
   */
  private boolean opened;
  /**
   * Starts at off to match the mode forced on first read, so the first printed change is always to
   * another mode.
   */
  private String flash = Camera.Parameters.FLASH_MODE_OFF;

  @Implementation
  @Override
  protected Camera.Parameters getParameters() {
    Camera.Parameters parameters = super.getParameters();
    if (!opened) {
      opened = true;
      parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }
    return parameters;
  }

  @Implementation
  @Override
  protected void setParameters(Camera.Parameters parameters) {
    super.setParameters(parameters);
    // A null mode is ignored, and setting the current mode again prints nothing.
    if (parameters.getFlashMode() != null && !parameters.getFlashMode().equals(flash)) {
      flash = parameters.getFlashMode();
      System.out.println("camera: flash " + flash);
    }
  }

  @Implementation
  @Override
  protected void autoFocus(Camera.AutoFocusCallback callback) {
    super.autoFocus(callback);
    System.out.println("camera: focusing");
  }

  @Implementation
  @Override
  protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
    String picture = System.getProperty(PICTURE_PROPERTY);
    // With no picture file or no jpeg callback, ShadowCamera's own behaviour is kept unchanged.
    if (picture == null || jpeg == null) {
      super.takePicture(shutter, raw, jpeg);
      return;
    }
    try {
      // The jpeg callback is withheld from ShadowCamera so that it gets exactly one call, with the
      // file's bytes, after the shutter and raw callbacks.
      super.takePicture(shutter, raw, null);
      jpeg.onPictureTaken(Files.readAllBytes(Paths.get(picture)), camera);
    } catch (IOException e) {
      // An unreadable file fails the test with its path named, since the override can't throw the
      // checked IOException.
      throw new RuntimeException("camera picture " + picture, e);
    }
  }
}
