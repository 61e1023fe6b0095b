/*
 * Manages one remotely configured store: a subclass supplies its StoreConfig, and the manager
 * resolves the request URL, reads an encrypted file under the app's files directory and parses it
 * into a StoreOnlineBean. When the data is stale or a refresh is forced, refreshIfNeeded asks
 * TaskExecutor to fetch a lastupdate URL with a TimestampCallback that carries a
 * ConfigResponseCallback for the store URL, and meanwhile loads the file already on disk.
 * Otherwise it loads from file once, while nothing is cached, and notifies listeners. A read/write
 * lock guards the file, and StoreConfigBuilder fills defaults for the file name, preference keys,
 * request count and expiry.
 */
package com.store.module;

import android.content.Context;
import android.text.TextUtils;

import com.store.util.Crypto;
import com.store.util.DebugConfig;
import com.store.util.FileUtils;
import com.store.util.prefs.PrefsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public abstract  class StoreManager {

    /**
     * 实现这个接口监听store内容的改变
     */
    public interface UpdateListener {
        void onConfigChanged(boolean isUpdateFromRemote);
    }

    // 最新一条store线上配置的内容
    protected StoreOnlineBean onlineBean;

    // store 读取/存储 锁
    final ReentrantReadWriteLock fileLock = new ReentrantReadWriteLock();
    // store保存路径
    private String storeDir;
    // store配置
    StoreConfig config;
    // app
    Context context;
    // 记录上次更新时间的时间 毫秒
    long lastUpdateTime;
    // 记录上次请求的时间 毫秒
    long lastRequestTime;

    private List<UpdateListener> listeners;
    // 线上配置地址
    private String requestUrl;

    /**
     * Calls the abstract createConfig before the context field is set, so a subclass must build
     * the config from the argument, and a null config throws. Stored times default to 0, which
     * makes isExpired true on first use for any expiry shorter than the current epoch time.
     */
    protected StoreManager(Context context) {
        config = createConfig(context);
        if (config == null) {
            throw new NullPointerException("config不能为空");
        }
        this.context = context;
        // 初始化存储路径
        File file = new File(this.context.getFilesDir(), "/.store");
        // storeDir is set even if the directory could not be created.
        if (!file.exists()) {
            try {
                file.mkdirs();
            } catch (SecurityException e) {
                // ignore
            }
        }
        storeDir = file.getAbsolutePath();
        lastUpdateTime = PrefsManager.getInstance(this.context).getLong(config.getLastUpdateKey(), 0L);
        lastRequestTime = PrefsManager.getInstance(this.context).getLong(config.getLastRequestTimeKey(), 0L);
        if (DebugConfig.isDebug()) {
            requestUrl = config.getDebugUrl();
        } else {
            requestUrl = config.getUrl();
        }
        ServerUrlUpdater.getInstance().addListener(new PreloadRetryCallback(this));
    }

    /**
     * 添加监听者
     */
    public synchronized void addListener(UpdateListener listener) {
        if (listener != null) {
            if (listeners == null) {
                listeners = new ArrayList<>();
            }
            listeners.add(listener);
        }
    }

    /**
     * 通知更新
     */
    private synchronized void notifyListeners(boolean isUpdateFromRemote) {
        if (listeners != null) {
            for (UpdateListener listener : listeners) {
                listener.onConfigChanged(isUpdateFromRemote);
            }
        }
    }

    /**
     * 已经超过缓存时间
     */
    public boolean isExpired() {
        // With the default expiry of 86,400,000 ms, a request made at time T counts as expired
        // from T + 86,400,001 ms onward.
        return System.currentTimeMillis() - lastRequestTime > config.getExpireTime();
    }

    public void refresh() {
        this.refreshIfNeeded(false);
    }

    /**
     * 根据应用内缓存时间刷新
     */
    public void refreshIfNeeded(boolean tryNow) {
        if (isExpired() || tryNow) {
            // 更新网络地址
            if (DebugConfig.isDebug()) {
                requestUrl = config.getDebugUrl();
            } else {
                requestUrl = config.getUrl();
            }

            // 检测更新时间
            String timeUrl = UrlUtils.joinPaths(requestUrl, "lastupdate");

            String url = UrlUtils.joinPaths(requestUrl, config.getStoreName());
            ConfigResponseCallback storeCallback = new ConfigResponseCallback(this);
            TimestampCallback timestampCallback = new TimestampCallback(this, url, storeCallback);
            TaskExecutor.getInstance().fetchUrl(context, timeUrl, timestampCallback);
            // Runs right after the fetch is submitted, so onlineBean is filled from the existing
            // file while the request is in flight; this branch does not notify listeners itself.
            loadFromFile();
        } else if (onlineBean == null) {
            loadFromFile();
            notifyListeners(false);
        }
    }

    /**
     * 获取缓存的onlineBean
     */
    public StoreOnlineBean getOnlineBean() {
        return onlineBean;
    }

    /**
     * 创建store配置信息
     */
    protected abstract StoreConfig createConfig(Context context);

    /**
     * Holds the write lock across encryption and writing, so loadFromFile, which takes the read
     * lock, cannot read a half-written file; failures are printed and swallowed.
     */
    private void saveToFile(String content) {
        fileLock.writeLock().lock();
        try {
            File file = new File(storeDir, config.getFileName());
            content = Crypto.encrypt(content, "STORE_CIPHER_KEY");
            FileUtils.writeString(content, file.getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fileLock.writeLock().unlock();
        }
    }

    /**
     * Decryption happens under the read lock, but parsing runs after the lock is released; an
     * empty or failed read leaves onlineBean unchanged.
     */
    private void loadFromFile() {
        String onlineContent = null;
        fileLock.readLock().lock();
        try {
            File file = new File(storeDir, config.getFileName());
            onlineContent = FileUtils.readString(file.getAbsolutePath());
            onlineContent = Crypto.decrypt(onlineContent, "STORE_CIPHER_KEY");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fileLock.readLock().unlock();
        }
        if (!TextUtils.isEmpty(onlineContent)) {
            parseOnlineBean(onlineContent);
        }
    }

    /**
     * Malformed JSON is only printed, and the previous onlineBean is kept.
     */
    private void parseOnlineBean(String json) {
        JSONObject object = null;
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (object != null) {
            this.onlineBean = StoreOnlineBean.parse(object, null);
        }
    }

    public static class StoreConfigBuilder {
        private StoreConfig config;

        public StoreConfigBuilder(Context context, String urlPath, String storeName) {
            config = new StoreConfig(context);
            config.setUrlPath(urlPath);
            config.setStoreName(storeName);
        }

        public StoreConfigBuilder setDebugUrlPath(String debugUrlPath) {
            config.setDebugUrlPath(debugUrlPath);
            return this;
        }

        /**
         * Fills only fields still null or zero. The file name falls back to the store name, the
         * debug path to the release path, the preference keys to fixed prefixes plus the store
         * name, the max request count to 3 and the expiry to 86,400,000 ms (one day). For example,
         * store name news gives the keys store_last_update_news and store_request_countnews, the
         * second with no underscore.
         */
        public StoreConfig build() {
            if (config.getFileName() == null) {
                config.setFileName(config.getStoreName());
            }

            if (config.debugUrlPath == null) {
                config.setDebugUrlPath(config.urlPath);
            }

            if (config.getLastUpdateKey() == null) {
                config.setLastUpdateKey("store_last_update_" + config.getStoreName());
            }

            if (config.getLastRequestTimeKey() == null) {
                config.setLastRequestTimeKey("store_request_last_time_" + config.getStoreName());
            }
            if (config.getRequestCountKey() == null) {
                config.setRequestCountKey("store_request_count" + config.getStoreName());
            }

            if (config.getMaxRequestCount() == 0) {
                config.setMaxRequestCount(3);
            }

            if (config.getExpireTime() == 0) {
                config.setExpireTime(1 * 24 * 60 * 60 * 1000);
            }

            return config;
        }
    }

    public static class StoreConfig {
        private String fileName;
        private String urlPath;
        private String debugUrlPath;
        private String storeName;
        private Context appContext;
        private String lastUpdateKey;
        private long expireTime;
        private String requestCountKey;
        private int maxRequestCount;
        private String lastRequestTimeKey;

        private StoreConfig(Context context) {
            appContext = context;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        /**
         * Looks up the server base on every call and joins it by plain concatenation, so any
         * separator between base and path must come from one of the two strings.
         */
        public String getUrl() {
            return ServerUrlUpdater.getInstance().getServerUrl(appContext) + urlPath;
        }

        public void setUrlPath(String urlPath) {
            this.urlPath = urlPath;
        }

        public String getDebugUrl() {
            return ServerUrlUpdater.getInstance().getServerUrl(appContext) + debugUrlPath;
        }

        public void setDebugUrlPath(String debugUrlPath) {
            this.debugUrlPath = debugUrlPath;
        }

        public String getStoreName() {
            return storeName;
        }

        public void setStoreName(String storeName) {
            this.storeName = storeName;
        }

        public String getLastUpdateKey() {
            return lastUpdateKey;
        }

        public void setLastUpdateKey(String lastUpdateKey) {
            this.lastUpdateKey = lastUpdateKey;
        }

        public long getExpireTime() {
            return expireTime;
        }

        public void setRequestCountKey(String requestCountKey) {
            this.requestCountKey = requestCountKey;
        }

        public int getMaxRequestCount() {
            return maxRequestCount;
        }

        public void setMaxRequestCount(int maxRequestCount) {
            this.maxRequestCount = maxRequestCount;
        }

        public String getLastRequestTimeKey() {
            return lastRequestTimeKey;
        }

        public void setLastRequestTimeKey(String lastRequestTimeKey) {
            this.lastRequestTimeKey = lastRequestTimeKey;
        }

        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }

        public String getRequestCountKey() {
            return requestCountKey;
        }

    }
}
