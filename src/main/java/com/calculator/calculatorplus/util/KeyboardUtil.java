/*
 * Hides the soft keyboard for an EditText by posting the work to ThreadPool rather than doing it
 * in the caller; a null view or context posts nothing.
 */
package com.calculator.calculatorplus.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ox.component.utils.thread.ThreadPool;

import java.lang.ref.WeakReference;

public class KeyboardUtil {
    public static void hideKeyboard(Context context,EditText editText) {
        if(editText != null && context != null){
            InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            ThreadPool.post(new HideKeyboardTask(im,editText));
        }
    }

    static class HideKeyboardTask implements Runnable{
        private InputMethodManager inputMethod;
        private WeakReference<EditText> textRef;
        public HideKeyboardTask(InputMethodManager manager,EditText editText){
            this.inputMethod = manager;
            // Only a weak reference to the view is kept, so a pending task does not hold it in
            // memory.
            textRef = new WeakReference<EditText>(editText);
        }
        @Override
        public void run() {
            // If the view was collected before the task ran, nothing happens.
            if(textRef.get() != null){
                inputMethod.hideSoftInputFromWindow(textRef.get().getWindowToken(), 0);
            }
        }
    }
}
