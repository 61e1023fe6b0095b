/*
 * Keeps a data set loaded from a local cache file or, failing that, from a default file path,
 * asset or raw resource. Once the request interval has passed, it refreshes the data from a remote
 * URL. Subclasses supply parse, preParse and add, and every read passes the text through
 * CryptoUtil.decrypt before parse. The cache begins with an 8-byte timestamp written by
 * saveData2Local. That value, held in mLastUpdateTime, throttles remote requests and tells
 * updateIfNeed whether local data still needs loading.
 */
package com.daltarel.data;

import android.content.Context;
import android.text.TextUtils;

import com.ox.component.AppContext;
import com.ox.component.log.Logger;
import com.ox.component.utils.DebugUtil;
import com.daltarel.core.AppConfig;
import com.umeng.statistics.StatisticsUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 通过URL请求远程数据来填充
 */
public abstract class DataProvider {
    /**
     * 保存数据的文件路径
     */
    protected String mDefaultFilePath;
    /**
     * 保存数据的Asset文件名
     */
    protected String mAssetFileName;
    /**
     * 保存数据的Raw文件ID
     */
    protected int mRawId;
    /**
     * 数据请求接口,
     * 如果没有远程url则只从读取本地文件
     */
    protected String mRemoteUrl;
    /**
     * 数据请求间隔, 默认1小时
     */
    private long mRemoteRequestInterval = 60 * 60 * 1000;
    /**
     * 上一次缓存数据的时间
     */
    private long mLastUpdateTime = 0;
    /**
     * 缓存数据保存的文件名
     */
    protected String mLocalSaveFileName;
    /**
     * 数据是否需要更新
     */
    protected boolean mbIsUpdate = false;
    /**
     * 统计用的数据描述
     */
    protected String mDataDescription = "data";
    /**
     * 并发控制
     */
    static ReentrantLock sLock = new ReentrantLock();

    private static final String TAG = "DataProvider";

    /**
     * interval is in milliseconds. A null url disables remote requests, and a null
     * localSaveFileName disables writing the cache.
     */
    public DataProvider(String defaultFilePath, String url, long interval, String localSaveFileName) {
        mDefaultFilePath = defaultFilePath;
        mLocalSaveFileName = localSaveFileName;
        mRemoteUrl = url;
        mRemoteRequestInterval = interval;
    }

    public DataProvider(String defaultFilePath) {
        this(defaultFilePath, null, 60 * 60 * 1000, null);
    }

    /**
     * 异步更新数据
     */
    protected void updateIfNeedAsync() {
        PriorityTask.schedule(new UpdateTask(this), 0L, 3);
    }

    /**
     * 将自上次保存后有变动的数据保存到文件
     */
    public void save() {
        // mbIsUpdate is set only by addData. preParse is written without reparsing, and the flag
        // is cleared even when saveData2Local skips empty data or hits a write error.
        if (mbIsUpdate) {
            saveData2Local(preParse(), false);
            mbIsUpdate = false;
        }
    }

