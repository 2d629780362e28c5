/* Stand-in of the platform: the HR person service's direct-superior relations. */
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.List;
import java.util.Map;

import host.HrpiServices;

public final class HRPIWorkRoleServiceHelper {
    private HRPIWorkRoleServiceHelper() {
    }

    /** Per person id, the direct superiors of the person's primary assignment, each a map with the superior's "person.id". */
    public static Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds) {
        return HrpiServices.getDirectSuperior(personIds);
    }

    /** Per assignment (depemp) id, the direct superiors, each a map with the superior's "person.id". */
    public static Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds) {
        return HrpiServices.getDirectSuperiorByDepempId(depempIds);
    }
}
