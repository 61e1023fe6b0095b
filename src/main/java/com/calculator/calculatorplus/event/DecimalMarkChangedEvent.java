package com.calculator.calculatorplus.event;

/**
 * Posted by DecimalMarkPopup after the decimal mark changed: the displays swap their separators.
 */
public class DecimalMarkChangedEvent {
}
