/*
 * Runs FormulaRecognizeTask against a local recognition server started by FormulaServer, using a
 * real PNG decoded with native graphics. recognize() executes the task, waits up to 60 seconds for
 * it, and then idles the main looper so the callback posted there runs. It returns a single string
 * that names success with the LaTeX, or failure with its code and message. The second test also
 * points the server setting at a port with nothing listening, to check the connection-failure
 * code.
 */
package com.calculator.calculatorplus.evaluator.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormulaRecognizeTaskTest {

    @Test
    public void formulaImageGivesItsLatex() throws Exception {
        // Try-with-resources destroys the server process even when the assertion throws.
        try (FormulaServer server = new FormulaServer()) {
            Bitmap formula = BitmapFactory.decodeStream(getClass().getResourceAsStream(
                    "/com/calculator/calculatorplus/photoscan/formula_12_30.png"));
            assertEquals("latex 12+30", recognize(formula));
        }
    }

    @Test
    public void blankImageFailsWithCode1AndUnreachableServerWithCode2() throws Exception {
        // A white 300×200 image with nothing drawn on it.
        Bitmap blank = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        try (FormulaServer server = new FormulaServer()) {
            assertEquals("failed 1 no formula found in the image", recognize(blank));
        }
        // Port 0 asks the OS for a free port. The socket closes when the block ends, so the port
        // written into the setting then has no listener and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            FormulaServer.pointAt(socket.getLocalPort());
        }
        // Checked with startsWith because the exception's own message follows the class name and
        // can vary.
        assertTrue(recognize(blank).startsWith("failed 2 java.net.ConnectException"));
    }

    private static String recognize(Bitmap bitmap) throws Exception {
        final String[] answer = new String[1];
        FormulaRecognizeTask task = new FormulaRecognizeTask(new FormulaRecognizeTask.RecognizeCallback() {
            @Override
            public void onSuccess(String latex) {
                answer[0] = "latex " + latex;
            }

            @Override
            public void onFailed(String error, int errorCode) {
                answer[0] = "failed " + errorCode + " " + error;
            }
        });
        task.execute(new FormulaRecognizeTask.RecognizeInput(bitmap));
        // get() waits for the background work, but the callback is delivered through the main
        // looper, which is why the looper is idled next.
        task.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }
}
