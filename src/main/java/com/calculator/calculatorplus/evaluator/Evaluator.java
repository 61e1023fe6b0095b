package com.calculator.calculatorplus.evaluator;

import com.calculator.calculatorplus.evaluator.base.BaseSymbols;
import com.calculator.calculatorplus.symbols.SymbolConverter;

public abstract class Evaluator {

    private final BaseSymbols engine = new BaseSymbols();

    protected final SymbolConverter parser = new SymbolConverter();


    /**
     * Receives evaluation outcomes: a failure through onError, or a result with its source
     * expression through onResult.
     */
    public interface EvaluationListener {
        void onError(Exception e);

        void onResult(String expr, String result, int mode);
    }
}
