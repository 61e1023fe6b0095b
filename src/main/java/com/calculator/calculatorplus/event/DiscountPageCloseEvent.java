package com.calculator.calculatorplus.event;

/**
 * Closes SVipDiscountActivity, which subscribes to it.
 */
public class DiscountPageCloseEvent {
}
