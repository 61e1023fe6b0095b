/*
 * Process-wide entry point for ad strategies. The singleton builds a StrategyImpl from a raw
 * resource id, a remote URL or a local test file. The strategy calls forward to that StrategyImpl;
 * when init has not created one, they only log the not-initialised message in debug builds, and
 * loadStrategyCfg also reports NOINIT_ERROR to the listener. StrategyImpl extends DataProvider and
 * keeps strategies in a SparseArray keyed by the number after "service_" in the JSON keys: parse
 * replaces that map, add merges into a copy of it, and preParse writes it back out as JSON. The
 * install utm source is kept in global prefs, apart from the strategy data.
 */
package com.dorbetor.sdk;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ox.component.log.Logger;
import com.ox.component.utils.DebugUtil;
import com.daltarel.core.AdConfig;
import com.daltarel.core.AppConfig;
import com.daltarel.data.CountryCodes;
import com.daltarel.data.DataProvider;
import com.calculator.calculatorplus.prefs.PrefsStore;
import com.daltarel.core.data.StringCodec;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class StrategySdk {

    private static final String SP_KEY_INSTALL_TIME = "sp_key_install_time";
    // 下载来源
    private static final String SP_KEY_INSTALL_REFERRER = "sp_key_install_referrer";
    // utm source
    private static final String SP_KEY_INSTALL_UTM_SOURCE = "sp_key_install_utm_source";
    // app version for recording
    private static final String SP_KEY_APP_PREVIOUS_VERSION = "sp_key_app_previous_version";

    /**
     * Created eagerly at class load; getInstance ignores its context argument and returns this one
     * object.
     */
    private static StrategySdk sInstance = new StrategySdk();

    private StrategyImpl mStrategyImpl;

    private static final String TAG = "StrategySdk";
    /**
     * Computed once at class load from the external storage directory plus a decoded suffix; it is
     * used only by init() in debug test mode.
     */
    private static final String TEST_STRATEGY_FILE_PATH
            = Environment.getExternalStorageDirectory() + StringCodec.decode("L2RlZl90ZXN0X3N0cmF0ZWd5");

    public static StrategySdk getInstance(Context context) {
        return sInstance;
    }

    private StrategySdk(){
    }

    /**
     * Replaces any existing implementation, passing an empty remote URL and no local file path.
     */
    public void init(int rawId){
        mStrategyImpl = new StrategyImpl(rawId);
    }

    public void init() {
        AdConfig config = AppConfig.getInstance().getAdConfig();
        int rawId = config.getRawId();
        String remoteUrl = config.getRemoteUrl();
        // Normalised to empty so that the emptiness check and the StrategyImpl constructor both
        // get a non-null string.
        if (remoteUrl == null) {
            remoteUrl = "";
        }
        // With no positive raw id and no remote URL, mStrategyImpl stays null and later calls report
        // NOINIT_ERROR.
        if (rawId <= 0 && TextUtils.isEmpty(remoteUrl)) {
            return;
        }
        // A debug build with "s_strategy" switched on reads strategies from
        // TEST_STRATEGY_FILE_PATH instead of using the remote URL.
        if (AppConfig.getInstance().isDebug() && AppConfig.getInstance().getBoolean("s_strategy", false)) {
            mStrategyImpl = new StrategyImpl(TEST_STRATEGY_FILE_PATH, rawId, "");
        } else {
            mStrategyImpl = new StrategyImpl(rawId, remoteUrl);
        }
    }

    /**
     * cfg may be null before init, but once initialised it must be non-null, because
     * StrategyImpl.loadStrategyCfg reads its fields directly.
     */
    public void loadStrategyCfg(StrategyCfg cfg) {
        if (mStrategyImpl == null) {
            if(cfg != null) {
                StrategyListener listener = cfg.getListener();
                if (listener != null) {
                    listener.onStrategyError(StrategyError.NOINIT_ERROR);
                }
            }

            if (DebugUtil.isDebug() || AppConfig.getInstance().isDebug()) {
                Logger.log(TAG, StrategyError.NOINIT_ERROR.getErrorMessage());
            }

        } else {
            mStrategyImpl.loadStrategyCfg(cfg);
        }
    }

    public void addData(String dataUrl){
        if (mStrategyImpl == null) {
            if (DebugUtil.isDebug() || AppConfig.getInstance().isDebug()) {
                Logger.log(TAG, StrategyError.NOINIT_ERROR.getErrorMessage());
            }
        } else {
            mStrategyImpl.addData(dataUrl);
        }
    }

    public void save(){
        if (mStrategyImpl == null) {
            if (DebugUtil.isDebug() || AppConfig.getInstance().isDebug()) {
                Logger.log(TAG, StrategyError.NOINIT_ERROR.getErrorMessage());
            }
        } else {
            mStrategyImpl.save();
        }
    }

    public void reset(){
        if (mStrategyImpl == null) {
            if (DebugUtil.isDebug() || AppConfig.getInstance().isDebug()) {
                Logger.log(TAG, StrategyError.NOINIT_ERROR.getErrorMessage());
            }
        } else {
            mStrategyImpl.reset();
        }
    }

    public String getUtmSource(){
        // Stored independently of StrategyCfg.setUtmSource; returns an empty string when nothing
        // was saved.
        return PrefsStore.getGlobal().getStringOr(SP_KEY_INSTALL_UTM_SOURCE, "");
    }

    public void setUtmSource(String utmSource){
        PrefsStore.getGlobal().putString(SP_KEY_INSTALL_UTM_SOURCE, utmSource);
    }

    public void requestRemoteUrlAsync(final String url){
        if (mStrategyImpl == null) {
            if (DebugUtil.isDebug() || AppConfig.getInstance().isDebug()) {
                Logger.log(TAG, StrategyError.NOINIT_ERROR.getErrorMessage());
            }
        } else {
            mStrategyImpl.requestRemoteUrlAsync(url);
        }
    }

    private class StrategyImpl extends DataProvider {
        /**
         * Maps service id to the JSON text of that service's strategy; add builds a new array and
         * swaps the reference instead of mutating this one in place.
         */
        SparseArray<String> mStrategys = new SparseArray<>();
        private static final String PREFIX = "service_";
        private static final String LOCAL_SAVE_FILE_NAME = "local_strategy";

        public StrategyImpl(String localCfgFilePath, int rawId, String remoteUrl) {
            // The period 8 * 60 * 60 * 1000L is 28,800,000 ms (eight hours); LOCAL_SAVE_FILE_NAME
            // is the local save name handed to DataProvider.
            super(localCfgFilePath, remoteUrl, 8 * 60 * 60 * 1000L, LOCAL_SAVE_FILE_NAME);
            mRawId = rawId;
            mDataDescription = "adstrategy";
            // Called after mRawId and mDataDescription are assigned, so the update started here
            // sees both values.
            updateIfNeedAsync();
        }

        public StrategyImpl(int rawId) {
            this(rawId, "");
        }

        public StrategyImpl(int rawId, String remoteUrl) {
            this(null, rawId, remoteUrl);
        }

        public void requestRemoteUrlAsync(String url) {
            String remoteUrl = url;
            // Falls back to the configured remote URL when the argument is null or empty; 3 and
            // true are passed to DataProvider unchanged.
            if(TextUtils.isEmpty(remoteUrl)) {
                remoteUrl = mRemoteUrl;
            }
            requestRemoteUrlAsync(remoteUrl, 3, true);
        }

        @Override
        protected synchronized boolean add(String strategyString) {
            boolean isChanged = false;
            SparseArray<String> newStrategys = parseInternal(strategyString);

            if (newStrategys != null && newStrategys.size() != 0) {
                SparseArray<String> newStrategysClone = mStrategys.clone();

                for (int i=0; i<newStrategys.size(); ++i) {
                    int key = newStrategys.keyAt(i);
                    newStrategysClone.put(key, newStrategys.get(key));
                }

                mStrategys = newStrategysClone;
                isChanged = true;
            }
            return isChanged;
        }

        /**
         * Uses the section for the device country code, else the OTHER section, else the whole
         * root. Only keys of the form service_<int> with an object value are kept, so service_12
         * maps to 12 while service_x and other_5 are skipped; an id of -1 counts as invalid.
         * Returns null only on a JSON error, such as data that is not an object.
         */
        private SparseArray<String> parseInternal(String data) {
            SparseArray<String> strategys = new SparseArray<>();
            try {
                String code = CountryCodes.getCountryCode();
                JSONObject root = new JSONObject(data);
                JSONObject section;
                if (root.has(code)) {
                    section = root.optJSONObject(code);
                } else if (root.has("OTHER")) {
                    section = root.optJSONObject("OTHER");
                } else {
                    section = root;
                }

                Iterator<String> iterator = section.keys();
                while (iterator.hasNext()) {
                    String serviceIdStr = iterator.next().trim();
                    int id = -1;
                    if (serviceIdStr.startsWith(PREFIX)) {
                        try {
                            id = Integer.parseInt(serviceIdStr.substring(PREFIX.length()));
                        } catch (Exception ie) {
                            // ignore
                        }
                    }
                    if (id != -1) {
                        JSONObject serviceObj = section.optJSONObject(serviceIdStr);
                        if (serviceObj != null) {
                            strategys.put(id, serviceObj.toString());
                        }
                    }
                }
            } catch(JSONException je) {
                je.printStackTrace();
                return null;
            }
            return strategys;
        }

        @Override
        protected void parse(String data, boolean isFromDefaultFile) {
            // Unlike add(), this replaces the whole map instead of merging; malformed data keeps it.
            SparseArray<String> strategys = parseInternal(data);
            if (strategys != null) {
                mStrategys = strategys;
            }
        }

        @Override
        protected String preParse() {
            SparseArray<String> strategys = mStrategys.clone();
            JSONObject json = new JSONObject();
            for (int i=0; i<strategys.size(); ++i) {
                int key = strategys.keyAt(i);
                String strategy = strategys.get(key);
                try {
                    json.put(PREFIX + key, new JSONObject(strategy));
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
            return json.toString();
        }

        /**
         * Starts an update check, then answers from the current map without waiting for it.
         * Nothing is reported when the listener or ids are null, and an empty map reports
         * INTERNAL_ERROR. Otherwise the answer holds service_<id> entries only for requested ids
         * that have a strategy: ids {1,5} with only 1 stored give {"service_1":{...}}, and with
         * neither stored an empty object still goes to onStrategySuccess.
         */
        public void loadStrategyCfg(StrategyCfg cfg) {
            updateIfNeedAsync();
            int[] ids = cfg.getFunIds();
            StrategyListener listener = cfg.getListener();
            if(listener != null && ids != null) {
                if (mStrategys.size() == 0) {
                    listener.onStrategyError(StrategyError.INTERNAL_ERROR);
                } else {
                    JSONObject answer = new JSONObject();

                    for(int id : ids) {
                        String strategy = mStrategys.get(id);
                        if(!TextUtils.isEmpty(strategy)) {
                            try {
                                answer.put(PREFIX + id, new JSONObject(strategy));
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    listener.onStrategySuccess(answer);
                }
            }

        }
    }
}
