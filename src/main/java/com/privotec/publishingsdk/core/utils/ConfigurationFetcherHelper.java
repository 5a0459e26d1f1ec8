package com.privotec.publishingsdk.core.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads typed values from a configuration map. Configuration usually arrives parsed from JSON, so
 * numbers and booleans are also taken from their text.
 */
public class ConfigurationFetcherHelper {
    protected Map<String, Object> mConfig;
    protected Map<String, Object> mDefaults;

    /**
     * @param config   the configuration
     * @param defaults answers the keys that config lacks, or null
     * @param key      names the nested map of config to read instead of its top level, or null
     */
    @SuppressWarnings("unchecked")
    public ConfigurationFetcherHelper(final Map<String, Object> config, final Map<String, Object> defaults, final String key) {
        Map<String, Object> map = config;
        if (key != null && config != null) {
            final Object nested = config.get(key);
            // A nested value that is not a map reads as an empty configuration, not as the top
            // level.
            map = (nested instanceof Map) ? (Map<String, Object>) nested : null;
        }
        // Never null, so get needs no check: a null config and a missing nested map both give an
        // empty map.
        mConfig = (map != null) ? map : new HashMap<String, Object>();
        mDefaults = defaults;
    }

    public Map<String, Object> getMap() {
        return mConfig;
    }

    public String getString(final String key) {
        final Object value = get(key);
        // Any non-null value becomes text, e.g. Integer 5 gives "5".
        return (value == null) ? null : value.toString();
    }

    public int getInt(final String key, final int defaultValue) {
        final Object value = get(key);
        if (value instanceof Number) {
            // intValue truncates: 2.9 gives 2.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // The text is trimmed, so " 7 " gives 7; "7.0" fails to parse and gives the
                // default.
                return Integer.parseInt(((String) value).trim());
            } catch (final NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public boolean getBool(final String key, final boolean defaultValue) {
        final Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            final String text = ((String) value).trim();
            // Only "true" or "false" in any case; "1" or "yes" give the default.
            if (text.equalsIgnoreCase("true")) {
                return true;
            }
            if (text.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return defaultValue;
    }

    private Object get(final String key) {
        Object value = mConfig.get(key);
        // Defaults answer only absent or null keys. A present value that cannot be read is not
        // looked up in defaults; the caller's default is used.
        if (value == null && mDefaults != null) {
            value = mDefaults.get(key);
        }
        return value;
    }
}
