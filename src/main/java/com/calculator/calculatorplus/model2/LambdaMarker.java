/*
 * Declares an empty public class with no members of its own.
 */
package com.calculator.calculatorplus.model2;

public class LambdaMarker {}
