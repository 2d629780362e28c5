/* Stand-in of the platform: the caches of HR applications, one region per application, in memory. */
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HRAppCache implements IHRAppCache {
    private static final Map<String, HRAppCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    public static IHRAppCache get(String appName) {
        return REGIONS.computeIfAbsent(appName, k -> new HRAppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt < System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return type.cast(entry.value);
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        if (value == null) {
            entries.remove(key);
            return;
        }
        long expiresAt = timeoutSeconds <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutSeconds * 1000L;
        entries.put(key, new Entry(value, expiresAt));
    }

    @Override
    public void remove(String key) {
        entries.remove(key);
    }

    private static final class Entry {
        private final Object value;
        private final long expiresAt;

        private Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
