package com.calculator.calculatorplus.event;

/**
 * Posted by PhotoScanGuidanceActivity after the scan pack was bought.
 */
public class ScanUnlockEvent {
}
