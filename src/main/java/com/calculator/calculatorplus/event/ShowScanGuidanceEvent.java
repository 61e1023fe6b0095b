package com.calculator.calculatorplus.event;

/**
 * Posted by MainActivity when the photo page is shown: PhotoScanFragment shows the first-time
 * guide.
 */
public class ShowScanGuidanceEvent {
}
