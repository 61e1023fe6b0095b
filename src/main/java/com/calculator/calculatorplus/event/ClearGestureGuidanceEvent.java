package com.calculator.calculatorplus.event;

/**
 * Posted by GestureGuidancePopup when it is dismissed: BaseCalculatorView clears the demo value.
 */
public class ClearGestureGuidanceEvent {
}
