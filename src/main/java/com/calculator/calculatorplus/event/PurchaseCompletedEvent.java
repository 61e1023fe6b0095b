package com.calculator.calculatorplus.event;

/**
 * Posted by the subscription screens after a purchase went through.
 */
public class PurchaseCompletedEvent {
}
