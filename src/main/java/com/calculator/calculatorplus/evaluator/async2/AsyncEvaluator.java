/*
 * Runs a Computation off the main thread on the executor shared with EvalExecutor and passes
 * either the result list or the caught error to the callback. Every task goes into one static list
 * that all instances share, and a task leaves that list when it finishes or is cancelled.
 * cancelAll cancels every running task from every instance.
 */
package com.calculator.calculatorplus.evaluator.async2;

import android.os.AsyncTask;
import android.os.Process;

import com.calculator.calculatorplus.evaluator.EvalConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 异步计算器
 */



public class AsyncEvaluator extends EvalExecutor {

    /**
     * Changed by execute, cancelAll and the AsyncTask callbacks, which run on the main thread. The
     * list has no synchronization of its own.
     */
    private static List<EvalTask> tasks = new ArrayList<>();

    public AsyncEvaluator(EvalConfig config, ResultCallback listener) {
        super(config, listener);
    }

    public void execute(Computation<ArrayList<String>, String> computation, String input) {
        EvalTask task = new EvalTask(computation, resultCallback);
        task.executeOnExecutor(executor, input);
        tasks.add(task);
    }

    public static void cancelAll() {
        for (EvalTask task : tasks) {
            // cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead of
            // onPostExecute. A cancelled task's callback therefore receives neither a result nor
            // an error.
            task.cancel(true);
        }
        tasks.clear();
    }

    private static class EvalTask extends AsyncTask<String, Void, ArrayList<String>> {

        private Computation<ArrayList<String>, String> computation;

        private ResultCallback callback;

        public Exception error;

        public EvalTask(Computation<ArrayList<String>, String> computation, ResultCallback resultCallback) {
            this.computation = computation;
            callback = resultCallback;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public ArrayList<String> doInBackground(String... params) {
            return compute(params);
        }

        @Override
        public void onPostExecute(ArrayList<String> result) {
            deliver(result);
        }

        /**
         * Only the first argument is passed to the computation. A thrown exception is stored in
         * error and the result stays null. A StackOverflowError from deep recursion is turned into
         * an IllegalArgumentException with the same message.
         */
        public final ArrayList<String> compute(String... strArgs) {
            ArrayList<String> result = null;
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
                result = computation.apply(strArgs[0]);
            } catch (Exception e) {
                error = e;
            } catch (StackOverflowError e2) {
                error = new IllegalArgumentException(e2.getMessage());
            }
            return result;
        }

        protected void onCancelled() {
            super.onCancelled();
            tasks.remove(this);
        }

        public void deliver(ArrayList<String> output) {
            tasks.remove(this);
            // A null output is always treated as a failure. A computation that returns null
            // without throwing therefore causes onError(null).
            if (output == null) {
                callback.onError(error);
            } else {
                callback.onResult(output);
            }
        }
    }
}
