package com.calculator.calculatorplus.event;

/**
 * Posted by PhotoScanGuidanceActivity after a purchase made from the equation entrance.
 */
public class EquationScanEvent {
}
