/*
 * Two static device checks: one scans each directory on PATH for an entry named su, and the other
 * asks ConnectivityManager whether the active network is connected. DataProvider and NetTimeTask
 * call the network check before requesting.
 */
package com.daltarel.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.ox.component.AppContext;

import java.io.File;

public final class NetworkUtil {

    /**
     * 判断是否是Root机
     */
    public static boolean isRooted() {
        // A match breaks only the inner loop, and any exception ends the scan, returning what was
        // found so far. An unset or empty PATH yields false.
        boolean ret = false;
        try {
            String path_str = System.getenv("PATH");
            if (!TextUtils.isEmpty(path_str)) {
                String[] all_path_dir = path_str.split(":");
                for (String dir : all_path_dir) {
                    File file = new File(dir);
                    if (file.exists() && file.isDirectory()) {
                        File[] files = file.listFiles();
                        // listFiles returns null for unreadable directories, which are skipped.
                        if (files != null) {
                            for (File f : files) {
                                if (TextUtils.equals(f.getName(), "su")) {
                                    ret = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return ret;
    }
    /**
     * 是否连接网络
     * @return true 已连接网络 false 未连接
     */
    public static boolean isNetworkAvailable() {
        try {
            // Returns true only for an active network that reports connected. A missing manager or
            // any exception gives false.
            ConnectivityManager cm = (ConnectivityManager)AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                return ni != null && ni.isConnected();
            }
        } catch (Exception e) {
        }
        return false;
    }
}
