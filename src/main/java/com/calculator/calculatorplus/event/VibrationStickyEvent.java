package com.calculator.calculatorplus.event;

/**
 * Posted sticky by SidebarLayout with VibrationChangedEvent, so a subscriber that registers later
 * still gets it.
 */
public class VibrationStickyEvent {
}
