// Stand-in for io.github.kexanie.library.MathView (kexanie MathView 0.0.6, a WebView that typesets LaTeX with
// KaTeX or MathJax), which Maven Central does not serve. It shows the text in a small local HTML page; it fetches
// no scripts and uses no network, so a formula is shown as its LaTeX source, not typeset.
package io.github.kexanie.library;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MathView extends WebView {

    private String text = "";
    private int engine;

    public MathView(Context context, AttributeSet attrs) {
        // Engine and text set in XML are not read here, while the library's MathView takes them
        // from attrs.
        super(context, attrs);
    }

    /**
     * The text goes into the page as it is, so HTML in it (e.g. a style tag) takes effect.
     */
    public void setText(String text) {
        this.text = text;
        String page = "<html><head><meta charset=\"utf-8\"></head><body data-engine=\""
                + (engine == 0 ? "katex" : "mathjax") + "\">" + text + "</body></html>";
        loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
    }

    /**
     * 0 KaTeX, 1 MathJax; the page names it and shows the current text again.
     */
    public void setEngine(int engine) {
        this.engine = engine;
        setText(text);
    }
}
