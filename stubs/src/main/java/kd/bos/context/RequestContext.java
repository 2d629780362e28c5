/*
 * Stand-in of the platform: the context of the current request (user, organisation, language,
 * trace id), one per thread. The start sets the user from the setting "warn.user" (default 1).
 */
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId = Long.getLong("warn.user", 1L);
    private long orgId;
    private Lang lang = Lang.zh_CN;
    private String traceId = UUID.randomUUID().toString();
    /**
     * Tenant and account are fixed values here, whereas the platform's context carries those of
     * the signed-in session.
     */
    private String tenantId = "hrcs";
    private String accountId = "hrcs";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        java.util.List<java.util.Map<String, Object>> users = host.Db.query("SELECT FTRUENAME FROM T_SEC_USER WHERE FID = ?", currUserId);
        return users.isEmpty() || users.get(0).get("FTRUENAME") == null ? "" : (String) users.get(0).get("FTRUENAME");
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
