package com.calculator.calculatorplus.event;

/**
 * Posted by ScanResultFragment when it closes: PhotoScanFragment refreshes its lock, SidebarLayout
 * hides the red point.
 */
public class ScanResultCloseEvent {
}
