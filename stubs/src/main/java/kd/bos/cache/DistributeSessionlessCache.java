/*
 * Stand-in of the platform: one region of the shared cache, held in memory. Counters live for the
 * time given at each increment; an expired counter starts again from 1.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Counter> counters = new ConcurrentHashMap<>();

    DistributeSessionlessCache(String region) {
    }

    /** Adds one to the counter of the key and returns the new value; the key lives timeoutSeconds more. */
    public Long inc(String key, int timeoutSeconds) {
        long now = System.currentTimeMillis();
        long[] value = new long[1];
        counters.compute(key, (k, old) -> {
            Counter next = old == null || old.expiresAt <= now ? new Counter(0L) : old;
            value[0] = ++next.value;
            next.expiresAt = timeoutSeconds > 0 ? now + timeoutSeconds * 1000L : Long.MAX_VALUE;
            return next;
        });
        return value[0];
    }

    private static final class Counter {
        long value;
        long expiresAt;

        Counter(long value) {
            this.value = value;
        }
    }
}
