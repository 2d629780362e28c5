/* Stand-in of the platform: the HR person service's view of organisation assignments (depemp). */
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.Map;

import host.HrpiServices;

public final class HRPIDepempServiceHelper {
    private HRPIDepempServiceHelper() {
    }

    /** The person and employee of an assignment, under "person_id" and "employee_id"; empty for an unknown one. */
    public static Map<String, Long> getDepempIds(Long depempId) {
        return HrpiServices.getDepempIds(depempId);
    }
}
