/*
 * Runs a camera screen that photographs a math formula, crops it to an adjustable frame, sends the
 * crop for recognition and solving, and shows the answer, with scans gated by a trial count and an
 * in-app purchase. A capture goes through takePicture, a pool thread that saves, rotates and crops
 * the JPEG, then recognizeBitmap and solveFormula on the main thread. The result screen opens only
 * after both the solve and the button animation's event have finished; recognizedFormula,
 * solveResult and progressFinished carry that shared state. Billing callbacks reach
 * PurchaseListener, which acts on pendingAction as set by the purchase, query and consume methods.
 */
package com.calculator.calculatorplus.ui.main.photoscan;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.widget.CircularProgressDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.app.BaseFragment;
import com.calculator.calculatorplus.event.PayForScanEvent;
import com.calculator.calculatorplus.event.ScanResultCloseEvent;
import com.calculator.calculatorplus.event.ShowScanGuidanceEvent;
import com.calculator.calculatorplus.event.ShowScanResultEvent;
import com.calculator.calculatorplus.evaluator.async.CalculateTask;
import com.calculator.calculatorplus.evaluator.async.FormulaRecognizeTask;
import com.calculator.calculatorplus.trial.TrialManager;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.ui.main.MainActivity;
import com.calculator.calculatorplus.umeng.StatsLogger;
import com.ox.component.log.Logger;
import com.ox.component.utils.DensityUtils;
import com.ox.component.utils.thread.ThreadPool;
import com.daltarel.billing.BillingListener;
import com.daltarel.billing.BillingManager;
import com.daltarel.config.SdkConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhotoScanFragment extends BaseFragment implements View.OnClickListener {

    private final String logTag = PhotoScanFragment.class.getSimpleName();
    /**
     * Bundle keys for the crop frame's size, stored as fractions of the usable screen area so the
     * size carries across rotation.
     */
    private static final String cropWidthKey = "CROP_VIEW_WIDTH_PROPORTION";
    private static final String cropHeightKey = "CROP_VIEW_HEIGHT_PROPORTION";

    private CameraPreview cameraPreview;
    private DragScaleView cropView;
    private ImageView flashImage;
    private ViewGroup cameraOptionLayout;
    private ProgressButton takeUploadButton;
    private TextView failedText;
    private CircularProgressDrawable progressDrawable;
    private ImageView progressImage;
    /**
     * Set by recognition success and cleared at each capture; read when the result screen is
     * opened.
     */
    private String recognizedFormula;
    /**
     * Starts as the "not supported" string, is set to null at each capture, and is filled by
     * either solve callback; a null value keeps showScanResult from opening anything.
     */
    private String solveResult;
    /**
     * Becomes true when ShowScanResultEvent arrives, so a solve that finishes later knows it must
     * open the result itself.
     */
    private boolean progressFinished;
    private ImageView lockImage;

    // billing api
    private static final String ScanGoodSku = "com.calculatorplus.calculatorplus.mathscan";
    private BillingListener purchaseListener;
    /**
     * These are constant variables, so they can serve as case labels in PurchaseListener's switch.
     */
    private final int actionQuery = 0;
    private final int actionIdle = 1;
    private final int actionConsume = 2;

    /**
     * Selects how the next onQueryFinished callback treats the returned purchases; it is idle
     * unless a query or consume is in flight.
     */
    private int pendingAction;
    private int guidanceCount;


    public PhotoScanFragment() {
        // One listener per fragment instance; it is added to the billing manager in onCreateView
        // and removed in onDestroy.
        purchaseListener = new PurchaseListener();
        pendingAction = actionIdle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_photo_scan, container, false);

        cameraPreview = root.findViewById(R.id.camera_surface);
        cropView = root.findViewById(R.id.camera_crop);
        cropView.setOnClickListener(this);
        // Crop frame and preview hold references to each other so each can read the other's
        // geometry.
        cropView.setPreview(cameraPreview);
        cameraPreview.setDragScaleView(cropView);
        lockImage = root.findViewById(R.id.img_lock);
        cameraOptionLayout = root.findViewById(R.id.camera_option);
        progressImage = root.findViewById(R.id.img_progress);
        // The lock icon is shown whenever the trial manager reports no scan is available; the same
        // check repeats after resume, failures, consumes and result close.
        lockImage.setVisibility(TrialManager.getInstance().canScan() ? View.GONE : View.VISIBLE);
        takeUploadButton = root.findViewById(R.id.take_upload);
        takeUploadButton.setOnClickListener(this);
        failedText = root.findViewById(R.id.tv_failed);
        flashImage = root.findViewById(R.id.camera_flash);
        cameraPreview.setOnClickListener(this);
        flashImage.setOnClickListener(this);
        root.findViewById(R.id.tv_title).setOnClickListener(this);
        View closeImage = root.findViewById(R.id.img_close);
        closeImage.setOnClickListener(this);
        // The close button, which starts a purchase query, is visible only when the SDK debug flag
        // is on.
        closeImage.setVisibility(SdkConfig.Debug.isEnabled() ? View.VISIBLE : View.GONE);

        BillingManager.getInstance().addListener(purchaseListener);

        // Needs cropView, so it must run after the findViewById calls above.
        updateCropMaxSize();

        solveResult = getString(R.string.scan_not_support);

        progressDrawable = new CircularProgressDrawable(getContext());
        progressDrawable.setStrokeWidth(DensityUtils.dpToPx(5));
        progressDrawable.setColorSchemeColors(getResources().getColor(R.color.bg_scan_button));
        progressImage.setImageDrawable(progressDrawable);


        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (cropView != null) {
            // portrait
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait: width is a fraction of the full screen width, height a fraction of the
                // screen height minus 130 dp of toolbar. For example, a 972 px wide frame on a
                // 1080 px screen stores 0.9.
                outState.putFloat(cropWidthKey, (float) cropView.getWidth() / getResources().getDisplayMetrics().widthPixels);
                int toolbarHeight = DensityUtils.dpToPx(130);
                outState.putFloat(cropHeightKey, (float) cropView.getHeight() / (getResources().getDisplayMetrics().heightPixels - toolbarHeight));
            } else {
                // Landscape reserves the 130 dp along the width instead, matching a toolbar that
                // moves to the side.
                int toolbarWidth = DensityUtils.dpToPx(130);
                outState.putFloat(cropWidthKey, (float) cropView.getWidth() / (getResources().getDisplayMetrics().widthPixels - toolbarWidth));
                outState.putFloat(cropHeightKey, (float) cropView.getHeight() / getResources().getDisplayMetrics().heightPixels);
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Inverts onSaveInstanceState using the new orientation's screen size. For example, a
        // stored width of 0.9 on a 1080 px portrait screen gives 972 px. A missing key reads as 0,
        // which passes the >= 0 test.
        if (savedInstanceState != null && savedInstanceState.getFloat(cropWidthKey, 0) >= 0 && savedInstanceState.getFloat(cropHeightKey, 0) >= 0) {
            // The layout params object is edited in place; no setLayoutParams call follows.
            ViewGroup.LayoutParams params = cropView.getLayoutParams();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                params.width = (int) (savedInstanceState.getFloat(cropWidthKey) * getResources().getDisplayMetrics().widthPixels);
                int toolbarHeight = DensityUtils.dpToPx(130);
                params.height = (int) (savedInstanceState.getFloat(cropHeightKey) * (getResources().getDisplayMetrics().heightPixels - toolbarHeight));
            } else {
                int toolbarWidth = DensityUtils.dpToPx(130);
                params.width = (int) (savedInstanceState.getFloat(cropWidthKey) * (getResources().getDisplayMetrics().widthPixels - toolbarWidth));
                params.height = (int) (savedInstanceState.getFloat(cropHeightKey) * getResources().getDisplayMetrics().heightPixels);
            }
        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.camera_surface:

                // Taps on the preview itself do nothing; focusing is triggered from the crop
                // frame.
                break;

            case R.id.camera_crop:
                // Autofocus is requested only while the preview is running, since the preview is
                // stopped during processing.
                if (cameraPreview != null && cameraPreview.getIsPreview()) {
                    cameraPreview.autoFocus();
                }
                break;

            case R.id.take_upload:
                StatsLogger.logFunction("scan_button_off");

                // The attempt is counted before the trial check, so blocked attempts are counted
                // too.
                AppSettings.incrementTakePictureTimes();

                // -1 means no scan is left and opens the unlock popup; a positive count starts a
                // capture. A return of 0 matches neither branch and does nothing.
                int remainCount = TrialManager.getInstance().tryConsumeScan();
                if (remainCount == -1) {
                    StatsLogger.logFunction("purchase_dialog_show");
                    UnlockPopup popup = new UnlockPopup(getContext());
                    popup.toggle(cameraPreview);

                } else if (remainCount > 0) {
                    failedText.setVisibility(View.INVISIBLE);
                    takePicture();
                }

                break;

            case R.id.camera_flash:

                if (cameraPreview != null && cameraPreview.getIsPreview()) {
                    // toggleFlash returns the new flash state, which picks the matching icon.
                    boolean flashOn = cameraPreview.toggleFlash();
                    flashImage.setImageResource(flashOn ? R.drawable.camera_flash_on : R.drawable.camera_flash_off);
                }
                break;

            case R.id.tv_title:
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openSidebar();
                }
                break;

            case R.id.img_close:
                // 查询
                queryOwnedPurchases();
                break;
        }
    }

    private void takePicture() {

        // Clearing the previous result makes showScanResult ignore any event that arrives before
        // the new solve finishes.
        recognizedFormula = null;
        solveResult = null;
        progressFinished = false;
        failedText.setVisibility(View.INVISIBLE);

        // The button stays disabled until resetCapture, which every outcome reaches: a refused
        // capture, a failed crop, a failed recognition, or 1 s after the result is shown.
        takeUploadButton.setEnabled(false);
        if (!cameraPreview.takePicture(new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, final Camera camera) {
                // The flash is forced off after each shot, and the icon is updated to match.
                cameraPreview.turnOffFlash();
                flashImage.setImageResource(R.drawable.camera_flash_off);

                // Runs on ThreadPool, off the main thread. It saves the JPEG, rotates it, crops it
                // to the crop view and saves the crop; recognition is posted to the main thread.
                Runnable cropTask = new Runnable() {
                    @Override
                    public void run() {
                        // The preview stays stopped until resetCapture restarts it.
                        cameraPreview.stopPreview();
                        boolean recognizing = false;
                        try {
                            File originalImageFile = getOriginalPictureFile();
                            try (FileOutputStream fileOutputStream = new FileOutputStream(originalImageFile)) {
                                fileOutputStream.write(data);
                            }

                            // Decoded from the saved file rather than the byte array, so the EXIF
                            // orientation can be read from that same file.
                            Bitmap originalBitmap = BitmapFactory.decodeFile(originalImageFile.getPath());

                            // rotate picture
                            if (originalBitmap != null) {
                                Matrix matrix = new Matrix();
                                matrix.reset();
                                int rotation = readExifRotation(getOriginalPictureFile().getPath());
                                matrix.postRotate(rotation);

                                // The full bitmap is rotated by the EXIF angle so its axes match
                                // the on-screen preview the crop frame was drawn over.
                                Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);

                                // The frame's edges become fractions of the preview size, so they
                                // can be mapped onto a bitmap of any resolution. For example, left
                                // 108 px of a 1080 px preview gives 0.1, which is x = 300 on a
                                // 3000 px wide photo.
                                float left_prop = (float) cropView.getLeft() / cameraPreview.getWidth();
                                float top_prop = (float) cropView.getTop() / cameraPreview.getHeight();
                                float right_prop = (float) cropView.getRight() / cameraPreview.getWidth();
                                float bottom_prop = (float) cropView.getBottom() / cameraPreview.getHeight();

                                float width = right_prop - left_prop;
                                float height = bottom_prop - top_prop;
                                // A frame with no width or height leaves without recognizing; the
                                // finally block then resets the capture.
                                if (width <= 0 || height <= 0) {
                                    return;
                                }

                                if (rotatedBitmap != null && rotatedBitmap.getWidth() != 0 && rotatedBitmap.getHeight() != 0) {

                                    // Fractions are truncated to whole pixels; width and height
                                    // are measured from the same rotated bitmap as the offsets.
                                    Bitmap croppedBitmap = Bitmap.createBitmap(rotatedBitmap, (int) (rotatedBitmap.getWidth() * left_prop), (int) (rotatedBitmap.getHeight() * top_prop)
                                            , (int) (rotatedBitmap.getWidth() * width), (int) (rotatedBitmap.getHeight() * height));

                                    File cropImageFile = getCropPictureFile();
                                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cropImageFile))) {
                                        // The crop is written at full JPEG quality to the fixed
                                        // crop file, which the result screen later loads by path.
                                        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                        bos.flush();
                                    }

                                    // release bitmap
                                    rotatedBitmap.recycle();

                                    // Marks that recognizeBitmap now owns the crop and the reset,
                                    // so the finally block must not reset.
                                    recognizing = true;
                                    postDelayed(() -> recognizeBitmap(croppedBitmap), 0);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            // Any I/O or bitmap error calls decrementCount on the trial manager
                            // before the reset.
                            TrialManager.getInstance().decrementCount();
                        } finally {
                            if (!recognizing) postDelayed(() -> resetCapture(), 0);
                        }
                    }
                };

                ThreadPool.execute(cropTask);
            }
        })) resetCapture();
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: 90, 180 or 270. Normal, flipped or
     * unknown values, and a read failure, all give 0.
     */
    private int readExifRotation(String strJpgPath) {
        int degree = 0;
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(strJpgPath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }


    private File getOriginalPictureFile() {
        // Fixed names in the activity's external cache, so each capture overwrites the last one;
        // both helpers require the fragment to be attached.
        return new File(getActivity().getExternalCacheDir(), "OriginalPicture.jpg");
    }

    private File getCropPictureFile() {
        return new File(getActivity().getExternalCacheDir(), "CropPicture.jpg");
    }

    /**
     * Called from two places, the solve callbacks and the animation event, and does something only
     * when both strings are non-empty. So whichever of the two finishes last opens the result.
     */
    private void showScanResult(String expression, String result) {
        if (!TextUtils.isEmpty(expression) && !TextUtils.isEmpty(result)) {
            // The expression is wrapped in \( and \), inline math delimiters, for rendering on the
            // result screen.
            ScanResultFragment.showScanResult(getFragmentManager(), getCropPictureFile().getPath(), "\\(" + expression + "\\)", result);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The camera restarts one second after the result screen opens.
                    resetCapture();
                }
            }, 1000);
        }
    }

    private void recognizeBitmap(final Bitmap bitmap) {

        // show progress bar
        takeUploadButton.setVisibility(View.INVISIBLE);
        progressImage.setVisibility(View.VISIBLE);
        progressDrawable.start();

        FormulaRecognizeTask task = new FormulaRecognizeTask(new FormulaRecognizeTask.RecognizeCallback() {
            @Override
            public void onSuccess(String expression) {
                hideLoading();
                // State 1 with its animation marks success; state 0 in onFailed and resetCapture
                // returns the button to normal.
                takeUploadButton.setState(1);
                takeUploadButton.startAnimation();
                recognizedFormula = expression;

                // Solving runs asynchronously. The result shows when both the solve and the
                // check-mark animation (ShowScanResultEvent) are done, whichever ends last.
                solveFormula(expression);

                // The crop bitmap is recycled on both outcomes once recognition has reported.
                bitmap.recycle();

                StatsLogger.logFunction("scan_success");
                AppSettings.incrementScanSuccessTimes();
            }

            @Override
            public void onFailed(String error, int errorCode) {
                bitmap.recycle();
                hideLoading();
                takeUploadButton.setState(0);
                failedText.setVisibility(View.VISIBLE);
                // Failure resets the camera at once, because no result screen will follow.
                resetCapture();

                // Error code 2 calls decrementCount on the trial manager; any other error only
                // refreshes the lock icon.
                if (errorCode == 2) {
                    TrialManager.getInstance().decrementCount();
                } else {
                    lockImage.setVisibility(TrialManager.getInstance().canScan() ? View.GONE : View.VISIBLE);
                }

                StatsLogger.logEvent("scan_math", "scan_failed_reason", error);
            }
        });

        FormulaRecognizeTask.RecognizeInput recognizeInput = new FormulaRecognizeTask.RecognizeInput(bitmap);
        task.execute(recognizeInput);
    }

    private void solveFormula(String expression) {

        CalculateTask.ResultCallback callback = new CalculateTask.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                solveResult = result;
                if (progressFinished) showScanResult(recognizedFormula, solveResult);
                StatsLogger.logEvent("solve_result", "solve_result", String.valueOf(true));
                AppSettings.incrementSolveSuccessTimes();
            }

            @Override
            public void onError(String error) {

                // getString needs an attached fragment, so an error that arrives after detach is
                // dropped entirely.
                Activity activity = getActivity();
                if (activity != null) {
                    // A failed solve still shows a result: the recognized formula with the "not
                    // supported" text.
                    solveResult = getString(R.string.scan_not_support);
                    if (progressFinished) showScanResult(recognizedFormula, solveResult);
                    StatsLogger.logEvent("solve_result", "solve_result", String.valueOf(false));
                    StatsLogger.logEvent("scan_math", "solve_failed_reason", error);
                }
            }
        };

        CalculateTask calculateTask = new CalculateTask(callback);
        CalculateTask.CalculationInput calculationInput = new CalculateTask.CalculationInput(expression);
        calculateTask.execute(calculationInput);
    }

    private void hideLoading() {
        takeUploadButton.setVisibility(View.VISIBLE);
        progressDrawable.stop();
        progressImage.setVisibility(View.INVISIBLE);
    }


    private void resetCapture() {
        // Undoes the capture state: re-enables the button, restores the idle look and restarts the
        // preview stopped by the crop task.
        takeUploadButton.setEnabled(true);
        takeUploadButton.setState(0);
        cameraPreview.startPreview();
    }

    /**
     * gp 购买
     */
    private void purchaseScanPack() {
        // Resets to idle so the query that follows a purchase only hides the lock and does not
        // consume.
        pendingAction = actionIdle;
        Logger.d(logTag, "gpAction: PURCHASE");

        // 启动购买流程
        BillingManager.getInstance().getBillingHelper().launch(getActivity(), ScanGoodSku, "inapp");
    }

    /**
     * gp 查询
     */
    private void queryOwnedPurchases() {
        pendingAction = actionQuery;
        Logger.d(logTag, "gpAction: PURCHASE");

        // 查询
        BillingManager.getInstance().getBillingHelper().queryPurchases();
    }


    /**
     * gp 消耗
     */
    private void consumePurchase(String token) {
        // Marks that the next query result should only return the state to idle; the consume's own
        // result arrives in onConsumeFinished.
        pendingAction = actionConsume;
        Logger.d(logTag, "gpAction: CONSUME");

        // 消耗
        BillingManager.getInstance().getBillingHelper().consumeAsync(token);
    }


    /**
     * Limits how far the crop frame can be dragged: 90% width and 60% height in portrait, 75% and
     * 90% in landscape. For example, a 1080x1920 portrait screen gives at most 972x1152 px.
     */
    private void updateCropMaxSize() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            cropView.setMaxWidth(getResources().getDisplayMetrics().widthPixels * 0.9f);
            cropView.setMaxHeight(getResources().getDisplayMetrics().heightPixels * 0.6f);
        } else {
            cropView.setMaxWidth(getResources().getDisplayMetrics().widthPixels * 0.75f);
            cropView.setMaxHeight(getResources().getDisplayMetrics().heightPixels * 0.9f);
        }
    }


    @Override
    public void onResume() {
        // 查询
        BillingManager.getInstance().getBillingHelper().queryPurchases();

        lockImage.setVisibility(TrialManager.getInstance().canScan() ? View.GONE : View.VISIBLE);
        super.onResume();
    }


    @Override
    public void onDestroy() {
        Logger.d(logTag, "photoscanfragment ondestroy");
        // Pairs with addListener in onCreateView, so billing callbacks stop reaching a destroyed
        // fragment.
        BillingManager.getInstance().removeListener(purchaseListener);
        super.onDestroy();
    }


    private void showScanGuidance() {
        // The guidance popup appears only while the stored count is below 1, so it shows once and
        // the new count is saved right after.
        guidanceCount = AppSettings.getPhotoScanGuidanceCount();
        if (guidanceCount < 1) {
            GuidancePopupWindow window = new GuidancePopupWindow(getContext());
            window.toggle(cameraPreview);

            guidanceCount++;
            AppSettings.setPhotoScanGuidanceCount(guidanceCount);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registration spans attach to detach, and every subscriber below runs on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowScanResult(ShowScanResultEvent event) {
        Logger.d(logTag, "input= " + recognizedFormula + " result= " + solveResult);
        // Records that the animation has ended before trying to show the result. If the solve is
        // still pending, solveResult is null, nothing opens, and the solve callback will open the
        // result instead.
        progressFinished = true;
        showScanResult(recognizedFormula, solveResult);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPayForScan(PayForScanEvent event) {
        StatsLogger.logFunction("purchase_click");
        purchaseScanPack();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanResultClose(ScanResultCloseEvent event) {
        lockImage.setVisibility(TrialManager.getInstance().canScan() ? View.GONE : View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowScanGuidanceWindow(ShowScanGuidanceEvent event) {
        showScanGuidance();
    }


    class PurchaseListener extends BillingListener {
        @Override
        public void onQueryFinished(List<Purchase> purchases) {

            // An empty or null result clears the first-purchase flag, so a later purchase logs
            // purchase_success again.
            if (purchases == null || purchases.isEmpty()) {
                Logger.d(logTag, "no purchased goods");
                AppSettings.setFirstStatisticPurchase(false);
            } else {
                for (Purchase purchase : purchases) {
                    String skuStr = purchase.getSku();
                    String goodToken = purchase.getPurchaseToken();

                    if (skuStr.equals(ScanGoodSku)) {
                        if (!AppSettings.isFirstStatisticPurchase()) {
                            StatsLogger.logFunction("purchase_success");
                            AppSettings.setFirstStatisticPurchase(true);
                        }
                    }

                    Logger.d(logTag, "sku= " + skuStr + "  token= " + goodToken);
                    // The switch runs again for each purchase. After a consume, the first purchase
                    // resets to idle and any later purchases in the same list are treated as idle.
                    switch (pendingAction) {
                        case actionQuery:
                            if (skuStr.equals(ScanGoodSku)) {
                                // Consumes only the first matching purchase and returns, leaving
                                // any others in the list for a later query.
                                consumePurchase(goodToken);
                                pendingAction = actionIdle;
                                return;
                            }
                            break;
                        case actionIdle:
                            if (skuStr.equals(ScanGoodSku)) {
                                // An owned but unconsumed scan product unlocks scanning in the UI
                                // without any change to the trial count.
                                lockImage.setVisibility(View.GONE);
                                return;
                            }
                            break;
                        case actionConsume:
                            pendingAction = actionIdle;
                            break;
                    }
                }
            }


        }

        @Override
        public void onConsumeFinished(String token, int result) {
            Logger.d(logTag, "消费成功回调: token= " + token + " result= " + result);
            Logger.d(logTag, "after consume, query local status of good: " + BillingManager.getInstance().getLocalPurchaseState(ScanGoodSku));

            // Calls resetToUnpaid whatever the result code is, then refreshes the lock icon from
            // the trial state.
            TrialManager.getInstance().resetToUnpaid();
            lockImage.setVisibility(TrialManager.getInstance().canScan() ? View.GONE : View.VISIBLE);
        }
    }
}
