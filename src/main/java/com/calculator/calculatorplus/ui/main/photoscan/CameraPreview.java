/*
 * Shows the live camera feed on a SurfaceView and dims everything outside a DragScaleView crop
 * box. Surface callbacks drive the camera's life: surfaceCreated opens it through CameraProvider,
 * matches display and picture rotation to the screen rotation, picks a 16:9 size, and starts
 * preview with autofocus, while surfaceDestroyed releases it. In between, the shared camera field
 * lets the host toggle the torch, take a picture, and stop or restart preview, and each of these
 * does nothing while the field is null. The crop box is linked through setDragScaleView and
 * invalidates this view as it moves, so the mask follows it.
 */
package com.calculator.calculatorplus.ui.main.photoscan;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.calculator.calculatorplus.R;
import com.ox.component.log.Logger;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 显示摄像头实时画面
 */

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
  private static String TAG = CameraPreview.class.getSimpleName();
  private Camera camera;
  /**
   * Set true when preview starts and false on stopPreview; getIsPreview returns it.
   */
  private boolean previewing = false;

  /**
   * Crop box whose bounds leave a clear window in the mask; while null, nothing is masked.
   */
  private DragScaleView dragView;

  private Paint maskPaint;

  public CameraPreview(Context context) {
    super(context);
    init();
  }

  public CameraPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  private void init() {
    // 初始化预览
    SurfaceHolder surfaceHolder = getHolder();
    surfaceHolder.addCallback(this);
    surfaceHolder.setKeepScreenOn(true);
    // Push-buffer type is needed on old platform versions for the camera to feed this surface, and
    // newer versions ignore it.
    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    // 初始化笔
    maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    maskPaint.setColor(getResources().getColor(R.color.preview_mock));
    maskPaint.setStyle(Paint.Style.FILL);
    // A SurfaceView skips onDraw by default; the mask is drawn there.
    setWillNotDraw(false);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (dragView != null) {
      // The four rectangles cover the left strip, the right strip, and the areas above and below
      // the box, leaving the box's bounds unpainted. The box's coordinates are relative to its own
      // parent, so the mask lines up only while that parent shares this view's origin.
      canvas.drawRect(0, 0, dragView.getLeft(), getHeight(), maskPaint);
      canvas.drawRect(dragView.getRight(), 0, getWidth(), getHeight(), maskPaint);
      canvas.drawRect(dragView.getLeft(), 0, dragView.getRight(), dragView.getTop(), maskPaint);
      canvas.drawRect(dragView.getLeft(), dragView.getBottom(), dragView.getRight(), getHeight(), maskPaint);
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    camera = CameraProvider.openCamera();
    try {
      if (null != camera) {
        camera.setPreviewDisplay(holder);
        Camera.Parameters parameters = camera.getParameters();
        // Screen rotation sets both the preview rotation and the rotation recorded for captured
        // pictures; for example, ROTATION_0 maps to portrait and gives 90 degrees.
        if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
          camera.setDisplayOrientation(90);
          parameters.setRotation(90);
        } else if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
          camera.setDisplayOrientation(180);
          parameters.setRotation(180);
        } else if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
          camera.setDisplayOrientation(270);
          parameters.setRotation(270);
        } else if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
          // 横屏
          camera.setDisplayOrientation(0);
          parameters.setRotation(0);
        }
        // Preview and picture get the same size; when no 16:9 size is found, 1920x1080 is
        // requested without checking whether it is supported.
        Size size = chooseSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
          parameters.setPreviewSize(size.width, size.height);
          parameters.setPictureSize(size.width, size.height);
        } else {
          parameters.setPreviewSize(1920, 1080);
          parameters.setPictureSize(1920, 1080);
        }
        camera.setParameters(parameters);
        camera.startPreview();
        previewing = true;
        autoFocus();
      }
    } catch (Exception e) {
      Log.d(TAG, "Error setting camera preview: " + e.getMessage());
      // The fallback fetches fresh parameters and sets only the rotation, so the camera's default
      // preview and picture sizes stay in force.
      try {
        Camera.Parameters parameters = camera.getParameters();
        if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
          camera.setDisplayOrientation(90);
          parameters.setRotation(90);
        } else if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
          camera.setDisplayOrientation(180);
          parameters.setRotation(180);
        } else if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
          camera.setDisplayOrientation(270);
          parameters.setRotation(270);
        } else if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
          camera.setDisplayOrientation(0);
          parameters.setRotation(0);
        }
        camera.setParameters(parameters);
        camera.startPreview();
        previewing = true;
        autoFocus();
      } catch (Exception e1) {
        e1.printStackTrace();
        // After a second failure the camera is released and the field cleared, so every public
        // method below becomes a no-op.
        camera.release();
        camera = null;
      }
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    releaseCamera();
  }

  /**
   * Returns the widest supported size whose width/height equals 16/9, or null when none does or
   * the list is empty. Given 1280x720, 1920x1080 and 1440x1080, the 4:3 size is skipped and
   * 1920x1080 wins on width. Both float quotients are correctly rounded from the same exact ratio,
   * so any true 16:9 pair compares equal.
   */
  private Size chooseSize(List<Size> sizes) {
    Size result = null;
    for (Size size : sizes) {
      if (1.0f * size.width / size.height == 16f / 9 && (result == null || size.width > result.width)) {
        result = size;
      }
    }
    return result;
  }

  /**
   * Stops preview before releasing, and clearing the field turns every public camera method into a
   * no-op until the surface is created again.
   */
  private void releaseCamera() {
    if (camera != null) {
      camera.stopPreview();
      camera.release();
      camera = null;
    }
  }

  public void autoFocus() {
    if (camera != null) {
      camera.autoFocus(null);
    }
  }

  /**
   * Switches between off and torch. Returns true only when the torch was just turned on, and false
   * when it was turned off, when no camera is open, or when the parameters report no flash mode.
   */
  public boolean toggleFlash() {
    if (camera != null) {
      Camera.Parameters parameters = camera.getParameters();
      if (parameters != null && parameters.getFlashMode() != null) {
        if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
          parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
          camera.setParameters(parameters);
          return true;
        } else {
          parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
          camera.setParameters(parameters);
        }
      }
    }
    return false;
  }

  public void turnOffFlash() {
    if (camera != null) {
      Camera.Parameters parameters = camera.getParameters();
      if (parameters != null && parameters.getFlashMode() != null) {
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
      }
    }
  }

  /**
   * Only the JPEG callback is passed; the result tells whether a capture was requested at all.
   */
  public boolean takePicture(PictureCallback pictureCallback) {
    if (camera != null) {
      camera.takePicture(null, null, pictureCallback);
    }
    return camera != null;
  }

  public void startPreview() {
    if (camera != null) {
      camera.startPreview();
      previewing = true;
    }
  }

  public void stopPreview() {
    if (camera != null) {
      camera.stopPreview();
      previewing = false;
    }
  }

  public void setDragScaleView(DragScaleView view) {
    this.dragView = view;
  }

  /**
   * Calls Display.getRotation by reflection; on any failure it returns 0, which
   * getScreenOrientation treats as portrait.
   */
  private int getScreenRotation() {
    Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    int rotation = 0;
    try {
      Method method = display.getClass().getDeclaredMethod("getRotation");
      rotation = (int) method.invoke(display);
    } catch (Exception e) {
      // ignore
    }
    return rotation;
  }

  private int getScreenOrientation() {
    // Defaults to landscape, which covers ROTATION_90 and any unlisted value.
    int result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    switch (getScreenRotation()) {
      case Surface.ROTATION_0:
        Logger.debug(TAG, "portrait");
        result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        break;
      case Surface.ROTATION_90:
        Logger.debug(TAG, "landscape");
        break;
      case Surface.ROTATION_180:
        Logger.debug(TAG, "reverse_portrait");
        result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        break;
      case Surface.ROTATION_270:
        Logger.debug(TAG, "reverse_landscape");
        result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        break;
    }
    return result;
  }

  public boolean getIsPreview() {
    return previewing;
  }
}