    /**
     * 重置数据
     */
    public void reset() {
        // Deleting the cache makes loadLocalData use the default source. A null mLocalSaveFileName
        // makes the File constructor throw NullPointerException, which the catch absorbs.
        // mLastUpdateTime keeps its old value either way.
        try {
            // 删除上次缓存的文件
            File file = new File(AppContext.getContext().getFilesDir(), mLocalSaveFileName);
            if (file.exists()) {
                file.delete();
            }
            // 重新读取本地数据
            loadLocalData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加数据
     *
     * @param data 添加到已有数据后面
     */
    public void addData(String data) {
        if (add(data)) {
            mbIsUpdate = true;
        }
    }

    /**
     * 超过请求间隔时请求远程数据, 尚未读取过时读取本地数据
     */
    protected void updateIfNeed() {
        // Throws only when no default source is set and the remote cache setup is incomplete. A
        // URL with no save file name throws, while an asset name alone is enough.
        if (TextUtils.isEmpty(mDefaultFilePath) && TextUtils.isEmpty(mAssetFileName) && mRawId <= 0
                && (TextUtils.isEmpty(mLocalSaveFileName) || TextUtils.isEmpty(mRemoteUrl))) {
            throw new RuntimeException("You must specify url and saveFileName");
        }
        // 如果没有远程数据, 则只初始化本地的
        if (!TextUtils.isEmpty(mRemoteUrl)
                && (System.currentTimeMillis() - mLastUpdateTime > mRemoteRequestInterval)) {
            // While mLastUpdateTime is still 0, the elapsed time is the whole epoch offset, far
            // above a one-hour interval of 3,600,000 ms, so the first call with a URL requests.
            // The request is asynchronous, so this method does not wait for it before the local
            // load below.
            requestRemoteUrlAsync(mRemoteUrl, 3, false);
        }

        // Zero means no cache file has been read or saved yet. Loading a default source leaves it
        // at zero, so without a saved cache each call reloads the default source.
        if(mLastUpdateTime == 0) {
            loadLocalData();
        }
    }

    /**
     * 请求远程数据
     * @param url 请求地址
     * @param priority 交给请求任务的优先级
     * @param first 交给请求任务的标记
     */
    protected void requestRemoteUrlAsync(String url, int priority, boolean first) {
        if(TextUtils.isEmpty(url)) return;
        new RemoteRequest(this, 2, first, url, priority).submit();
    }

    /**
     * 解析数据
     * @param jsonStr 解密后的数据
     */
    protected abstract void parse(String jsonStr, boolean isFromDefaultFile);

    /**
     * 将要保存的数据, 由Called在实现这个方法时提取数据
     */
    protected abstract String preParse();

    /**
     * true 更新数据, false 没有数据
     */
    protected abstract boolean add(String data);

    /**
     * 从输入流读取数据, 非默认文件的开头保存着上次更新的时间
     */
    private String loadData(InputStream is, boolean isFromDefaultFile) {
        // The header long exists only in cache files. The rest is gathered in 1 KB chunks and
        // decoded with the platform charset, like getBytes in saveData2Local, and an IOException
        // yields null.
        String result = null;
        DataInputStream dis = null;

        try {
            dis = new DataInputStream(is);
            if (!isFromDefaultFile) {
                // A cache file shorter than 8 bytes makes readLong throw EOFException, so result
                // stays null.
                mLastUpdateTime = dis.readLong();
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int i = 0;
            // is continues after the 8 bytes that readLong took from the same stream, and closing
            // dis in finally also closes is.
            while ((i = is.read(bytes)) > 0) {
                baos.write(bytes, 0, i);
            }
            result = baos.toString();
            baos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Prefers the cache file when it exists. Otherwise it uses the first non-empty of default
     * path, asset name and raw ID, so with both an asset and a raw ID set, the asset wins.
     */
    private void loadLocalData() {
        Context context = AppContext.getContext();
        File localFile = null;
        if(!TextUtils.isEmpty(mLocalSaveFileName)) {
            localFile = new File(context.getFilesDir(), mLocalSaveFileName);
        }
        InputStream is = null;
        boolean isFromDefaultFile = false;
        String result = null;
        try {
            if (localFile == null || !localFile.exists()) {
                // 读取默认数据: 文件路径, Assets 或 Raw 资源
                if(!TextUtils.isEmpty(mDefaultFilePath)) {
                    is = new FileInputStream(new File(mDefaultFilePath));
                } else if(!TextUtils.isEmpty(mAssetFileName)) {
                    is = AppContext.getContext().getAssets().open(mAssetFileName);
                } else if(mRawId != 0) {
                    is = AppContext.getContext().getResources().openRawResource(mRawId);
                }
                // Set even when no default source is configured. In that case is stays null,
                // loadData fails with an unchecked exception that the catch below absorbs, and
                // nothing is parsed.
                isFromDefaultFile = true;
                StatisticsUtils.statisics("fun", "reqdata", new String[] {"readfile", "default"});
            } else {
                // 读取本地缓存文件
                is = new FileInputStream(localFile);
                StatisticsUtils.statisics("fun", "reqdata", new String[] {"readfile", "local"});
            }
            result = loadData(is, isFromDefaultFile);
        } catch (Exception e) {
            e.printStackTrace();
            if (DebugUtil.isDebug() || AppConfig.getInstance().isDebug()) {
                Logger.log(TAG, "locad local data error: " + e.toString());
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A null or empty result, from a read error or an empty file, skips parse.
        if (!TextUtils.isEmpty(result)) {
            parse(CryptoUtil.decrypt(result, new String(CryptoUtil.KEY)), isFromDefaultFile);
        }
    }

    /**
     * synchronized on the provider so two saves cannot write the file at once. FileOutputStream
     * truncates the old cache, and empty data or a missing save name returns before
     * mLastUpdateTime changes.
     */
    final synchronized void saveData2Local(String data, boolean parseAfterSave) {
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(mLocalSaveFileName)) {
            return;
        }
        Context context = AppContext.getContext();
        File localFile = new File(context.getFilesDir(), mLocalSaveFileName);
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(new FileOutputStream(localFile));
            // Set only after the file opened, so an IOException during writing still advances
            // mLastUpdateTime and holds off remote requests for a full interval.
            mLastUpdateTime = System.currentTimeMillis();
            dos.writeLong(mLastUpdateTime);
            byte bt[] = data.getBytes();
            dos.write(bt, 0, bt.length);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 保存到文件后立刻解析
        if (parseAfterSave && !TextUtils.isEmpty(data)) {
            parse(CryptoUtil.decrypt(data, new String(CryptoUtil.KEY)), false);
        }
    }

    /**
     * Returns the response body only for HTTP 200, and null when offline or on any Throwable.
     * getInputStream throws for error codes, while a non-error code such as 204 returns null yet
     * records a success statistic.
     */
    final String requestNetwork(String url) {
        HttpURLConnection connection = null;

        String result = null;
        // 当网络不正常时,就没必要继续往下尝试了
        if (!NetworkUtil.isNetworkAvailable()) {
            return result;
        }

        try {
            URL url1 = new URL(url);
            connection = (HttpURLConnection) url1.openConnection();
            // Each timeout is 30 s, so one call can block for about a minute, and Android throws
            // NetworkOnMainThreadException if this runs on the main thread.
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestMethod("GET");
            InputStream is = connection.getInputStream();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len;
                byte buffer[] = new byte[1024];
                while ((len = is.read(buffer)) != -1)
                    baos.write(buffer, 0, len);
                result = baos.toString();
                baos.close();

            }
            is.close();
            StatisticsUtils.statisics("fun", "reqdata", new String [] {"state_" + mDataDescription, "true"});
        } catch (Throwable e) {
            result = null;
            e.printStackTrace();
            StatisticsUtils.statisics("fun", "reqdata", new String [] {"state_" + mDataDescription, "false", "error_" + mDataDescription, e.toString()});
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
}
