/*
 * Throttles scheme 40 through a limiter scene that admits no run, then starts the retry job
 * through the test host. It checks whether the refused run's log gets marked and whether the
 * scheme is rerun. The limiter row is created or updated within a test and deleted after each one.
 * Logs and messages from a run are told apart from older rows by a mark taken from the id
 * sequence.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Db;
import host.TestData;

/** Runs the limiter refuses, and their retry once the limit is lifted. */
class MsgConcurrencyRetryTaskTest {

    @BeforeAll
    static void data() throws Exception {
        TestData.load("examples/contract-expiry.sql");
    }

    @AfterEach
    void noLimit() {
        // Deleting the limiter row after each test lets later runs in the shared database go
        // unthrottled.
        Db.update("DELETE FROM T_LIMITER_SCENE WHERE FID = 6501");
    }

    private static void limit(String enabled, int max) {
        // MERGE keyed on FID inserts the row the first time and updates it afterwards, so limit
        // can be called more than once in a test.
        Db.update("MERGE INTO T_LIMITER_SCENE (FID, FNUMBER, FLIMITTYPE, FENABLE, FMAXCONCURRENCY) KEY (FID) "
                + "VALUES (6501, 'LIMITS_WARN_SCHEME_EXECUTE', 0, ?, ?)", enabled, max);
    }

    /** Runs scheme 40 while no run is admitted; the id of its log, which must say it was throttled. */
    private static Object refusedRun() throws Exception {
        // A maximum of 0 refuses every run, and FLIMITSTATUS 0 marks the log as refused and not
        // yet retried.
        limit("1", 0);
        long mark = Db.nextId();
        TestData.start("run", "40");
        Map<String, Object> log = TestData.rows("SELECT FID, FEXECSTATUS, FLIMITSTATUS FROM T_HRCS_EARLYWARN_LOG WHERE FID > ?", mark).get(0);
        assertEquals("Failure", log.get("FEXECSTATUS"));
        assertEquals("0", log.get("FLIMITSTATUS"));
        assertEquals(0, TestData.rows("SELECT 1 FROM T_MSG_MESSAGE WHERE FID > ?", mark).size());
        return log.get("FID");
    }

    @Test
    void aRunTheLimiterRefusedIsRerunByTheRetryOnceTheLimitIsLiftedAndItsLogMarked() throws Exception {
        Object refused = refusedRun();
        limit("1", 5);
        long mark = Db.nextId();
        // Once the limit is raised to 5, the retry marks the refused log 1 and reruns scheme 40 as
        // a manual run. That rerun sends at least the six messages of a normal run.
        TestData.start("retry");
        assertEquals("1", TestData.rows("SELECT FLIMITSTATUS FROM T_HRCS_EARLYWARN_LOG WHERE FID = ?", refused).get(0).get("FLIMITSTATUS"));
        List<Map<String, Object>> reruns = TestData.rows("SELECT FEXECSTATUS, FEXECTYPE FROM T_HRCS_EARLYWARN_LOG WHERE FID > ? AND FWARNSCHEMEID = '40'", mark);
        assertTrue(reruns.stream().anyMatch(r -> "Success".equals(r.get("FEXECSTATUS")) && "Manual".equals(r.get("FEXECTYPE"))), reruns.toString());
        assertTrue(TestData.rows("SELECT 1 FROM T_MSG_MESSAGE WHERE FID > ?", mark).size() >= 6);
    }

    @Test
    void theRetryDoesNothingWhileTheLimiterSceneIsDisabled() throws Exception {
        Object refused = refusedRun();
        limit("0", 5);
        try {
            long mark = Db.nextId();
            TestData.start("retry");
            assertEquals("0", TestData.rows("SELECT FLIMITSTATUS FROM T_HRCS_EARLYWARN_LOG WHERE FID = ?", refused).get(0).get("FLIMITSTATUS"));
            assertEquals(0, TestData.rows("SELECT 1 FROM T_HRCS_EARLYWARN_LOG WHERE FID > ?", mark).size());
        } finally {
            // The refused log is marked 1 in any case, so a retry in another test does not rerun
            // it.
            Db.update("UPDATE T_HRCS_EARLYWARN_LOG SET FLIMITSTATUS = '1' WHERE FID = ?", refused);
        }
    }
}
