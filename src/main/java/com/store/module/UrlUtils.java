/*
 * Helpers for handling the config. joinPaths builds a URL from pieces with one slash at each seam,
 * adding or trimming slashes as needed. decodeGzipBase64 turns Base64 text of gzip data back into
 * a string.
 */
package com.store.module;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class UrlUtils {
    /**
     * Example: ("a/", "/b", "c") gives "a/b/c". The doubled slash at the first seam loses one, and
     * the missing slash at the second seam is added.
     */
    public static String joinPaths(String... paths) {
        if (paths == null || paths.length == 0) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        for (String path : paths) {
            // A null or empty piece never counts as starting with a slash.
            boolean pathStartsWithSlash = !TextUtils.isEmpty(path) && path.charAt(0) == '/';
            boolean resultEndsWithSlash = result.length() > 0 && result.charAt(result.length() - 1) == '/';

            // 只会执行下面其中一个分支
            if (resultEndsWithSlash) {
                if (pathStartsWithSlash) { // resultEndsWithSlash && pathStartsWithSlash
                    // Trims only one leading slash from the piece.
                    result.append(path, 1, path.length());
                } else { // resultEndsWithSlash && !pathStartsWithSlash
                    result.append(path);
                }
            } else {
                if (pathStartsWithSlash) { // !resultEndsWithSlash && pathStartsWithSlash
                    result.append(path);
                } else { // !resultEndsWithSlash && !pathStartsWithSlash
                    // No slash is added before the first piece, so a relative first piece stays
                    // relative.
                    if (result.length() > 0) {
                        result.append('/');
                    }
                    result.append(path);
                }
            }
        }

        return result.toString();
    }

    /**
     * Null or empty input is returned unchanged. A Base64 or gzip failure is printed and gives ""
     * instead of throwing.
     */
    public static String decodeGzipBase64(String source) {
        if (source == null || source.length() == 0) {
            return source;
        }

        String result = "";
        GZIPInputStream gis = null; //gzip流

        try {
            byte[] decoded = Base64.decode(source, Base64.DEFAULT);
            gis = new GZIPInputStream(new ByteArrayInputStream(decoded));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int count;

            // read returns -1 at the end of the stream, and the loop stops only on that value.
            while ((count = gis.read(buffer)) >= 0){
                baos.write(buffer, 0, count);
            }

            // Decodes the bytes with the platform default charset.
            result = new String(baos.toByteArray());
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (gis != null) {
                try {
                    gis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}
