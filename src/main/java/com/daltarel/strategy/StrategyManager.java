/*
 * Fetches per-function strategy JSON from the strategy SDK, picks one effective config per service
 * by device targeting and a random A/B split, and keeps the result in memory, in the "strategy"
 * shared preferences and as local broadcasts. Requests use the appKey and entranceId stored by
 * init, so requests sent before init carry a null key and entrance id 0. Answers come back through
 * StrategyCallback into saveStrategies, which feeds cacheStrategy and sendRespond. Readers call
 * getService or getConfig, which build a ServiceConfig lazily from memory, then preferences, and
 * otherwise start a request and return null. Both caches sit behind soft references, so the
 * garbage collector may clear them, and each access recreates them on demand.
 */
package com.daltarel.strategy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.ox.component.AppContext;
import com.ox.component.log.Logger;
import com.ox.component.service.ScheduleJobService;
import com.ox.component.utils.DebugUtil;
import com.daltarel.data.NetworkUtil;
import com.dorbetor.sdk.StrategyCfg;
import com.dorbetor.sdk.StrategyListener;
import com.dorbetor.sdk.StrategySdk;
import com.daltarel.core.AppConfig;
import com.daltarel.data.CountryCodes;
import com.daltarel.data.ListMatcher;
import com.daltarel.core.module.strategy.config.ServiceConfig;
import com.umeng.statistics.StatisticsUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests per-function strategies from the strategy SDK, stores them in memory and in
 * shared preferences, and broadcasts each received strategy locally.
 */
public class StrategyManager {
    /**
     * <p>Log tag.</p>
     */
    static final String TAG = StrategyManager.class.getName();
    private static StrategyManager instance;
    private Context context;
    private String appKey;
    private int entranceId;
    /**
     * Ids that requestAll refreshes; entries are only ever added, and duplicates collapse because
     * this is a set.
     */
    private Set<Integer> requestedFunIds = new HashSet<>();

    /**
     * Strategy JSON strings keyed "service_<id>"; if the collector clears it, cacheStrategy starts
     * a new map and getStrategyJson falls back to preferences.
     */
    private SoftReference<Map<String, String>> jsonCache = new SoftReference<>(null);

    /**
     * Parsed service configs by function id; getService fills it lazily, while cacheStrategy only
     * replaces entries already present.
     */
    private SoftReference<SparseArray<ServiceConfig>> serviceCache = new SoftReference<>(null);

    private StrategyManager() {
        context = AppContext.getContext();
    }

