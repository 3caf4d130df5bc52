/*
 * Stand-in for the platform's kd.bos.util.ConfigurationUtil: settings are
 * system properties. The platform's configuration center would call the
 * observers on a change; the stand-in has no such center and only keeps them.
 */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static int getInteger(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }
}
