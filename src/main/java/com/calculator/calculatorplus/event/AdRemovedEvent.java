package com.calculator.calculatorplus.event;

/**
 * Posted by the subscription screens when a purchase removes the ads.
 */
public class AdRemovedEvent {
}
