package com.calculator.calculatorplus.event;

/**
 * Posted by MainActivity on every resume: each BaseCalculatorView refreshes its DEG/RAD label.
 */
public class CheckDegEvent {
}
