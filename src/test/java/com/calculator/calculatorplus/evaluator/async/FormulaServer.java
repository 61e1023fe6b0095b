/*
 * Launches a Python process that listens on port 0 and blocks until the process prints its first
 * stdout line. It takes the last space-separated word of that line as the port and writes it into
 * the app's formula-server preference. close() destroys the process.
 */
package com.calculator.calculatorplus.evaluator.async;

import android.content.Context;
import android.preference.PreferenceManager;

import com.calculator.calculatorplus.R;
import com.ox.component.AppContext;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts the formula-recognition server stand-in (stubs/formula-server/server.py) on a free port, points the app's
 * formula-server setting at it, and stops it on close.
 */
public class FormulaServer implements Closeable {

    private final Process process;

    public FormulaServer() throws IOException {
        // stderr is inherited so server messages appear in the test output, while stdout is kept
        // for reading the startup line.
        process = new ProcessBuilder("python3", "stubs/formula-server/server.py", "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        // A null line means stdout closed before anything was printed, for example because the
        // process exited.
        if (line == null) {
            throw new IOException("formula server did not start");
        }
        // A line ending in " 45123" gives port 45123. If the last word is not a number, parseInt
        // throws.
        pointAt(Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1)));
    }

    /** Sets the app's formula-server address to this machine at the given port. */
    public static void pointAt(int port) {
        Context context = AppContext.getContext();
        // commit() writes synchronously, so the task reads the new address straight away.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.key_pref_formula_server), "http://localhost:" + port + "/v3/latex")
                .commit();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
