package com.calculator.calculatorplus.event;

/**
 * Posted by SidebarLayout after the floating window was shown or removed.
 */
public class FloatWindowStateEvent {
}
