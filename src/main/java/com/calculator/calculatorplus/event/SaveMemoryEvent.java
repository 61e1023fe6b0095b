package com.calculator.calculatorplus.event;

/**
 * Posted by MainActivity when it pauses: each BaseCalculatorView stores its memory value.
 */
public class SaveMemoryEvent {
}
