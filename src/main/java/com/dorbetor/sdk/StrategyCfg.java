/*
 * Holds the parameters of one strategy request: app key, listener, requested function ids,
 * entrance id, stats flag, utm source and a forced flag. The setters can be chained because each
 * returns the same instance. getKey joins every field except the listener and the forced flag into
 * one string and returns its MD5 hex digest, so two configs with equal values for those fields
 * yield the same key.
 */
package com.dorbetor.sdk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class StrategyCfg {

    private StrategyListener mListener;
    private String mAppkey;
    private int[] mFunIds;

    private int mEntranceId;
    private boolean mIsOpenedStats;
    private String utmSource;
    private boolean mbForced;

    public StrategyCfg(String appkey, StrategyListener listener) {
        mListener = listener;
        mAppkey = appkey;
    }

    /**
     * Keeps the varargs array itself, so later changes the caller makes to that array show up in
     * getFunIds and getKey; calling with no arguments stores an empty array.
     */
    public StrategyCfg setFunIds(int... ids) {
        mFunIds = ids;
        return this;
    }

    public StrategyCfg setEntranceId(int entranceId) {
        mEntranceId = entranceId;
        return this;
    }

    public StrategyCfg setOpenedStats(boolean isOpenedStats) {
        mIsOpenedStats = isOpenedStats;
        return this;
    }

    public boolean isOpenedStats() {
        return mIsOpenedStats;
    }

    public int getEntranceId() {
        return mEntranceId;
    }

    public StrategyListener getListener() {
        return mListener;
    }

    public String getAppkey() {
        return mAppkey;
    }

    public int[] getFunIds() {
        return mFunIds;
    }

    public String getUtmSource() {
        return utmSource;
    }

    public StrategyCfg setUtmSource(String utmSource) {
        this.utmSource = utmSource;
        return this;
    }

    /**
     * Produces 32 lowercase hex characters, two per digest byte, from text.getBytes() in the
     * platform default charset; if MD5 is unavailable it returns the input text unhashed.
     */
    private static String getMd5Value(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(text.getBytes());
            int i;
            StringBuffer buf = new StringBuffer();
            byte[] digest = md5.digest();
            for (int offset = 0; offset < digest.length; offset++) {
                i = digest[offset];
                // Digest bytes are signed, so -1 becomes 255 (ff); values under 16 get a leading
                // zero, so 10 prints as 0a rather than a, keeping every byte two characters wide.
                if (i < 0) {
                    i += 256;
                }
                if (i < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Example: appkey k, ids {1,2}, entrance 3, stats false and no utm source give strategy_k_[1,
     * 2]_3_false_null before hashing; a null id array also appears as null.
     */
    public String getKey() {
        StringBuilder builder = new StringBuilder();
        builder.append("strategy_").append(getAppkey()).append("_");
        builder.append(Arrays.toString(getFunIds())).append("_").append(getEntranceId()).append("_");
        builder.append(isOpenedStats()).append("_").append(getUtmSource());
        return getMd5Value(builder.toString());
    }

    public boolean isForced() {
        return mbForced;
    }

    public StrategyCfg setForced(boolean forced) {
        this.mbForced = forced;
        return this;
    }
}
