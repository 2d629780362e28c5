/* Stand-in of the platform: a map that keeps at most that many entries, dropping the least recently used. */
package kd.hr.hbp.business.service.complexobj;

import java.util.LinkedHashMap;
import java.util.Map;

public class RptLRUCache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int capacity;

    public RptLRUCache(int capacity) {
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > capacity;
    }
}
