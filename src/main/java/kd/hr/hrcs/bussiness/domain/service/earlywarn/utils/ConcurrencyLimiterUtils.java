/*
 * Reaches the platform's concurrency limiter only by reflection on its class name, so this code
 * loads and runs even where that class is absent. tryAcquire obtains a limiter for a scene and
 * business code, getConcurrentID reads the id of the acquired limiter, and release gives it back,
 * either through the limiter object or through its id. When the class or method cannot be found,
 * every call degrades quietly: acquire yields null, the id is null, release does nothing and
 * isLockingUser reports false. Errors thrown inside the limiter itself are not swallowed.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * <B>说明：通过反射调用平台并发限流器</B>
 */
public class ConcurrencyLimiterUtils {

    private static final Log LOGGER = LogFactory.getLog(ConcurrencyLimiterUtils.class);

    /**
     * Nothing is cached, so each call repeats the class and method lookup by this name.
     */
    private static final String CONCURRENCYLIMITER_CLAZZNAME = "kd.bos.limiter.impl.ConcurrencyLimiter";

    // 执行场景业务编码
    public static final String BIZ_CODE_WARN_EXECUTE = "HR_WARN_EXECUTE";
    // 方案执行并发控制场景
    public static final String SCENE_CODE_SCHEME = "LIMITS_WARN_SCHEME_EXECUTE";

    /**
     * Calls the static acquire(String, String) and returns its result, or null when the limiter is
     * not available. The limiter's own exception is rethrown unwrapped, which is why the method
     * declares Throwable.
     */
    public static Object tryAcquire(String sceneCode, String bizCode) throws Throwable {

        LOGGER.info("ConcurrencyLimiterUtils_tryAcquire sceneCode:{},bizCode:{}", sceneCode, bizCode);
        try {

            Class<?> concurrencyLimiterClass = Class.forName(CONCURRENCYLIMITER_CLAZZNAME);

            Method acquireMethod = concurrencyLimiterClass.getMethod("acquire",
                    String.class, String.class);

            return acquireMethod.invoke(null, sceneCode, bizCode);

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            LOGGER.warn("ConcurrencyLimiterUtils_tryAcquire fail: " + e.getMessage());
            return null;
        } catch (InvocationTargetException e) {
            LOGGER.warn("ConcurrencyLimiterUtils_tryAcquire fail: " + e.getMessage());
            throw e.getTargetException();
        }
    }

    /**
     * Chains acquire and the id lookup. A null limiter gives a null id, which release(String) then
     * ignores.
     */
    public static String getConcurrentID(String sceneCode, String bizCode) throws Throwable {
        return getConcurrentID(tryAcquire(sceneCode, bizCode));
    }

    public static String getConcurrentID(Object concurrencyLimiter) {

        if (concurrencyLimiter == null) {
            return null;
        }

        try {

            Class<?> concurrencyLimiterClass = Class.forName(CONCURRENCYLIMITER_CLAZZNAME);

            Method getConcurrentIDMethod = concurrencyLimiterClass.getMethod("getConcurrentID");

            return (String) getConcurrentIDMethod.invoke(concurrencyLimiter);

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            // Unlike tryAcquire, a failure inside the limiter is wrapped in a RuntimeException
            // here and in the methods below.
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls the instance method release() on the given limiter object; a missing class or method
     * is ignored.
     */
    public static void release(Object concurrencyLimiter) {
        try {

            Class<?> concurrencyLimiterClass = Class.forName(CONCURRENCYLIMITER_CLAZZNAME);

            Method releaseMethod = concurrencyLimiterClass.getMethod("release");

            releaseMethod.invoke(concurrencyLimiter);

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException ignore) {
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls the static release(String). A null or empty id returns at once, so passing the result
     * of getConcurrentID does nothing when no limiter was acquired.
     */
    public static void release(String concurrentID) {

        if (HRStringUtils.isEmpty(concurrentID)) {
            return;
        }

        LOGGER.info("ConcurrencyLimiterUtils_release concurrentID:{}", concurrentID);

        try {

            Class<?> concurrencyLimiterClass = Class.forName(CONCURRENCYLIMITER_CLAZZNAME);

            Method releaseMethod = concurrencyLimiterClass.getMethod("release", String.class);

            releaseMethod.invoke(null,concurrentID);

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException ignore) {
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Asks the static isLockingUser(String, String) of the limiter, and answers false when the
     * class or method cannot be found.
     */
    public static boolean isLockingUser(String sceneCode, String bizCode) {
        try {

            Class<?> concurrencyLimiterClass = Class.forName(CONCURRENCYLIMITER_CLAZZNAME);

            Method isLockingUserMethod = concurrencyLimiterClass.getMethod("isLockingUser", String.class, String.class);

            return (boolean) isLockingUserMethod.invoke(null, sceneCode, bizCode);

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            return false;
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
