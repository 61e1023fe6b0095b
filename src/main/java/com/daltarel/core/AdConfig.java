/*
 * An immutable pair of strategy sources, set once in the constructor and read through getters;
 * AppConfig holds the instance for this build.
 */
package com.daltarel.core;

/**
 * Where the strategy data comes from: the raw resource bundled with the app (its id) and the remote address. 0 and
 * empty mean none.
 */
public class AdConfig {
    private final int rawId;
    private final String remoteUrl;

    public AdConfig(int rawId, String remoteUrl) {
        this.rawId = rawId;
        this.remoteUrl = remoteUrl;
    }

    public int getRawId() {
        return rawId;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }
}
