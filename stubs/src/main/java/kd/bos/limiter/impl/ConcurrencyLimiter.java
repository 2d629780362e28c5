/*
 * Stand-in of the platform: the concurrency limiter, reached by reflection. Each acquire takes a
 * slot of a scene, held in memory until released by the slot's id. A scene of limit type 0 that is
 * enabled in T_LIMITER_SCENE with a maximum admits at most that many slots at once; any other
 * scene is not limited.
 */
package kd.bos.limiter.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;

public class ConcurrencyLimiter {
    private static final Map<String, ConcurrencyLimiter> HELD = new LinkedHashMap<>();

    private final String concurrentID;
    private final String sceneCode;
    private final String bizCode;
    private final long userId;

    private ConcurrencyLimiter(String sceneCode, String bizCode) {
        this.concurrentID = UUID.randomUUID().toString();
        this.sceneCode = sceneCode;
        this.bizCode = bizCode;
        this.userId = RequestContext.get().getCurrUserId();
    }

    /** Takes a slot of the scene for the business code; throws AcquireFailedException when none is free. */
    public static ConcurrencyLimiter acquire(String sceneCode, String bizCode) {
        ConcurrentScene scene = ConcurrentSceneManager.scenes.get(sceneCode);
        synchronized (HELD) {
            if (scene != null && scene.getLimitType() == 0 && scene.isLimitEnable() && scene.getMaxConcurrency() != null) {
                long running = HELD.values().stream().filter(l -> l.sceneCode.equals(sceneCode)).count();
                if (running >= scene.getMaxConcurrency()) {
                    throw new AcquireFailedException("scene " + sceneCode + " already runs " + running
                            + " of at most " + scene.getMaxConcurrency() + " at once");
                }
            }
            ConcurrencyLimiter limiter = new ConcurrencyLimiter(sceneCode, bizCode);
            HELD.put(limiter.concurrentID, limiter);
            return limiter;
        }
    }

    public String getConcurrentID() {
        return concurrentID;
    }

    public void release() {
        release(concurrentID);
    }

    public static void release(String concurrentID) {
        synchronized (HELD) {
            HELD.remove(concurrentID);
        }
    }

    /** Whether the current user holds a slot of the scene for the business code. */
    public static boolean isLockingUser(String sceneCode, String bizCode) {
        long user = RequestContext.get().getCurrUserId();
        synchronized (HELD) {
            return HELD.values().stream().anyMatch(l -> l.sceneCode.equals(sceneCode) && l.bizCode.equals(bizCode) && l.userId == user);
        }
    }
}
