/* Stand-in of the platform: application caches, one per application, held in memory. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppCache implements IAppCache {
    private static final Map<String, AppCache> APPS = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return APPS.computeIfAbsent(appId, k -> new AppCache());
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
