// Stand-in for the platform's application cache: values kept as JSON per app for one run, read back
// as the class asked for.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import standin.Store;

public class AppCache {
    /** per store: each app's cache */
    private static final Map<Store, Map<String, AppCache>> CACHES = new WeakHashMap<>();
    private final Map<String, String> values = new HashMap<>();

    public static synchronized AppCache get(String appId) {
        return CACHES.computeIfAbsent(Store.get(), k -> new HashMap<>()).computeIfAbsent(appId, k -> new AppCache());
    }

    public synchronized void put(String key, Object value) {
        values.put(key, SerializationUtils.toJsonString(value));
    }

    public synchronized <T> T get(String key, Class<T> type) {
        String json = values.get(key);
        return json == null ? null : SerializationUtils.fromJsonString(json, type);
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }
}
