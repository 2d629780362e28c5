/*
 * Receivers given by roles on a warning scheme: for each role of its role entries
 * (rcroleentryentity.rcroleentry) the users that hold it, read from the platform's user-role
 * assignments (perm_userrole) in one query. The map is keyed by the role id as the entry holds it
 * (a string id); a role without users maps to an empty list. One shared instance is handed out
 * through getInstance.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @desc 接收人-角色
 */
public class ReceiverRoleProcessor {

    private static final String USER_ROLE_ENTITY = "perm_userrole";

    private ReceiverRoleProcessor() {
    }

    private static volatile ReceiverRoleProcessor service = null;

    public static ReceiverRoleProcessor getInstance() {
        if (service == null) {
            synchronized (ReceiverRoleProcessor.class) {
                if (service == null) {
                    service = new ReceiverRoleProcessor();
                }
            }
        }
        return service;
    }

    public Map<String, List<Long>> parseUsers(DynamicObject warnScheme) {
        Map<String, List<Long>> userRoleMap = new LinkedHashMap<>();
        if (warnScheme == null) {
            return userRoleMap;
        }
        DynamicObjectCollection roleEntryColl = warnScheme.getDynamicObjectCollection("rcroleentryentity");
        if (roleEntryColl == null || roleEntryColl.isEmpty()) {
            return userRoleMap;
        }
        // Role ids keyed in lower case, since role ids are compared without case.
        Map<String, String> roleIds = new LinkedHashMap<>();
        for (DynamicObject entryDy : roleEntryColl) {
            DynamicObject roleDy = entryDy.getDynamicObject("rcroleentry");
            String roleId = roleDy == null ? null : roleDy.getString("id");
            if (roleId != null && !roleId.trim().isEmpty()) {
                roleIds.putIfAbsent(roleId.toLowerCase(Locale.ROOT), roleId);
            }
        }
        if (roleIds.isEmpty()) {
            return userRoleMap;
        }
        Map<String, Set<Long>> roleUsers = new HashMap<>(roleIds.size());
        DynamicObjectCollection userRoleColl = new HRBaseServiceHelper(USER_ROLE_ENTITY).queryOriginalCollection("roleid,userid",
                new QFilter[]{new QFilter("roleid", "in", new ArrayList<>(roleIds.values()))});
        for (DynamicObject userRoleDy : userRoleColl) {
            String roleId = userRoleDy.getString("roleid");
            long userId = userRoleDy.getLong("userid");
            if (roleId != null && userId != 0L) {
                roleUsers.computeIfAbsent(roleId.toLowerCase(Locale.ROOT), key -> new LinkedHashSet<>()).add(userId);
            }
        }
        for (Map.Entry<String, String> role : roleIds.entrySet()) {
            userRoleMap.put(role.getValue(), new ArrayList<>(roleUsers.getOrDefault(role.getKey(), new LinkedHashSet<>())));
        }
        return userRoleMap;
    }
}
