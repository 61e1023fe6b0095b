package com.calculator.calculatorplus.event;

/**
 * Posted by UnlockPopup's pay button: PhotoScanFragment starts the purchase of the scan pack.
 */
public class PayForScanEvent {
}
