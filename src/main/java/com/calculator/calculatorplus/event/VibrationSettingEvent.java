package com.calculator.calculatorplus.event;

/**
 * Posted by SidebarLayout with VibrationChangedEvent.
 */
public class VibrationSettingEvent {
}
