package com.store.module;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.store.util.DebugUtils;
import com.store.util.prefs.CameraProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that resolves the server base URL, stored under "newest_server_url" and refreshed in
 * the background.
 */
public class ServerUrlUpdater {
    private static final Object lock = new Object();
    private static ServerUrlUpdater instance;

    String serverUrl;
    boolean updating;
    boolean debugLogging;
    List<ServerUrlUpdater.ServerUrlListener> listeners;

    public static synchronized ServerUrlUpdater getInstance() {
        if (instance == null) {
            instance = new ServerUrlUpdater();
        }
        return instance;
    }

    /**
     * Starts a background refresh when due but returns the stored value at once without waiting
     * for it.
     */
    public String getServerUrl(Context context) {
        String url;

        this.updateIfNeeded(context);
        url = CameraProvider.getInstance(context).getString("newest_server_url");

        if (TextUtils.isEmpty(url)) {
            this.serverUrl = "https://s3-us-west-1.amazonaws.com/";
        } else {
            this.serverUrl = url;
        }

        // Debug builds return the stored URL or a fixed debug address; release builds return the
        // stored URL or the default base.
        if (DebugUtils.isDebug()) {
            if (TextUtils.isEmpty(url)) {
                url = "http://203.0.113.10:8080/";
            }
        } else {
            url = this.serverUrl;
        }

        return url;
    }

    public synchronized void addListener(ServerUrlUpdater.ServerUrlListener listener) {
        if (this.listeners == null) {
            this.listeners = new ArrayList<>();
        }
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    /**
     * Reachable means a 200 or 304 reply within the 5 s connect timeout; any IO error counts as
     * unreachable.
     */
    private boolean checkUrl(String url) {
        try {
            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(5000);
            conn.connect();
            if (this.debugLogging) {
                Log.d("ServerUrlUpdater", "getResponseCode = " + conn.getResponseCode());
            }
            if ((conn.getResponseCode() != 200)
                    && (conn.getResponseCode() != 304)) {
                if (this.debugLogging) {
                    Log.d("ServerUrlUpdater", "error code = " + conn.getResponseCode() + url);
                }
                return false;
            } else {
                return true;
            }

        } catch (IOException e) {
            if (this.debugLogging) {
                Log.d("ServerUrlUpdater", "checkUrl exception" + e.getMessage());
            }

            return false;
        }
    }

    /**
     * Reads a '#'-separated server list and drops empty pieces, e.g. "a#b##c" gives [a, b, c]. A
     * non-200 status or any IO error gives an empty list.
     */
    final List<String> fetchConfigList() {
        List<String> serverList = new ArrayList<>();
        String urls = "";
        try {
            URL u = new URL("https://s3-us-west-1.amazonaws.com/example-store/config/config");
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(10000);
            conn.connect();
            if (conn.getResponseCode() == 200) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // Decoded with the platform default charset.
                urls = out.toString();

                if (!TextUtils.isEmpty(urls)) {
                    String[] log = urls.split("#");
                    for (String str : log) {
                        if (!TextUtils.isEmpty(str))
                            serverList.add(str);
                    }
                }
                out.close();
                in.close();
            }
        } catch (IOException e) {
        }

        return serverList;
    }

    private void updateIfNeeded(Context context) {
        // Skipped while updating is set.
        if (!this.updating) {
            boolean needToUpdate = false;
            long lastUpdate = CameraProvider.getInstance(context).getLong("last_server_url_update_time");

            if (!TextUtils.isEmpty(CameraProvider.getInstance(context).getString("newest_server_url"))) {
                // Three hours: 3 × 3,600,000 ms = 10,800,000 ms. With no stored URL an update
                // always runs.
                if (System.currentTimeMillis() - lastUpdate > 3600000 * 3) {
                    needToUpdate = true;
                }
            } else {
                needToUpdate = true;
            }

            if (needToUpdate) {
                // Runs on its own thread so the caller does not block on network calls.
                new Thread(new ServerUrlUpdateTask(this, context)).start();
            } else if (this.debugLogging) {
                Log.d("ServerUrlUpdater", "no need to update: " + CameraProvider.getInstance(context).getString("newest_server_url"));
            }
        }
    }

    public interface ServerUrlListener {
        void onResult(String url);
    }
}
