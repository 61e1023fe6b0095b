/*
 * Runs one LaTeX input through conversion and evaluation on a background thread and reports the
 * outcome on the UI thread. doInBackground hands the inputs to calculate, which picks a converter
 * with LatexParser.parse, runs its convert steps and passes the resulting text to the
 * MathEvaluator singleton's evaluate, wrapping the returned IExpr or the failure in a Result
 * subclass. onPostExecute passes that Result to deliver, which hands a success's expression to
 * TexFormatter.toLatex before calling onSuccess, or calls onError with the message.
 */
package com.calculator.calculatorplus.evaluator.async;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.calculator.calculatorplus.evaluator.MathEvaluator;
import com.calculator.calculatorplus.evaluator.TexFormatter;
import com.calculator.calculatorplus.evaluator.latextransfer.LatexParser;
import com.calculator.calculatorplus.evaluator.latextransfer.LatexStep;
import com.ox.component.log.Logger;

import org.matheclipse.core.interfaces.IExpr;

public class CalculateTask extends AsyncTask
        <CalculateTask.CalculationInput, Void, CalculateTask.Result> {
    private final String TAG = CalculateTask.class.getSimpleName();

    /**
     * Receives either the string from TexFormatter.toLatex or an error message; a message taken
     * from an exception may be null.
     */
    public interface ResultCallback {
        void onSuccess(String result);

        void onError(String message);
    }

    private ResultCallback callback;


    public CalculateTask(ResultCallback resultCallback) {
        this.callback = resultCallback;
    }

    @Override
    protected CalculateTask.Result doInBackground(CalculateTask.CalculationInput... params) {
        return calculate(params);
    }

    /**
     * Reads only the first input, and reads it before the try, so only failures from parsing
     * onward become an ErrorResult.
     */
    protected Result calculate(CalculateTask.CalculationInput... inputs) {
        Result result;
        CalculateTask.CalculationInput input = inputs[0];
        MathEvaluator evaluator = MathEvaluator.getInstance();
        try {

            // parse returns null for empty input, so convert then throws NullPointerException,
            // which the catch below turns into an ErrorResult.
            LatexStep converter = LatexParser.parse(input.latex);
            converter.convert();

            Logger.log(TAG, "latex= " + converter.getText());
            IExpr resultObj = evaluator.evaluate(converter.getText());

            if (null == resultObj) {
                result = new ErrorResult("calculate error");
            } else if (TextUtils.isEmpty(resultObj.toString())) {
                result = new ErrorResult("output nothing");
            } else if( resultObj.toString().contains("Solve") || resultObj.toString().contains("NIntegrate")
                            || resultObj.toString().equals("{{}}")){
                result = new ErrorResult("not supported");
            } else {
                result = new SuccessResult(resultObj);
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = new ErrorResult(e.getMessage());
        }

        return result;
    }

    @Override
    protected void onPostExecute(CalculateTask.Result result) {
        deliver(result);
    }

    protected void deliver(CalculateTask.Result result) {
        String latex;
        // A Result that is neither subclass reaches neither callback method.
        if (result instanceof SuccessResult) {
            IExpr mathExpr = ((SuccessResult) result).expression;
            latex = TexFormatter.toLatex(mathExpr);
            callback.onSuccess(latex);
        } else if (result instanceof ErrorResult) {
            ErrorResult errorResult = (ErrorResult) result;
            callback.onError(errorResult.message);
        }
    }

    static class Result {
    }

    private static class SuccessResult extends Result {
        IExpr expression;

        SuccessResult(IExpr expr) {
            this.expression = expr;
        }
    }

    private static class ErrorResult extends Result {
        String message;

        ErrorResult(String msg) {
            this.message = msg;
        }
    }

    // -- CalculationInput

    public static class CalculationInput {
        private String latex;

        public CalculationInput(String latex) {
            this.latex = latex;
        }
    }
}
