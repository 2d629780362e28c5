/* Stand-in of the platform: the HR person service's direct-superior relations. */
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.List;
import java.util.Map;

public final class HRPIWorkRoleServiceHelper {
    private HRPIWorkRoleServiceHelper() {
    }

    /** Per person id, its direct superiors, each a map with the superior's "person.id". */
    public static Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds) {
        throw new UnsupportedOperationException("The direct superiors of persons come with a later issue");
    }

    /** Per assignment (depemp) id, the direct superiors, each a map with the superior's "person.id". */
    public static Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds) {
        throw new UnsupportedOperationException("The direct superiors of assignments come with a later issue");
    }
}
