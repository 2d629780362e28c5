/* Stand-in of the platform: the user functions of report formulas and the user data they read. */
package kd.hr.hbp.business.function.impl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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
}
