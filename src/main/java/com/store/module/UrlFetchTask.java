/*
 * Performs one HTTP GET for TaskExecutor and reports the outcome to its callback: the whole body
 * as a string on a 200 response, onError otherwise.
 */
package com.store.module;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class UrlFetchTask implements Runnable  {


    final String url;
    final TaskExecutor.Callback callback;
    final TaskExecutor owner;

    UrlFetchTask(TaskExecutor owner, String url, TaskExecutor.Callback callback) {
        this.owner = owner;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            URL objUrl = new URL(url);
            connection = (HttpURLConnection)objUrl.openConnection();
            connection.setConnectTimeout(1000 * 30);
            connection.setReadTimeout(1000 * 30);
            connection.setRequestMethod("GET");

            // getInputStream throws for error statuses of 400 and above, so those reach onError
            // through the catch; the response-code check covers other non-200 statuses.
            InputStream inputStream = connection.getInputStream();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] tmp = new byte[1024];
                int readCount;
                while ((readCount = inputStream.read(tmp)) != -1) {
                    buffer.write(tmp, 0, readCount);
                }
                if (callback != null) {
                    // The body is decoded in the platform default charset; if onSuccess itself
                    // throws, the catch then calls onError as well.
                    callback.onSuccess(buffer.toString());
                }
                buffer.close();
            } else {
                if (callback != null) {
                    callback.onError();
                }
            }

            inputStream.close();
        } catch (Throwable e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

    }
}
