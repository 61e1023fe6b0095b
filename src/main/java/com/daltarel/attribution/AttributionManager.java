/*
 * Keeps one process-wide attribution record, a channel code and a source name. The record starts
 * from a value saved in PrefsStore and is replaced by setChannel once AppsFlyer conversion data
 * has been classified. setChannel persists the new pair and reports it. It also forwards the
 * source to StrategySdk for bought installs, notifies the registered Callback and sets the Flurry
 * age from getAgeLimit. isBuyUser combines the channel code with the server-side BuyUserParser
 * config.
 */
package com.daltarel.attribution;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.ox.component.AppContext;
import com.ox.component.utils.DebugUtil;
import com.dorbetor.sdk.StrategySdk;
import com.daltarel.attribution.appsflyer.AppsFlyerHelper;
import com.calculator.calculatorplus.prefs.PrefsStore;
import com.daltarel.strategy.StrategyManager;
import com.umeng.statistics.StatisticsUtils;

import java.util.Locale;

public final class AttributionManager {

    public interface Callback {
        void onChannelChanged(String channel, int networkCode);
    }

    public static boolean debugEnabled = DebugUtil.isDebug();

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }


    private static AttributionManager instance;

    public synchronized static AttributionManager getInstance() {
        if (instance == null) {
            instance = new AttributionManager();
        }

        return instance;
    }

    private Callback listener;

    /**
     * -1 means nothing has been attributed yet; AppsFlyerListener assigns 0 for organic, 1 for
     * Facebook, 2 for Google, 98 for partner, campaign or channel, and 99 for any other named
     * media source.
     */
    private int channelCode = -1;
    private String source = "unknown";


    /**
     * Expects the saved value as "<code>_<source>"; parse errors are caught, so "12x" keeps -1 and
     * "unknown", while "7" alone sets code 7 but keeps "unknown" because there is no second part.
     */
    private AttributionManager() {
        String savedSource = PrefsStore.getGlobal().getStringOr("", "");
        if (!TextUtils.isEmpty(savedSource)) {
            try {
                String[] array = savedSource.split("_");
                channelCode = Integer.parseInt(array[0]);
                source = array[1];
            } catch (Throwable error) {
            }
        }
    }

    public void init(Application application, String appsflyerKey, AttributionManager.Callback callback) {
        listener = callback;

        AppsFlyerHelper.init(application, appsflyerKey);
    }


    /**
     * The fields are assigned first because isBuyUser and getAgeLimit below read channelCode, so
     * they judge the new code rather than the old one.
     */
    public void setChannel(Context context, String src, int code) {
        this.source = src;
        this.channelCode = code;

        String value = String.format(Locale.ENGLISH, "", this.channelCode, this.source);
        PrefsStore.getGlobal().putString("", value);

        if (isBuyUser()) {
            StrategySdk.getInstance(AppContext.getContext()).setUtmSource(src);
        }

        StatisticsUtils.statisics("", "buyuser", new String[]{"source", src, "type", value});

        if (listener != null) {
            listener.onChannelChanged(src, code);
        }

        FlurryAgent.setAge(getAgeLimit());

    }

    public String getSource() {
        return source;
    }

    public int getChannelCode() {
        return channelCode;
    }

    /**
     * Example: code 2 returns 45; -1 and 98 have no case of their own and fall to the default 15.
     */
    public int getAgeLimit() {
        switch (channelCode) {
            case 0:
                return 21;
            case 1:
                return 28;
            case 2:
                return 45;
            case 99:
                return 60;
            default:
                return 15;
        }
    }

    /**
     * Returns true for any code other than 0 and -1, except that code 98 also needs the server
     * config's buyuser flag; e.g. 98 with no config gives false, while 99 gives true.
     */
    public boolean isBuyUser() {

        BuyUserParser.BuyUserInfo buyUserInfo = (BuyUserParser.BuyUserInfo) StrategyManager.getInstance().getConfig(1, BuyUserParser.class);

        // partner-attributed installs (98) only count when the server config marks them as bought
        if ((buyUserInfo != null && buyUserInfo.getBuyUser()) ||
                (channelCode != 98)) {
            return (channelCode != 0 && channelCode != -1);
        }

        return false;
    }

}
