/*
 * Runs CalculateTask synchronously on the test thread. answer() calls calculate and then deliver
 * directly, without any background execution, and records either the TeX passed to onSuccess or
 * "error: " followed by the message. solverInput stops one stage earlier, at LatexParser's
 * converted text, to show which solver command each LaTeX shape turns into before evaluation.
 */
package com.calculator.calculatorplus.evaluator.async;

import static org.junit.Assert.assertEquals;

import com.calculator.calculatorplus.evaluator.latextransfer.LatexParser;
import com.calculator.calculatorplus.evaluator.latextransfer.LatexStep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculateTaskTest {

    /** The scan's path: recognised LaTeX → LatexParser → MathEvaluator.getInstance() → TeX for the result view. */
    private static String answer(String latex) {
        final String[] out = {null};
        CalculateTask task = new CalculateTask(new CalculateTask.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                out[0] = result;
            }

            @Override
            public void onError(String message) {
                out[0] = "error: " + message;
            }
        });
        // Because calculate and deliver are called back to back, the callback has already filled
        // out[0] by the time answer returns.
        task.deliver(task.calculate(new CalculateTask.CalculationInput(latex)));
        return out[0];
    }

    private static String solverInput(String latex) {
        LatexStep step = LatexParser.parse(latex);
        // getText is read after convert, and at that point it holds solver syntax such as
        // solve({...},{x}).
        step.convert();
        return step.getText();
    }

    @Test
    public void recognisedLatexIsAnswered() {
        // Fractions stay exact: 1/2 + 1 comes back as 3/2.
        assertEquals("$$\\frac{3}{2}$$", answer("\\frac{1}{2}+1"));
        assertEquals("$$\\{\\{x\\to -2\\},\\{x\\to 2\\}\\}$$", answer("x^{2}-4=0"));
        assertEquals("$$2$$", answer("\\sqrt{4}"));
        // The definite integral of x² from 0 to 1 comes back as a decimal with six places.
        assertEquals("$$0.333333$$", answer("\\int_{0}^{1}x^{2}dx"));
    }

    @Test
    public void latexBecomesSolverInput() {
        assertEquals("solve({sqrt(x)==2},{x})", solverInput("\\sqrt{x}=2"));
        // A brace-wrapped array becomes a system of equations. Each "=" becomes "==", the spaces,
        // trailing comma and row breaks are dropped, and the variables are collected as {x,y}.
        assertEquals("solve({x+y==6,x-y==10},{x,y})",
                solverInput("\\left\\{\\begin{array}{l}x + y = 6, \\\\ x - y = 10\\end{array}\\right."));
        assertEquals("solve({sqrt(x)+y==3,x-y==1},{x,y})",
                solverInput("\\left\\{\\begin{array}{l}\\sqrt{x}+y=3\\\\x-y=1\\end{array}\\right."));
        assertEquals("solve({e^(x)==2},{x})", solverInput("e^{x}=2"));
        assertEquals("integrate((x)/(d), x)", solverInput("\\int\\frac{x}{d}dx"));
        // Vertical bars around an array become det of a nested list, one inner list per row.
        assertEquals("det({{1,2},{3,4}})", solverInput("\\left|\\begin{array}{cc}1&2\\\\3&4\\end{array}\\right|"));
    }
}
