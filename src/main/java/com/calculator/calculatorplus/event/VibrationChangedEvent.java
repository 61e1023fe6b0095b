package com.calculator.calculatorplus.event;

/**
 * Posted by SidebarLayout after the vibration setting changed: the keypads re-read it.
 */
public class VibrationChangedEvent {
}
