/*
 * Stand-in of the platform: calls services of other applications by name. The HR person services
 * ("hrpi") and the HR permission services ("hrcs") are stand-ins over the platform's tables
 * (host.HrpiServices, host.HrcsPermServices). A service of an application of a cloud (a custom
 * service, such as a scheme's receiver service) is the class registered for that cloud,
 * application and service name in T_META_APPSERVICE (bos_appservice); the method of that name
 * taking as many arguments is called on a new instance.
 */
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import host.Db;
import host.HrcsPermServices;
import host.HrpiServices;
import kd.bos.exception.KDBizException;

public final class HRMServiceHelper {
    private HRMServiceHelper() {
    }

    /** Calls method of the HR application's service (e.g. "hrpi", "IHRPIPersonService"). */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        switch (appId) {
            case "hrpi":
                return HrpiServices.invoke(serviceName, methodName, args);
            case "hrcs":
                return HrcsPermServices.invoke(serviceName, methodName, args);
            default:
                throw new UnsupportedOperationException("the HR service " + appId + "/" + serviceName + "." + methodName + " is not in the stand-in");
        }
    }

    /** Calls a service of an application of a cloud (a custom service of a third party). */
    public static Object invokeService(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
        return invokeRegistered(cloudId, appId, serviceName, methodName, args);
    }

    /** Calls a business service of an application of a cloud. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
        return invokeRegistered(cloudId, appId, serviceName, methodName, args);
    }

    private static Object invokeRegistered(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
        String call = cloudId + "/" + appId + "/" + serviceName + "." + methodName;
        List<Map<String, Object>> rows = Db.query("SELECT FCLASS FROM T_META_APPSERVICE WHERE LOWER(COALESCE(FCLOUD, '')) = ? AND FAPP = ? AND FSERVICE = ?",
                cloudId == null ? "" : cloudId.toLowerCase(Locale.ROOT), appId, serviceName);
        if (rows.isEmpty()) {
            throw new KDBizException("no service registered for " + call);
        }
        Object[] arguments = args == null ? new Object[0] : args;
        try {
            Object service = Class.forName((String) rows.get(0).get("FCLASS")).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == arguments.length) {
                    return method.invoke(service, arguments);
                }
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new KDBizException("service " + call + " failed: " + e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("cannot call service " + call + ": " + e);
        }
        throw new KDBizException("service " + call + " has no such method");
    }
}
