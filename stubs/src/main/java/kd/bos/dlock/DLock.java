/*
 * Stand-in of the platform: a lock by key, shared by every thread of the process. A lock object
 * holds the key between tryLock and unlock; unlock by an object that does not hold it does nothing.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the key if no other lock holds it; does not wait. */
    public synchronized boolean tryLock() {
        if (locked) {
            return true;
        }
        locked = HELD.putIfAbsent(key, this) == null;
        return locked;
    }

    public synchronized void unlock() {
        if (locked) {
            HELD.remove(key, this);
            locked = false;
        }
    }
}
