/* Stand-in of the platform: which parameters to read: an application's, for an organisation. */
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final long orgId;

    public AppParam(String appId, long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public long getOrgId() {
        return orgId;
    }
}
