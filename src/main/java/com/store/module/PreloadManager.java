/*
 * Keeps one process-wide manager that drives a preload store loader and splits the loader's config
 * tree into two lookup maps. init must run first. It stores the app id and channel that the
 * loader's config is built from, registers this object as the loader's listener and starts a
 * background handler thread. schedulePreload posts a PreloadTask to that thread, and the loader
 * reports back through onConfigChanged. onConfigChanged rebuilds the maps and then passes the
 * event on to this manager's own listeners. The process-name helpers decide whether an unchanged
 * config may skip the rebuild.
 */
package com.store.module;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.DownloadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PreloadManager implements StoreManager.UpdateListener {
    private static PreloadManager instance;
    private static volatile String processName = null;

    private List<StoreManager.UpdateListener> listeners; // 监听器列表

    private Context context;
    private Handler handler;

    PreloadLoader loader;
    /**
     * Starts true, so the first PreloadTask run forces one onConfigChanged(true) rebuild even if
     * the loader reported nothing new. PreloadTask then clears it.
     */
    boolean needsRefresh = true;

    private String appId = "";
    private String channel = "";

    /**
     * Maps the id of each top-level child that has no children of its own to its name. It is
     * filled only by onConfigChanged.
     */
    private Map<String, String> moduleNames = new HashMap<>();
    /**
     * Top-level children that do have children, keyed by id.
     */
    private Map<String, StoreOnlineBean> categoryModules = new HashMap<>();
    private Map<String, DownloadListener> downloadListeners = new HashMap<>();



    /**
     * Builds its config from the manager's appId, the "preload" tag and the channel as debug URL
     * path. init assigns those fields before creating the loader because createConfig reads them
     * from this manager.
     */
    class PreloadLoader extends StoreManager {
        public PreloadLoader(Context context) {
            super(context);
        }

        @Override
        protected StoreConfig createConfig(Context context) {
            return new StoreConfigBuilder(context, PreloadManager.this.appId, "preload").
                    setDebugUrlPath(PreloadManager.this.channel).build();
        }
    }

    private PreloadManager() {
    }

    public static synchronized PreloadManager getInstance() {
        if (instance == null) {
            instance = new PreloadManager();
        }
        return instance;
    }

    /**
     * Must run before schedulePreload, which posts to the handler created here.
     */
    public void init(Context context, String appId, String channel) {
        this.context = context;
        this.appId = appId;
        this.channel = channel;

        loader = new PreloadLoader(this.context);
        this.loader.addListener(this);

        // Posted tasks run one at a time, in order, on this looper thread, so the loader refresh
        // stays off the caller's thread.
        HandlerThread thread = new HandlerThread("PreloadHandler");
        thread.start();
        handler = new Handler(thread.getLooper());
    }
    public void schedulePreload() {
        this.handler.post(new PreloadTask(this));
    }

    @Override
    public synchronized void onConfigChanged(boolean hasNew) {
        // In the main process an unchanged config keeps the existing maps, and listeners are
        // notified only if the loaded tree has children. Every other case rebuilds both maps,
        // including every call in any other process.
        if (!hasNew && PreloadManager.isMainProcess(context)) {
            // 主进程且无更新时只通知，不重建缓存
            StoreOnlineBean onlineBean = loader.getOnlineBean();
            if (onlineBean != null && onlineBean.getChildModules() != null && onlineBean.getChildModules().size() != 0) {
                this.notifyListeners(hasNew);
            }
        } else {
            StoreOnlineBean onlineBean = loader.getOnlineBean();

            // The maps are cleared before the null checks. A missing bean or an empty child list
            // therefore leaves them empty and notifies no listener.
            this.moduleNames.clear();
            this.categoryModules.clear();

            if (onlineBean != null) {
                ArrayList<StoreOnlineBean> childModules = onlineBean.getChildModules();
                if (childModules != null && childModules.size() != 0) {
                    StoreOnlineBean childModule;
                    Iterator<StoreOnlineBean> iter = childModules.iterator();

                    while (iter.hasNext()) {
                        childModule = iter.next();

                        ArrayList<StoreOnlineBean> subModules = childModule.getChildModules();
                        // Example: a child "a" with no children goes into moduleNames as a → its
                        // name, while a child "b" with two children goes into categoryModules.
                        // With a duplicate id, the last child wins.
                        if (subModules == null || subModules.size() == 0) {
                            moduleNames.put(childModule.getId(), childModule.getName());
                        } else {
                            categoryModules.put(childModule.getId(), childModule);
                        }
                    }

                    this.notifyListeners(hasNew);
                }
            }
        }
    }
    public synchronized String getModuleName(String moduleId) {
        return moduleNames.get(moduleId);
    }
    public synchronized void addListener(StoreManager.UpdateListener listener) {
        if (listener != null) {
            if (this.listeners == null) {
                this.listeners = new CopyOnWriteArrayList<>();
            }
            this.listeners.add(listener);
        }
    }
    /**
     * Listeners run while this lock is held. The lock is reentrant and the list is copy-on-write,
     * so a listener that calls addListener during the loop does not break it.
     */
    protected synchronized void notifyListeners(boolean hasNew) {
        if (this.listeners != null) {
            for (StoreManager.UpdateListener listener : listeners) {
                listener.onConfigChanged(hasNew);
            }
        }
    }

    /**
     * The volatile field lets cached calls skip the lock, and the second check inside the lock
     * stops two threads from both querying. The lock object is the PreloadLoader class.
     */
    public static String getProcessName(Context context) {
        if (processName != null) {
            return processName;
        }
        synchronized (PreloadLoader.class) {
            if (processName != null) {
                return processName;
            }
            processName = queryProcessName(context);
            return processName;
        }
    }
    /**
     * Finds this process by matching its pid in the running app process list. It returns "unknow"
     * when the list is null or empty or has no match, and getProcessName then caches that value
     * too.
     */
    private static String queryProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

        if (processes != null && processes.size() > 0) {
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();

            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo processInfo = iterator.next();
                if (processInfo != null && processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        }

        return "unknow";
    }
    public static boolean isMainProcess(Context context) {
        String processName = PreloadManager.getProcessName(context);
        // Compared with the application's declared process name. A failed lookup gives "unknow",
        // which does not match an ordinary process name, so such a process counts as not main.
        return processName != null && processName.equals(context.getApplicationInfo().processName);
    }
}
