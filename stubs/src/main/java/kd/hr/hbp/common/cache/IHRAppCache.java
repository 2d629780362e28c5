/* Stand-in of the platform: a cache region of one HR application. */
package kd.hr.hbp.common.cache;

public interface IHRAppCache {
    /** The value under the key, or null when absent or expired. */
    <T> T get(String key, Class<T> type);

    /** Keeps the value for that many seconds. */
    void put(String key, Object value, int timeoutSeconds);

    void remove(String key);
}
