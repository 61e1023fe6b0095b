/*
 * Runs one recognition request per execute: doInBackground compresses the first input's bitmap,
 * posts it as JSON and parses the reply, and onPostExecute turns the outcome into exactly one
 * callback call. The ioError field carries a network failure from the worker thread to the main
 * thread, since the result is then null. A reply that is not valid JSON is reported like an error
 * the server sent, with the parser's message. Each instance holds one callback and one error, so
 * it serves a single run.
 */
package com.calculator.calculatorplus.evaluator.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.evaluator.api.response.DetectionResult;
import com.ox.component.AppContext;
import com.ox.component.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Sends the cropped picture as a JPEG data URI to the formula-recognition server and reads its
 * answer as a DetectionResult. The server's address is the preference key_pref_formula_server,
 * falling back to R.string.formula_server_url. Callbacks run on the main thread: a server answer
 * with an error or without LaTeX gives error code 1, a server that cannot be reached gives 2.
 */
public class FormulaRecognizeTask extends AsyncTask
        <FormulaRecognizeTask.RecognizeInput, Void, DetectionResult> {
    private final String TAG = FormulaRecognizeTask.class.getSimpleName();

    public interface RecognizeCallback {
        void onSuccess(String latex);

        void onFailed(String error, int errorCode);
    }

    /**
     * Called once per run, from onPostExecute on the main thread, never from the worker thread.
     */
    private RecognizeCallback callback;
    /**
     * Set only on the worker thread when the request throws an IOException; AsyncTask makes fields
     * set in doInBackground visible in onPostExecute.
     */
    private String ioError;

    public FormulaRecognizeTask(RecognizeCallback recognizeCallback) {
        this.callback = recognizeCallback;
    }

    @Override
    protected DetectionResult doInBackground(FormulaRecognizeTask.RecognizeInput... params) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG quality 90 of 100; only params[0] is read, so extra inputs are ignored and a call
        // with no input throws.
        params[0].bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try {
            JSONObject request = new JSONObject();
            // NO_WRAP keeps the Base64 on one line, since line breaks would land inside the data
            // URI's JSON string.
            request.put("src", "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
            // post throws IOException for network trouble; new JSONObject throws JSONException
            // when the reply is not a JSON object, for example an HTML error page.
            return parse(new JSONObject(post(serverUrl(), request.toString())));
        } catch (IOException e) {
            // Falling through to return null tells onPostExecute this was a transport failure,
            // reported with code 2.
            ioError = e.toString();
        } catch (JSONException e) {
            // A reply that cannot be parsed becomes a result with only error set, so it is
            // reported with code 1 like a server-side error.
            DetectionResult result = new DetectionResult();
            result.error = e.getMessage();
            return result;
        }
        return null;
    }

    @Override
    protected void onPostExecute(DetectionResult result) {
        // Example: a reply of {"error":null,"latex":""} parses to error null and latex "", so the
        // second branch reports "no formula" with code 1.
        if (result == null) {
            callback.onFailed(ioError, 2);
        } else if (!TextUtils.isEmpty(result.error) || TextUtils.isEmpty(result.latex)) {
            callback.onFailed(TextUtils.isEmpty(result.error) ? "no formula" : result.error, 1);
        } else {
            callback.onSuccess(result.latex);
        }
    }

    private static String serverUrl() {
        Context context = AppContext.getContext();
        // Read on every run, so a changed server preference applies to the next request without a
        // restart.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.key_pref_formula_server), context.getString(R.string.formula_server_url));
    }

    private String post(String url, String body) throws IOException {
        Logger.d(TAG, "recognize at " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Ten seconds to connect and thirty to read; either timeout raises an IOException,
            // which ends as error code 2.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            // Status 400 and above is read from the error stream, so a JSON error body from the
            // server still reaches parse; only a missing body becomes an IOException.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Collects the whole reply in memory, 4096 bytes at a time, until the end of the
            // stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } finally {
            // Releases the connection on every path, including when an exception is thrown.
            connection.disconnect();
        }
    }

    private static DetectionResult parse(JSONObject json) {
        DetectionResult result = new DetectionResult();
        // isNull is true both for a missing key and for an explicit JSON null, so either gives
        // Java null rather than optString's text.
        result.error = json.isNull("error") ? null : json.optString("error");
        result.latex = json.isNull("latex") ? null : json.optString("latex");
        // A missing or non-numeric confidence becomes 0.
        result.latex_confidence = json.optDouble("latex_confidence", 0);
        // latex_list stays null, not empty, when the reply has no array under that key.
        JSONArray list = json.optJSONArray("latex_list");
        if (list != null) {
            result.latex_list = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                result.latex_list.add(list.optString(i));
            }
        }
        return result;
    }

    // -- RecognizeInput

    public static class RecognizeInput {
        /**
         * Kept by reference, so the bitmap must still be usable when doInBackground compresses it.
         */
        private Bitmap bitmap;

        public RecognizeInput(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }
}
