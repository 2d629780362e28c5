/*
 * Stand-in of the platform: the HR person services ("hrpi") that other applications call by name,
 * answered from the HR master data of platform_schema.sql: persons (with the user each signs in
 * as), employees, organisation assignments (depemp: administrative organisation, position, primary
 * flag, post-state class), the administrative-organisation tree, direct superiors of assignments
 * and the charge persons of organisations. Shapes are those the callers read.
 */
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HrpiServices {

    /** Assignment rows with the person and employee they belong to. */
    private static final String DEPEMP = "SELECT D.FID, D.FEMPLOYEEID, E.FPERSONID, D.FADMINORGID, D.FPOSITIONID, D.FISPRIMARY, D.FPOSTATECLS "
            + "FROM T_HRPI_DEPEMP D JOIN T_HRPI_EMPLOYEE E ON E.FID = D.FEMPLOYEEID";

    private HrpiServices() {
    }

    /** One call of a service method by name. */
    @SuppressWarnings("unchecked")
    public static Object invoke(String serviceName, String methodName, Object[] args) {
        String call = serviceName + "." + methodName;
        switch (call) {
            case "IHRPIPersonService.getAllUsersOfOrg":
                return getAllUsersOfOrg(ids(args[1]), Boolean.TRUE.equals(args[2]));
            case "IHRPIPersonService.getAllUsersOfPosition":
                return getAllUsersOfPosition(ids(args[1]));
            case "IHRPIPersonService.getUserIdByPersonInfo":
                return getUserIdByPersonInfo((Map<String, ?>) args[0]);
            case "IHRPIPersonService.queryPersonInfoByUserIds":
                return queryPersonInfoByUserIds(ids(args[0]));
            case "IHRPIEmployeeService.listEmployees":
                return listEmployees(ids(args[0]));
            case "IHRPIWorkRoleService.getDirectSuperior":
                return getDirectSuperior(ids(args[0]));
            case "IHRPIDepempService.listEmpOrgRelGroup":
                return listEmpOrgRelGroup((Map<String, Object>) args[0]);
            case "IHRPIChargeService.queryChargePersonByOrgId":
                return queryChargePersonByOrgId(ids(args[0]), (Date) args[1]);
            default:
                throw new UnsupportedOperationException("the HR person service hrpi." + call + " is not in the stand-in");
        }
    }

    /**
     * Per organisation asked for, the persons assigned to it (with containsSub, also to the
     * organisations below it), whatever the assignment's post state. (The leading argument of the
     * call, "1" from every caller, changes nothing here.)
     */
    public static Map<Long, Set<Long>> getAllUsersOfOrg(List<Long> orgIds, boolean containsSub) {
        Map<Long, List<Long>> children = new HashMap<>();
        if (containsSub) {
            for (Map<String, Object> r : Db.query("SELECT FID, FPARENTID FROM T_HAOS_ADMINORG WHERE FPARENTID IS NOT NULL")) {
                children.computeIfAbsent((Long) r.get("FPARENTID"), k -> new ArrayList<>()).add((Long) r.get("FID"));
            }
        }
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            Set<Long> orgs = new LinkedHashSet<>();
            List<Long> todo = new ArrayList<>(Collections.singletonList(orgId));
            while (!todo.isEmpty()) {
                Long org = todo.remove(0);
                if (orgs.add(org)) {
                    todo.addAll(children.getOrDefault(org, Collections.emptyList()));
                }
            }
            result.put(orgId, column(DEPEMP + " WHERE D.FADMINORGID IN (" + marks(orgs.size()) + ") ORDER BY D.FID", "FPERSONID", orgs.toArray()));
        }
        return result;
    }

    /** Per position asked for, the persons assigned to it. */
    public static Map<Long, Set<Long>> getAllUsersOfPosition(List<Long> positionIds) {
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        for (Long positionId : positionIds) {
            result.put(positionId, column(DEPEMP + " WHERE D.FPOSITIONID = ? ORDER BY D.FID", "FPERSONID", positionId));
        }
        return result;
    }

    /**
     * The users of persons ({"person": ids}) or of employees' persons ({"employee": ids}):
     * {success, data: {id: {"user": userId}}}, only ids that have a user; neither key is a failure.
     */
    public static Map<String, Object> getUserIdByPersonInfo(Map<String, ?> idMap) {
        Map<String, Object> answer = new HashMap<>();
        if (idMap == null || !idMap.containsKey("person") && !idMap.containsKey("employee")) {
            answer.put("success", Boolean.FALSE);
            answer.put("description", "neither person nor employee ids given");
            return answer;
        }
        Map<Long, Object> data = new LinkedHashMap<>();
        addUsers(data, ids(idMap.get("person")), "SELECT FID AS ID, FUSERID FROM T_HRPI_PERSON WHERE FID IN (");
        addUsers(data, ids(idMap.get("employee")), "SELECT E.FID AS ID, P.FUSERID FROM T_HRPI_EMPLOYEE E "
                + "JOIN T_HRPI_PERSON P ON P.FID = E.FPERSONID WHERE E.FID IN (");
        answer.put("success", Boolean.TRUE);
        answer.put("data", data);
        return answer;
    }

    private static void addUsers(Map<Long, Object> data, List<Long> ids, String select) {
        if (ids.isEmpty()) {
            return;
        }
        for (Map<String, Object> r : Db.query(select + marks(ids.size()) + ") AND FUSERID IS NOT NULL", ids.toArray())) {
            Map<String, Object> user = new HashMap<>();
            user.put("user", r.get("FUSERID"));
            data.put((Long) r.get("ID"), user);
        }
    }

    /**
     * The person of each user and that person's employee (the one with a primary assignment first,
     * then the lowest id): {success, data: {userId: {"person", "employee"}}}.
     */
    public static Map<String, Object> queryPersonInfoByUserIds(List<Long> userIds) {
        Map<Long, Object> data = new LinkedHashMap<>();
        if (!userIds.isEmpty()) {
            for (Map<String, Object> r : Db.query("SELECT P.FUSERID, P.FID, E.FID AS EMPLOYEEID FROM T_HRPI_PERSON P "
                    + "LEFT JOIN T_HRPI_EMPLOYEE E ON E.FPERSONID = P.FID WHERE P.FUSERID IN (" + marks(userIds.size()) + ") "
                    + "ORDER BY P.FID, CASE WHEN EXISTS (SELECT 1 FROM T_HRPI_DEPEMP D WHERE D.FEMPLOYEEID = E.FID AND D.FISPRIMARY = '1') "
                    + "THEN 0 ELSE 1 END, E.FID", userIds.toArray())) {
                if (!data.containsKey(r.get("FUSERID"))) {
                    Map<String, Object> info = new HashMap<>();
                    info.put("person", r.get("FID"));
                    info.put("employee", r.get("EMPLOYEEID"));
                    data.put((Long) r.get("FUSERID"), info);
                }
            }
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", Boolean.TRUE);
        answer.put("data", data);
        return answer;
    }

    /** The employees asked for, each {"id", "person"}. */
    public static List<Map<String, Object>> listEmployees(List<Long> employeeIds) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (employeeIds.isEmpty()) {
            return list;
        }
        for (Map<String, Object> r : Db.query("SELECT FID, FPERSONID FROM T_HRPI_EMPLOYEE WHERE FID IN (" + marks(employeeIds.size()) + ") ORDER BY FID",
                employeeIds.toArray())) {
            Map<String, Object> employee = new HashMap<>();
            employee.put("id", r.get("FID"));
            employee.put("person", r.get("FPERSONID"));
            list.add(employee);
        }
        return list;
    }

    /** Per person that has any, the direct superiors of their primary assignment, each {"person.id"}. */
    public static Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds) {
        return superiors("E.FPERSONID", " AND D.FISPRIMARY = '1'", personIds);
    }

    /** Per assignment that has any, its direct superiors, each {"person.id"}. */
    public static Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds) {
        return superiors("D.FID", "", depempIds);
    }

    private static Map<Long, List<Map<String, Object>>> superiors(String keyColumn, String condition, List<Long> asked) {
        Map<Long, List<Map<String, Object>>> result = new LinkedHashMap<>();
        List<Long> ids = ids(asked);
        if (ids.isEmpty()) {
            return result;
        }
        Map<Long, Set<Long>> seen = new HashMap<>();
        for (Map<String, Object> r : Db.query("SELECT " + keyColumn + " AS K, S.FSUPERIORID FROM T_HRPI_DIRECTSUPERIOR S "
                + "JOIN T_HRPI_DEPEMP D ON D.FID = S.FDEPEMPID JOIN T_HRPI_EMPLOYEE E ON E.FID = D.FEMPLOYEEID WHERE "
                + keyColumn + " IN (" + marks(ids.size()) + ")" + condition + " ORDER BY S.FID", ids.toArray())) {
            Long key = (Long) r.get("K");
            if (seen.computeIfAbsent(key, k -> new HashSet<>()).add((Long) r.get("FSUPERIORID"))) {
                Map<String, Object> superior = new HashMap<>();
                superior.put("person.id", r.get("FSUPERIORID"));
                result.computeIfAbsent(key, k -> new ArrayList<>()).add(superior);
            }
        }
        return result;
    }

    /**
     * The assignments of persons, of employees or of the person of each assignment ({sign: person|employee|
     * depemp, signList, poStateCls}), grouped by the id asked for as text, each {"isprimary" "1"
     * or "0", "adminorg_id"}; only those of the post-state class when one is given. An unknown
     * sign is a failure.
     */
    public static Map<String, Object> listEmpOrgRelGroup(Map<String, Object> param) {
        Map<String, Object> answer = new HashMap<>();
        String sign = String.valueOf(param.get("sign"));
        String column = "person".equals(sign) ? "FPERSONID" : "employee".equals(sign) ? "FEMPLOYEEID" : "depemp".equals(sign) ? "FID" : null;
        if (column == null) {
            answer.put("success", Boolean.FALSE);
            answer.put("description", "unknown sign " + sign);
            return answer;
        }
        List<Long> ids = ids(param.get("signList"));
        Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
        if (!ids.isEmpty()) {
            Object stateClass = param.get("poStateCls");
            List<Object> params = new ArrayList<>(ids);
            String key = "depemp".equals(sign) ? "B.FID" : "A." + column;
            String sql = "SELECT A.*, " + key + " AS K FROM (" + DEPEMP + ") A" + ("depemp".equals(sign) ? " JOIN (" + DEPEMP + ") B ON B.FPERSONID = A.FPERSONID" : "")
                    + " WHERE " + key + " IN (" + marks(ids.size()) + ")";
            if (stateClass != null) {
                sql += " AND A.FPOSTATECLS = ?";
                params.add(stateClass.toString());
            }
            for (Map<String, Object> r : Db.query(sql + " ORDER BY A.FID", params.toArray())) {
                Map<String, Object> rel = new HashMap<>();
                rel.put("isprimary", r.get("FISPRIMARY"));
                rel.put("adminorg_id", r.get("FADMINORGID"));
                data.computeIfAbsent(String.valueOf(r.get("K")), k -> new ArrayList<>()).add(rel);
            }
        }
        answer.put("success", Boolean.TRUE);
        answer.put("data", data);
        return answer;
    }

    /** The person and the employee of an assignment under "person_id" and "employee_id"; empty for an unknown one. */
    public static Map<String, Long> getDepempIds(Long depempId) {
        Map<String, Long> ids = new HashMap<>();
        for (Map<String, Object> r : Db.query(DEPEMP + " WHERE D.FID = ?", depempId)) {
            ids.put("person_id", (Long) r.get("FPERSONID"));
            ids.put("employee_id", (Long) r.get("FEMPLOYEEID"));
        }
        return ids;
    }

    /** Per organisation that has any, its charge persons on that date, each {"person"}. */
    public static Map<Long, List<Map<String, Object>>> queryChargePersonByOrgId(List<Long> orgIds, Date date) {
        Map<Long, List<Map<String, Object>>> result = new LinkedHashMap<>();
        if (orgIds.isEmpty()) {
            return result;
        }
        List<Object> params = new ArrayList<>(orgIds);
        params.add(date);
        params.add(date);
        for (Map<String, Object> r : Db.query("SELECT FADMINORGID, FPERSONID FROM T_HAOS_CHARGEPERSON WHERE FADMINORGID IN (" + marks(orgIds.size())
                + ") AND (FSTARTDATE IS NULL OR FSTARTDATE <= ?) AND (FENDDATE IS NULL OR FENDDATE >= ?) ORDER BY FID", params.toArray())) {
            Map<String, Object> charge = new HashMap<>();
            charge.put("person", r.get("FPERSONID"));
            result.computeIfAbsent((Long) r.get("FADMINORGID"), k -> new ArrayList<>()).add(charge);
        }
        return result;
    }

    /** The distinct values of one column of the rows, in order. */
    private static Set<Long> column(String sql, String column, Object... params) {
        Set<Long> values = new LinkedHashSet<>();
        for (Map<String, Object> r : Db.query(sql, params)) {
            values.add((Long) r.get(column));
        }
        return values;
    }

    /** The ids of a collection (or a single id), as longs, without nulls. */
    static List<Long> ids(Object value) {
        List<Long> ids = new ArrayList<>();
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                : value == null ? Collections.emptyList() : Collections.singletonList(value);
        for (Object item : items) {
            if (item instanceof Number) {
                ids.add(((Number) item).longValue());
            } else if (item != null && !item.toString().trim().isEmpty()) {
                ids.add(Long.valueOf(item.toString().trim()));
            }
        }
        return ids;
    }

    static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }
}
