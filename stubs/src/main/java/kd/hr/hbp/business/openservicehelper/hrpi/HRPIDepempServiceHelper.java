/* Stand-in of the platform: the HR person service's view of organisation assignments (depemp). */
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.Map;

public final class HRPIDepempServiceHelper {
    private HRPIDepempServiceHelper() {
    }

    /** The person and employee of an assignment, under "person_id" and "employee_id". */
    public static Map<String, Long> getDepempIds(Long depempId) {
        throw new UnsupportedOperationException("The HR person data of assignment " + depempId + " comes with a later issue");
    }
}
