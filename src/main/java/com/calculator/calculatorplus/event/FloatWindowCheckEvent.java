package com.calculator.calculatorplus.event;

/**
 * Posted by SidebarLayout when the floating-window toggle is used.
 */
public class FloatWindowCheckEvent {
}
