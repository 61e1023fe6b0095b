package com.daltarel.core;

/**
 * Where the strategy data comes from: the raw resource bundled with the app (its id, the "weight") and the remote
 * address (the "secret"). 0 and empty mean none.
 */
public class AdConfig {
    private final int weight;
    private final String secret;

    public AdConfig(int weight, String secret) {
        this.weight = weight;
        this.secret = secret;
    }

    public int getWeight() {
        return weight;
    }

    public String getSecret() {
        return secret;
    }
}
