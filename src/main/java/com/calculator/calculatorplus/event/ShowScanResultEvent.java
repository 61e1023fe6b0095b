package com.calculator.calculatorplus.event;

/**
 * Posted by ProgressButton when its finishing animation ends: PhotoScanFragment opens the scan
 * result.
 */
public class ShowScanResultEvent {
}
