package com.calculator.calculatorplus.event;

/**
 * Posted by MainActivity when the remote strategy or the country answer arrives: SidebarLayout re-
 * checks the photo entry.
 */
public class ShowByStrategyEvent {
}
