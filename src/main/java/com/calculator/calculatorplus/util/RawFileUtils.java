/*
 * Streams a raw resource into a file in 8 KB chunks; VIDEO_PATH gives a fixed destination in the
 * app's private files directory.
 */
package com.calculator.calculatorplus.util;

import com.ox.component.AppContext;
import com.ox.component.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies raw resources out to files, for players that need a file path.
 */
public class RawFileUtils {

    private static final String TAG = "RawFileUtils";

    /** Where the scan guide video is copied to. */
    public static final String VIDEO_PATH = new File(AppContext.getContext().getFilesDir(), "scan_guide.mp4").getPath();

    /**
     * A failed copy leaves no file behind, so callers can tell it by the file's absence.
     */
    public static void copyRawToFile(int rawRes, String destPath) {
        File dest = new File(destPath);
        // Creates missing parent directories so opening the output stream does not fail on them;
        // the false that mkdirs returns when they already exist is ignored.
        dest.getParentFile().mkdirs();
        try (InputStream in = AppContext.getContext().getResources().openRawResource(rawRes);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            Logger.warn(TAG, "cannot copy raw " + rawRes + " to " + destPath + ": " + e);
            // Removes a file left half-written by a copy that failed midway, which would otherwise
            // look like a finished copy.
            dest.delete();
        }
    }
}
