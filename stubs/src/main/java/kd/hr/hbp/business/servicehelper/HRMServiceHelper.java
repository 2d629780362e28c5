/* Stand-in of the platform: calls services of other HR applications by name. */
package kd.hr.hbp.business.servicehelper;

public final class HRMServiceHelper {
    private HRMServiceHelper() {
    }

    /** Calls method of the HR application's service (e.g. "hrpi", "IHRPIPersonService"). */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        throw new UnsupportedOperationException("Dispatch to " + appId + "/" + serviceName + "." + methodName
                + " comes with a later issue");
    }

    /** Calls a service of an application of a cloud (a custom service of a third party). */
    public static Object invokeService(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
        throw new UnsupportedOperationException("Dispatch to " + cloudId + "/" + appId + "/" + serviceName + "." + methodName
                + " comes with a later issue");
    }

    /** Calls a business service of an application of a cloud. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
        throw new UnsupportedOperationException("Dispatch to " + cloudId + "/" + appId + "/" + serviceName + "." + methodName
                + " comes with a later issue");
    }
}
