/*
 * Two parallel tables map display strings to compute strings by index. The constructor resolves
 * the display side from resources once per instance, and each conversion is a chain of plain
 * substring replacements in table order.
 */
package com.calculator.calculatorplus.symbols;

import android.content.Context;

import com.calculator.calculatorplus.R;
import com.ox.component.AppContext;

/**
 * Turns the key glyphs shown on the display into the math engine's syntax and back. The order of
 * the pairs matters: longer names go before the names they contain, "E" is taken as the exponent
 * mark before the constant e becomes "E", and the cube root goes before the square root and ³.
 */
public class SymbolConverter {

    /**
     * Must keep the same length and order as COMPUTE; toDisplayForm also reads the first entry as
     * the exponent mark and the last as the negative sign.
     */
    private static final int[] DISPLAY = {R.string.index, R.string.constant_e,
            R.string.sinh_neg_one, R.string.cosh_neg_one, R.string.tanh_neg_one,
            R.string.sin_neg_one, R.string.cos_neg_one, R.string.tan_neg_one,
            R.string.sinh, R.string.cosh, R.string.tanh, R.string.sin, R.string.cos, R.string.tan,
            R.string.log2, R.string.log, R.string.ln, R.string.op_cbrt, R.string.sqrt_sym,
            R.string.power_two, R.string.power_three, R.string.power_neg_one,
            R.string.pi_symbol, R.string.degree_sym, R.string.asin_deg,
            R.string.mul, R.string.div, R.string.minus, R.string.negative};

    /**
     * Both the minus key and the negative sign map to "-", so the compute form no longer tells
     * which one was typed.
     */
    private static final String[] COMPUTE = {"*10^", "E",
            "ArcSinh", "ArcCosh", "ArcTanh",
            "ArcSin", "ArcCos", "ArcTan",
            "Sinh", "Cosh", "Tanh", "Sin", "Cos", "Tan",
            "Log2", "Log10", "Log", "cbrt", "Sqrt",
            "^2", "^3", "^(-1)",
            "Pi", "*Degree", "*180/Pi",
            "*", "/", "-", "-"};

    private final String[] display = new String[DISPLAY.length];

    public SymbolConverter() {
        Context context = AppContext.getContext();
        for (int i = 0; i < DISPLAY.length; i++) {
            display[i] = context.getString(DISPLAY[i]);
        }
    }

    public String toComputeForm(String text) {
        for (int i = 0; i < display.length; i++) {
            // replace swaps every occurrence, and later pairs see the text earlier pairs produced,
            // so a glyph contained in a longer one must come after it.
            text = text.replace(display[i], COMPUTE[i]);
        }
        return text;
    }

    /**
     * Gives a numeric result its display glyphs: the exponent mark and the negative sign.
     */
    public String toDisplayForm(String result) {
        // Every "E" becomes the exponent glyph, then every "-" the negative glyph; a result such
        // as -1.5E-7 shows both of its minus signs as the negative glyph.
        return result.replace("E", display[0]).replace("-", display[display.length - 1]);
    }
}
