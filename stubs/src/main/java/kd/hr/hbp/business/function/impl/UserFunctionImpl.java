/* Stand-in of the platform: the user functions of report formulas and the user data they read. */
package kd.hr.hbp.business.function.impl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class UserFunctionImpl {
    private static final UserFunctionImpl INSTANCE = new UserFunctionImpl();

    /** key (tenant + function type + entity number) -> field value id -> the user names it resolves to. */
    private final Map<String, Map<Long, Set<String>>> entityUserMap = new ConcurrentHashMap<>();

    private UserFunctionImpl() {
    }

    public static UserFunctionImpl getInstance() {
        return INSTANCE;
    }

    public Map<String, Map<Long, Set<String>>> getEntityUserMap() {
        return entityUserMap;
    }

    /** The names that the function (e.g. RECEIVER_LEADER) resolved for an id of the entity, for the request's tenant; null if none were put. */
    public Set<String> getUserNames(String function, String entityNumber, long id) {
        Map<Long, Set<String>> users = entityUserMap.get(RequestContext.get().getTenantId() + function + entityNumber);
        return users == null ? null : users.get(id);
    }
}