    /**
     * Created lazily under a class lock; the context is captured from AppContext when the first
     * instance is built.
     */
    public static StrategyManager getInstance() {
        if (instance == null) {
            synchronized (StrategyManager.class) {
                if (instance == null) {
                    instance = new StrategyManager();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the request parameters used by every later SDK call, remembers the ids for periodic
     * refresh and registers a new StrategyRefreshJob each time it is called.
     */
    public void init(String appKey, int entranceId, int... funid) {
        this.appKey = appKey;
        this.entranceId = entranceId;

        addFunIds(funid);
        ScheduleJobService.start(context);

        ScheduleJobService.addJob(new StrategyRefreshJob());
    }

    private String serviceKey(int funId) {
        return "service_" + funId;
    }

    /**
     * Inverse of serviceKey, so "service_12" gives 12; a remainder that is not a number gives 0,
     * which cacheStrategy treats as no id.
     */
    public int parseServiceId(String key) {
        key = key.replace("service_", "");

        int funId = 0;
        try {
            funId = Integer.parseInt(key);
        } catch (NumberFormatException e) {
            // Ignore
        }

        return funId;
    }

    /**
     * Null or empty input adds nothing.
     */
    public void addFunIds(int... funid) {
        if (funid != null && funid.length > 0) {
            for (int i : funid) {
                requestedFunIds.add(i);
            }
        }
    }

    public void requestFun(int funid, boolean forced) {
        requestFuns(forced, new int[]{funid});
    }

    /**
     * Logs one request event per id, then sends all ids in a single SDK call whose callback
     * reports a result for each of them.
     */
    public void requestFuns(boolean forced, int... funid) {
        for (int i : funid) {
            StatisticsUtils.statisics("fun", "strategy", new String[]{"request", String.valueOf(i)});
        }

        requestWithListener(new StrategyCallback(this, funid), forced, funid);
    }

    public void refresh() {
        requestAll(false);
    }

    /**
     * Copies the set into an array because the SDK takes int ids; nothing is sent while no id has
     * been registered.
     */
    public void requestAll(boolean forced) {
        if (requestedFunIds.size() != 0) {
            int[] funIds = new int[requestedFunIds.size()];
            int i = 0;
            for (Integer id : requestedFunIds) {
                funIds[i++] = id;
            }

            requestFuns(forced, funIds);
        }
    }

    public void requestWithListener(StrategyListener listener, boolean forced, int... funid) {
        loadStrategy(entranceId, listener, forced, funid);
    }

    public void loadStrategy(int entrance, StrategyListener listener, boolean forced, int... funid) {
        // The request is dropped silently here, so the listener is never called and no result
        // statistics follow.
        if (funid == null || funid.length == 0 || !NetworkUtil.isNetworkAvailable()) {
            return;
        }

        StrategyCfg strategyCfg = new StrategyCfg(appKey, listener)
                .setEntranceId(entrance)
                .setFunIds(funid)
                .setForced(forced);

        StrategySdk.getInstance(context).loadStrategyCfg(strategyCfg);
    }

    /**
     * Handles only keys starting with "service_"; each one is processed in its own try block, so a
     * bad entry skips only itself and its id stays unset, which reads as false.
     */
    void saveStrategies(JSONObject json, SparseBooleanArray funIdResults) {
        if (DebugUtil.isDebug() || AppConfig.getInstance().isDebug()) {
            Logger.log(TAG, json.toString());
        }

        // The shared top-level "zc" value, or an empty string when absent, is copied into each
        // service before merging.
        String zc = json.optString("zc", "");
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            final String key = it.next();
            if (!key.startsWith("service_")) {
                continue;
            }

            try {
                JSONObject service = json.optJSONObject(key);
                if (service == null) {
                    continue;
                }

                // zc放到了外层，从外层移动到内层
                service.put("zc", zc);
                mergeConfigs(service);

                String strategy = service.toString();

                // 最终的策略JSON以service_id为key存储
                cacheStrategy(key, strategy, true);
                // A key such as "service_x" has already been cached when this throws, so it is
                // stored but neither broadcast nor counted.
                int funId = Integer.parseInt(key.substring("service_".length()));
                sendRespond(funId, strategy);

                // After mergeConfigs this array holds at most the single merged config, so success
                // means the server sent at least one.
                JSONArray configs = service.optJSONArray("configs");
                if (configs == null || configs.length() == 0) {
                    funIdResults.put(funId, false);
                } else {
                    // 返回的至少有一个配置，就是成功的
                    funIdResults.put(funId, true);
                }

            } catch (Exception e) {
                e.printStackTrace();

                if (DebugUtil.isDebug() || AppConfig.getInstance().isDebug()) {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The first config is the base. The first later config whose targeting matches is copied over
     * it key by key, targeting keys included, then optionally one of its "ab" variants, and no
     * later configs are looked at. "configs" is replaced by a one-element array holding the merged
     * base. Outside debug builds errors are swallowed, leaving the changes made so far in place.
     */
    private void mergeConfigs(JSONObject service) throws JSONException {
        try {
            JSONArray configs = service.optJSONArray("configs");
            if (configs == null || configs.length() == 0) {
                return;
            }

            JSONObject effectConfig = (JSONObject) configs.get(0);

            JSONArray newConfigs = new JSONArray();
            newConfigs.put(effectConfig);
            service.put("configs", newConfigs);

            for (int i = 1; i < configs.length(); i++) {
                JSONObject config = configs.optJSONObject(i);
                if (config == null || config.length() == 0) {
                    continue;
                }

                if (matchesTargeting(config)) {
                    // 先把匹配的配置内容合并到配置信息里
                    Iterator<String> it = config.keys();
                    while (it.hasNext()) {
                        final String key = it.next();
                        effectConfig.put(key, config.opt(key));
                    }

                    // "ab" 中如果有配置，使用rate随机出一个然后合并
                    JSONArray ab = config.optJSONArray("ab");
                    if (ab != null && ab.length() > 0) {
                        // random lies in 0..99 and the rates add up, so each variant owns a slice:
                        // with rates 30 and 70, random 0..29 picks the first and 30..99 the
                        // second. If the rates total no more than random, no variant is merged.
                        int random = (int) (Math.random() * 100);
                        int rate = 0;

                        for (int j = 0; j < ab.length(); j++) {
                            JSONObject abConfig = ab.optJSONObject(j);
                            if (abConfig == null || abConfig.length() == 0) {
                                continue;
                            }

                            rate += abConfig.optInt("rate");

                            if (rate > random) {
                                it = abConfig.keys();
                                while (it.hasNext()) {
                                    final String key = it.next();

                                    if (!key.equals("rate")) {
                                        effectConfig.put(key, abConfig.opt(key));
                                    }
                                }

                                break;
                            }
                        }
                    }

                    break;
                }
            }
        } catch (Exception e) {
            if (DebugUtil.isDebug() || AppConfig.getInstance().isDebug()) {
                throw e;
            }
        }
    }

    /**
     * Empty version, utmsource, country and installtime conditions match everyone. "buyuser"
     * defaults to true, which lets buyers and non-buyers through but requires the utm list to
     * match; false excludes buyers and skips the utm check. A version number must match exactly,
     * while an install time is a lower bound. Any exception yields false outside debug builds.
     */
    private boolean matchesTargeting(JSONObject configCond) {
        boolean matched = false;
        try {
            String version = configCond.optString("version").trim();
            boolean includeBuyUsers = configCond.optBoolean("buyuser", true);
            String utm = configCond.optString("utmsource").trim();
            String countries = configCond.optString("country").trim();
            String installedTimes = configCond.optString("installtime").trim();

            if (TextUtils.isEmpty(version) || matchesRange(version, AppConfig.getInstance().getVersionCode(), false)) {
                boolean buyUser = AppConfig.getInstance().isBuyUser();
                matched = (includeBuyUsers || !buyUser)
                        && (!includeBuyUsers || matchesList(utm, AppConfig.getInstance().getUtmSource()))
                        && matchesList(countries, CountryCodes.getCountryCode())
                        && (TextUtils.isEmpty(installedTimes) || matchesRange(installedTimes, AppConfig.getInstance().getInstallTime(), true));
            }
        } catch (Exception e) {
            if (DebugUtil.isDebug() || AppConfig.getInstance().isDebug()) {
                throw e;
            }
        }

        return matched;
    }

    /**
     * Comma-separated items, spaces around commas ignored. "+N" requires value >= N and "-N"
     * requires value <= N; a failed bound returns false at once. A plain N means value >= N when
     * lowerBound is true, otherwise an exact match. Example: "+10, -20" matches 10..20, and "5,
     * 7" matches 7 but not 6. An unparseable number gives false.
     */
    private boolean matchesRange(String range, long value, boolean lowerBound) {
        boolean result = false;
        if (TextUtils.isEmpty(range)) {
            result = true;
        } else {
            try {
                String[] items = range.split("\\s*,\\s*");
                boolean matched = true;
                for (String item : items) {
                    if (TextUtils.isEmpty(item)) {
                        continue;
                    }

                    switch (item.charAt(0)) {
                        case '+':
                            if (value < Long.valueOf(item.substring(1))) {
                                return false;
                            }
                            break;
                        case '-':
                            if (value > Long.valueOf(item.substring(1))) {
                                return false;
                            }
                            break;
                        default:
                            if (lowerBound) {
                                if (value < Long.valueOf(item)) {
                                    return false;
                                }
                            } else {
                                // 相等
                                if (value == Long.valueOf(item)) {
                                    return true;
                                }
                                matched = false;
                            }
                    }
                }
                // With only "+" and "-" items, matched stays true, so reaching here means every
                // bound held; with lowerBound, "3, +5" therefore needs a value of at least 5.
                result = matched;
            } catch (NumberFormatException e) {
                if (DebugUtil.isDebug() || AppConfig.getInstance().isDebug()) {
                    throw e;
                }
            }
        }

        return result;
    }

    /**
     * An empty config matches any target. Otherwise the comma-split items are checked with
     * ListMatcher.contains, and a leading '~' inverts the answer, so "~US, CN" matches every
     * target that the plain list would not.
     */
    private boolean matchesList(String configStr, String target) {
        boolean matched = true;
        if (!TextUtils.isEmpty(configStr)) {
            boolean included = true;
            // A leading '~' negates the match
            if (configStr.charAt(0) == '~') {
                included = false;
                configStr = configStr.substring(1);
            }

            String[] items = configStr.split("\\s*,\\s*");
            matched = ListMatcher.contains(items, target);

            if (!included) {
                matched = !matched;
            }
        }

        return matched;
    }

    /**
     * sendRespond and registerRespondReceiver both build the action here, so senders and receivers
     * agree on it.
     */
    public static String getRespondAction(int funId) {
        return "STRATEGY_RESPOND:" + funId;
    }

    /**
     * The broadcast stays inside the process and carries the merged JSON and the function id as
     * extras.
     */
    private void sendRespond(int funId, String strategy) {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        String action = getRespondAction(funId);
        Intent intent = new Intent(action);
        intent.putExtra("STRATEGY_RESPOND_JSONSTR_KEY", strategy);
        intent.putExtra("STRATEGY_RESPOND_FUNID_KEY", funId);
        bm.sendBroadcast(intent);
    }

    /**
     * Also adds the id to the refresh set, so the periodic job keeps this receiver's strategy up
     * to date.
     */
    public void registerRespondReceiver(int funId, BroadcastReceiver receiver) {
        addFunIds(funId);
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(AppContext.getContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getRespondAction(funId));
        bm.registerReceiver(receiver, intentFilter);
    }

    /**
     * pref is false when the value was just read from preferences, which avoids writing it back.
     */
    private void cacheStrategy(String key, String strategy, boolean pref) {
        Map<String, String> map = jsonCache.get();
        if (map == null) {
            map = new HashMap<>();

            jsonCache = new SoftReference<>(map);
        }

        map.put(key, strategy);

        // update service cache
        SparseArray<ServiceConfig> serviceConfigMap = serviceCache.get();
        int funId = parseServiceId(key);
        // Only an existing config is rebuilt, with its own class; if create returns null, the old
        // object stays in place.
        if (funId != 0 && serviceConfigMap != null) {
            ServiceConfig oldService = serviceConfigMap.get(funId);
            if (oldService != null) {
                ServiceConfig newService = ServiceConfig.create(funId, strategy, oldService.getClass());
                if (newService != null) {
                    serviceConfigMap.put(funId, newService);
                }
            }
        }

        if (pref) {
            context.getSharedPreferences("strategy", Context.MODE_PRIVATE).edit().putString(key, strategy).apply();
        }
    }

    /**
     * Null when no service config can be built yet for this id and class.
     */
    public <TConfig extends ServiceConfig.BaseConfig, T extends ServiceConfig<TConfig>> TConfig getConfig(int funid, Class<T> clazz) {
        T service = getService(funid, clazz);
        return service != null ? service.getConfig() : null;
    }

    public <TConfig extends ServiceConfig.BaseConfig, T extends ServiceConfig<TConfig>> List<TConfig> getConfigs(int funid, Class<T> clazz) {
        T service = getService(funid, clazz);
        return service != null ? service.getConfigs() : null;
    }

    /**
     * <p>Returns the service config of a function, built from the cached strategy JSON.</p>
     *
     * @param funId       The function id
     * @param serviceType The expected service config class
     * @return The service config, or null if none is available or it is of another class
     */
    public <T extends ServiceConfig> T getService(int funId, Class<T> serviceType) {
        SparseArray<ServiceConfig> serviceMap = serviceCache.get();
        if (serviceMap == null) {
            serviceMap = new SparseArray<>();
            serviceCache = new SoftReference<>(serviceMap);
        }

        ServiceConfig service = serviceMap.get(funId);
        if (service == null) {
            // May start a network request and return an empty string when nothing is stored yet.
            String json = getStrategyJson(funId);
            if (!TextUtils.isEmpty(json)) {
                service = ServiceConfig.create(funId, json, serviceType);
                if (service != null) {
                    serviceMap.put(funId, service);
                }
            }
        }

        // An entry built for another class makes this call return null without being replaced, so
        // for a given id the class that built it first stays cached.
        if (service != null && !TextUtils.equals(service.getClass().getName(), serviceType.getName())) {
            service = null;
        }

        return (T) service;
    }

    /**
     * Looks in memory, then in preferences, and otherwise starts a non-forced request and returns
     * an empty string; the fetched strategy arrives later through the broadcast.
     */
    @Deprecated
    public String getStrategyJson(int funId) {
        String key = serviceKey(funId);
        String json = null;
        Map<String, String> map = jsonCache.get();
        if (map != null) {
            json = map.get(key);
            if (json != null) {
                return json;
            }
        }

        json = context.getSharedPreferences("strategy", Context.MODE_PRIVATE).getString(key, null);
        if (json != null) {
            cacheStrategy(key, json, false);
        } else {
            requestFun(funId, false);
            json = "";
        }
        return json;
    }

    /**
     * lastRunTime starts at 0, so canRun is true at the first check; after that it needs more than
     * 7,200,000 ms (two hours) since the last doJob.
     */
    public static class StrategyRefreshJob implements ScheduleJobService.Job {
        private long lastRunTime = 0;

        @Override
        public long getIntervalTime() {
            return 2 * 60 * 60 * 1000;
        }

        @Override
        public void doJob() {
            StrategyManager.getInstance().refresh();
            lastRunTime = System.currentTimeMillis();
        }

        @Override
        public boolean canRun() {
            return (System.currentTimeMillis() - lastRunTime) > getIntervalTime();
        }
    }
}
