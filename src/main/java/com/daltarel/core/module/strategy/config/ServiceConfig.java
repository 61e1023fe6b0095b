/*
 * create instantiates the subclass through its no-argument constructor and fills configs by
 * passing each object of the JSON's configs array to the subclass's createConfig. getConfig then
 * takes the first entry.
 */
package com.daltarel.core.module.strategy.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One function's strategy: the entries of its "configs" array, each parsed by the subclass into its config type.
 */
public abstract class ServiceConfig<C extends ServiceConfig.BaseConfig> {
    private final List<C> configs = new ArrayList<>();

    /**
     * Builds a service of the given class from a strategy JSON; null when the class or the JSON cannot be used.
     */
    public static <T extends ServiceConfig> T create(int funId, String json, Class<T> serviceType) {
        try {
            T service = serviceType.newInstance();
            // Viewing the instance with BaseConfig as its type argument lets create reach the
            // private list and createConfig without knowing the subclass's config type.
            ServiceConfig<BaseConfig> parsed = service;
            JSONArray array = new JSONObject(json).optJSONArray("configs");
            // A missing configs array leaves the service empty and non-object entries are skipped;
            // any exception, such as malformed JSON or a class that cannot be instantiated, gives
            // null instead.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    parsed.configs.add(parsed.createConfig(item));
                }
            }
            return service;
        } catch (Exception e) {
            return null;
        }
    }

    protected abstract C createConfig(JSONObject jsonObject);

    /**
     * The config in force (the first), or null when the strategy has none.
     */
    public C getConfig() {
        return configs.isEmpty() ? null : configs.get(0);
    }

    public List<C> getConfigs() {
        return configs;
    }

    public static class BaseConfig {
        protected void parseFields(JSONObject jsonObject) {
        }
    }
}
