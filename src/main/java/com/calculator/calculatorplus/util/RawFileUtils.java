package com.calculator.calculatorplus.util;

import com.ox.component.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a raw resource out to a file, for players that need a path (the photo-scan guide video).
 */
public final class RawFileUtils {

    public static final String VIDEO_PATH =
            new File(AppContext.getContext().getFilesDir(), "scan_guide.mp4").getAbsolutePath();

    /**
     * Leaves no file behind when the copy fails.
     */
    public static void copyRawToFile(int rawId, String path) {
        File file = new File(path);
        try (InputStream in = AppContext.getContext().getResources().openRawResource(rawId);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
        }
    }
}
