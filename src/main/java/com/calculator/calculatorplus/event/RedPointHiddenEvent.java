package com.calculator.calculatorplus.event;

/**
 * Posted by MainActivity when opening the photo page clears the red point.
 */
public class RedPointHiddenEvent {
}
