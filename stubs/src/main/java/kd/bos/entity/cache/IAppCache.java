/* Stand-in of the platform: the cache of one application. */
package kd.bos.entity.cache;

public interface IAppCache {
    void remove(String key);
}
