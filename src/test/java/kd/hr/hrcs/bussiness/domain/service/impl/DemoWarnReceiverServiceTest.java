/*
 * Calls DemoWarnReceiverService by name through HRMServiceHelper.invokeBizService. It checks the
 * leaders and department heads returned for users loaded from receivers.sql.
 */
package kd.hr.hrcs.bussiness.domain.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.TestData;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

class DemoWarnReceiverServiceTest {

    @BeforeAll
    static void data() throws Exception {
        TestData.load("examples/receivers.sql");
    }

    private static Object call(String method, long userId) {
        return HRMServiceHelper.invokeBizService("hrmp", "hrcs", "DemoWarnReceiverService", method, new Object[]{userId});
    }

    @Test
    void calledByNameItGivesAUsersLeadersAndTheCurrentHeadsOfTheirDepartment() {
        // User 5303 has leader 5304 and department head 5302.
        assertEquals(List.of(5304L), call("getReceiverLeaders", 5303L));
        assertEquals(List.of(5302L), call("getReceiverDeptLeaders", 5303L));
        // A user without leaders, or user id 0, gives an empty list rather than null or an error.
        assertEquals(List.of(), call("getReceiverLeaders", 5301L));
        assertEquals(List.of(), call("getReceiverDeptLeaders", 0L));
    }
}
