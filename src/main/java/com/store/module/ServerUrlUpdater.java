/*
 * Resolves the base server URL for store requests. It uses the URL saved in preferences and falls
 * back to a built-in default. getServerUrl first calls updateIfNeeded, which starts a background
 * ServerUrlUpdateTask when no URL is stored or the stored one is more than three hours old. The
 * volatile updating flag keeps a second update thread from starting. fetchConfigList reads a
 * '#'-separated list of candidate URLs, checkUrl tests one of them, and addListener collects
 * receivers for the result. The update task is handed this instance, so it can use all three.
 */
package com.store.module;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.store.util.DebugUtils;
import com.store.util.prefs.PrefsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerUrlUpdater {
    private static final Object lock = new Object();
    private static ServerUrlUpdater instance;

    /**
     * Last value chosen by getServerUrl: the stored URL, or the default when none is stored.
     */
    String serverUrl;
    /**
     * Set before the update thread starts. While it is true, updateIfNeeded starts no other update
     * thread.
     */
    volatile boolean updating;
    boolean debugLogging;
    List<ServerUrlUpdater.ServerUrlListener> listeners;

    public static synchronized ServerUrlUpdater getInstance() {
        if (instance == null) {
            instance = new ServerUrlUpdater();
        }
        return instance;
    }

    public String getServerUrl(Context context) {
        String url;

        // The update runs on another thread, so this call still reads the old stored value. A
        // newly chosen URL is seen only on a later call.
        this.updateIfNeeded(context);
        url = PrefsManager.getInstance(context).getString("newest_server_url");

        if (TextUtils.isEmpty(url)) {
            this.serverUrl = "https://s3-us-west-1.amazonaws.com/";
        } else {
            this.serverUrl = url;
        }

        // In debug builds, an empty stored URL returns a fixed test address, and a stored URL is
        // returned as it is. In release builds the result is always serverUrl.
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
            // Copy-on-write, so a store added while an update tells the listeners does not break its loop.
            this.listeners = new CopyOnWriteArrayList<>();
        }
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    /**
     * Returns true only for HTTP 200 or 304. Any other code, or an IOException, gives false. The
     * connection is disconnected in every case, and only connecting is limited, to 5 seconds.
     */
    boolean checkUrl(String url) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(5000);
            conn.connect();
            if (this.debugLogging) {
                Log.d("ServerUrlUpdater", "getResponseCode = " + conn.getResponseCode());
            }
            if ((conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    && (conn.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED)) {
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
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Downloads one text file and splits it on '#', dropping empty pieces, so "a#b##c" gives [a,
     * b, c]. A reply other than 200, or a failed request, returns an empty list rather than null.
     */
    final List<String> fetchConfigList() {
        List<String> serverList = new ArrayList<>();
        String urls = "";
        HttpURLConnection conn = null;
        try {
            URL u = new URL("https://s3-us-west-1.amazonaws.com/example-store/config/config");
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(10000);
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // Uses the platform default charset.
                urls = out.toString();

                if (!TextUtils.isEmpty(urls)) {
                    String[] parts = urls.split("#");
                    for (String part : parts) {
                        if (!TextUtils.isEmpty(part))
                            serverList.add(part);
                    }
                }
                out.close();
                in.close();
            }
        } catch (IOException e) {
        } finally {
            // Also closes the stream when a read fails.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return serverList;
    }

    private synchronized void updateIfNeeded(Context context) {
        if (!this.updating) {
            boolean needToUpdate = false;
            long lastUpdate = PrefsManager.getInstance(context).getLong("last_server_url_update_time");

            // Refreshes when no URL is stored, or when the stored one is older than 3 × 3,600,000
            // ms = 10,800,000 ms, which is three hours.
            if (!TextUtils.isEmpty(PrefsManager.getInstance(context).getString("newest_server_url"))) {
                if (System.currentTimeMillis() - lastUpdate > 3600000 * 3) {
                    needToUpdate = true;
                }
            } else {
                needToUpdate = true;
            }

            if (needToUpdate) {
                // Runs on its own thread so the caller does not block on network calls. The flag is
                // set here so that callers before the thread starts do not start another.
                this.updating = true;
                // The task gets this instance and the context.
                new Thread(new ServerUrlUpdateTask(this, context)).start();
            } else if (this.debugLogging) {
                Log.d("ServerUrlUpdater", "no need to update: " + PrefsManager.getInstance(context).getString("newest_server_url"));
            }
        }
    }

    public interface ServerUrlListener {
        void onResult(String url);
    }
}
