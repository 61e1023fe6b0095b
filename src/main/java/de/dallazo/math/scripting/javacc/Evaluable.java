package de.dallazo.math.scripting.javacc;

import javax.script.ScriptException;

/**
 * Function evaluated within a context for the given values.
 */
public interface Evaluable {
    
    /**
     * values may be empty; varargs lets callers pass any number of values or a ready array.
     */
    double evaluate(EvaluationContext ctx, double... values) throws ScriptException;
}
