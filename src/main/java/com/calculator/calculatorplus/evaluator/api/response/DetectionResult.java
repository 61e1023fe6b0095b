/*
 * Holds a formula-recognition response: an error text, the LaTeX found with its confidence, other
 * LaTeX candidates, and position and detection-map objects.
 */
package com.calculator.calculatorplus.evaluator.api.response;

import java.util.ArrayList;

public class DetectionResult {

    public String error;
    public String latex;
    public double latex_confidence;
    public ArrayList<String> latex_list;
    public Position position;
    public DetectionMap detection_map;


    public static class Position {
    }

    public static class DetectionMap {
    }
}
