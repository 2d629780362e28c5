/*
 * Stand-in of the platform: calls of platform services by application, service and method name.
 * The services of the development platform's catalogue answer from its tables; other services
 * are not in the stand-in.
 */
package kd.bos.servicehelper;

import host.Orm;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        String call = appId + "." + serviceName + "." + methodName;
        switch (call) {
            case "bos.BizAppService.getAppIdByAppNumber":
                return appIdByNumber((String) params[0]);
            case "bos.BizCloudService.getBizCloudByAppID":
                return cloudOfApp((String) params[0]);
            default:
                throw new UnsupportedOperationException("the platform service " + call + " is not in the stand-in");
        }
    }

    /** The id of the application with that number, or null. */
    private static String appIdByNumber(String number) {
        DynamicObject[] apps = Orm.load("bos_devportal_bizapp", new QFilter[]{new QFilter("number", "=", number)}, "id");
        return apps.length == 0 ? null : apps[0].getString("id");
    }

    /** The cloud the application belongs to, or null. */
    private static DynamicObject cloudOfApp(String appId) {
        if (appId == null) {
            return null;
        }
        DynamicObject app = Orm.loadOne("bos_devportal_bizapp", appId);
        return app == null ? null : app.getDynamicObject("bizcloud");
    }
}
