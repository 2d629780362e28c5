/*
 * Runs warning schemes end to end through the test host on the contract-expiry example data. It
 * checks what each run leaves behind: messages in the message table, persisted message heads with
 * their row data, and the execution log with its step results. Before a run, each test takes a
 * mark from the id sequence and reads only rows with larger ids, so rows from earlier tests are
 * ignored. Several tests first insert their own scenes, schemes, receivers and message
 * configurations into the shared database under fixed ids.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Db;
import host.TestData;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.service.KDDateUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.EarlyWarnEngine;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;

class EarlyWarningTaskTest {

    /**
     * These are the contract numbers that scheme 40's filters keep, in the order the message lists
     * them. Others, such as C-002, C-006 and C-009, are filtered out.
     */
    private static final List<String> KEPT = List.of("C-001", "C-003", "C-004", "C-007", "C-010");

    @BeforeAll
    static void data() throws Exception {
        TestData.load("examples/contract-expiry.sql");
    }

    /**
     * Returns the messages written after the mark, oldest first. This relies on rows written later
     * having larger ids than the mark.
     */
    private static List<Map<String, Object>> sentSince(long mark) {
        return TestData.rows("SELECT FRECEIVERS, FNOTIFYTYPE, FTITLE, FCONTENT FROM T_MSG_MESSAGE WHERE FID > ? ORDER BY FID", mark);
    }

    /**
     * Returns the first log written after the mark. If there is none, get(0) throws, so callers
     * use it only where the run must write a log.
     */
    private static Map<String, Object> logSince(long mark) {
        return TestData.rows("SELECT FID, FEXECSTATUS FROM T_HRCS_EARLYWARN_LOG WHERE FID > ? ORDER BY FID", mark).get(0);
    }

    /**
     * Returns the step results of one log in step order, joined by newlines so a test can search
     * them for a text.
     */
    private static String steps(Object logId) {
        return TestData.rows("SELECT FRESULT FROM T_HRCS_EARLYWARN_LOGDETAIL WHERE FID = ? ORDER BY FSEQ", logId).stream()
                .map(r -> String.valueOf(r.get("FRESULT"))).collect(Collectors.joining("\n"));
    }

    @Test
    void aRunSendsAndStoresOneMessagePerReceiverAndChannelHoldingTheRowsTheFiltersKeep() throws Exception {
        long mark = Db.nextId();
        TestData.start("run", "40");
        List<Map<String, Object>> sent = sentSince(mark);
        // Scheme 40 has three receivers and two channels, so 3 × 2 = 6 messages. The set of
        // receiver/channel pairs together with the size of 6 shows that no pair repeats.
        Set<String> pairs = sent.stream().map(m -> m.get("FRECEIVERS") + "/" + m.get("FNOTIFYTYPE")).collect(Collectors.toCollection(TreeSet::new));
        assertEquals(Set.of("1001/email", "1001/msgcenter", "1002/email", "1002/msgcenter", "1003/email", "1003/msgcenter"), pairs);
        assertEquals(6, sent.size());
        for (Map<String, Object> m : sent) {
            String content = (String) m.get("FCONTENT");
            if ("msgcenter".equals(m.get("FNOTIFYTYPE"))) {
                // The title counts the kept rows, which are the five in KEPT.
                assertEquals("Contracts to renew: 5", m.get("FTITLE"));
                int last = -1;
                for (String contract : KEPT) {
                    // Each contract must appear after the previous one, so the body lists the rows
                    // in KEPT order.
                    assertTrue(content.indexOf(contract) > last, contract + " in order in " + content);
                    last = content.indexOf(contract);
                }
                assertTrue(!content.contains("C-002") && !content.contains("C-006") && !content.contains("C-009"));
            }
        }
        assertTrue(sent.stream().anyMatch(m -> "Renewal list for Zhou Qi".equals(m.get("FTITLE"))));
        // Each of the six messages is also persisted as a head with its channel, and every head
        // holds one row-data entry per kept contract, five in all.
        List<Map<String, Object>> stored = TestData.rows("SELECT P.FCHANNEL, (SELECT COUNT(*) FROM T_HRCS_WARNMSGROWDATA D "
                + "WHERE D.FMSGPERSISTID = P.FID) AS N FROM T_HRCS_WARNMSGPERSIST P WHERE P.FID > ?", mark);
        assertEquals(6, stored.size());
        assertTrue(stored.stream().allMatch(r -> ((Number) r.get("N")).intValue() == 5));
        assertEquals("Success", logSince(mark).get("FEXECSTATUS"));
    }

    @Test
    void aJobWithNeitherASceneNorABusinessObjectDoesNotRun() throws Exception {
        // The type is scene but the scene id is null, and the run stops without writing any log,
        // not even a failure.
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID) VALUES (6610, 'no source', 'scene', NULL, '1', 'zh_CN')");
        long mark = Db.nextId();
        TestData.start("run", "6610");
        assertEquals(0, TestData.rows("SELECT 1 FROM T_HRCS_EARLYWARN_LOG WHERE FID > ?", mark).size());
    }

    @Test
    void aSchemeWithoutReceiversEndsInAFailureLogThatSaysWhy() throws Exception {
        // Scheme 71 sits on contract scene 30 but has no fixed receivers.
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FNUMBER, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID) VALUES (71, 's71', 'nobody', 'scene', 30, '1', 'zh_CN')");
        long mark = Db.nextId();
        TestData.start("run", "71");
        Map<String, Object> log = logSince(mark);
        assertEquals("Failure", log.get("FEXECSTATUS"));
        // The failure step text reports that the receivers' user information is empty, and nothing
        // is sent.
        assertTrue(steps(log.get("FID")).contains("接收人用户信息为空"));
        assertEquals(0, sentSince(mark).size());
    }

    @Test
    void baseConditionsOfTheSchemeNarrowTheSceneRowsWithTheCommonConditionsOperator() throws Exception {
        // Scene 72 copies scene 30's template and filter and adds one common condition, keyed dept
        // on emp.dept, with operator equal.
        Db.update("INSERT INTO T_HRCS_WARNSCENE (FID, FNAME, FWARNOBJTPLID, FDATAFILTER, FCOMMONCONDITION) SELECT 72, 'by dept', FWARNOBJTPLID, FDATAFILTER, "
                + "'[{\"ruleValue\":\"emp.dept\",\"ruleValueUnique\":\"dept\",\"operator\":\"equal\"}]' FROM T_HRCS_WARNSCENE WHERE FID = 30");
        // The scheme's base condition matches that key through ruleValueUnique and supplies
        // Finance, so only finance rows are kept under the equal operator.
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID, FBASECONDITION) VALUES (73, 'finance', 'scene', 72, '1', 'zh_CN', "
                + "'{\"baseConditionBos\":[{\"ruleValue\":\"emp.dept\",\"ruleValueUnique\":\"dept\",\"selectValue\":\"Finance\"}]}')");
        Db.update("INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER) VALUES (74, 73, 1, 1001)");
        Db.update("INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN) VALUES (75, 73, 'msgcenter', '[total] in finance', 'list')");
        // The message table lists contract numbers under sequence rule 3, and under that rule
        // C-004 comes ahead of C-003.
        Db.update("INSERT INTO T_HRCS_WARNMSGTABLE (FID, FSOURCEID, FSOURCETYPE, FCHANNEL, FLOCALEID, FTITLELINE, FDATALINE, FSEQRULE, FFIELDSEQ) VALUES (76, 73, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'No.', '#ctr.number', '3', 1)");
        long mark = Db.nextId();
        TestData.start("run", "73");
        List<Map<String, Object>> sent = sentSince(mark);
        assertEquals(1, sent.size());
        String content = (String) sent.get(0).get("FCONTENT");
        // The [total] placeholder in the title is replaced by the number of kept rows, here 2.
        assertEquals("2 in finance", sent.get(0).get("FTITLE"));
        assertTrue(content.indexOf("C-004") < content.indexOf("C-003") && content.indexOf("C-004") > 0, content);
        // a key without a common condition: several values mean in
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID, FBASECONDITION) VALUES (94, 'picked', 'scene', 72, '1', 'zh_CN', "
                + "'{\"baseConditionBos\":[{\"ruleValue\":\"ctr.number\",\"ruleValueUnique\":\"no\",\"selectValue\":\"C-003,C-010\"}]}')");
        Db.update("INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER) VALUES (95, 94, 1, 1001)");
        Db.update("INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN) VALUES (96, 94, 'msgcenter', '[total] picked', '[#ctr.number]')");
        mark = Db.nextId();
        TestData.start("run", "94");
        // Both listed numbers match, so the title count is 2.
        assertEquals(List.of("2 picked"), sentSince(mark).stream().map(m -> m.get("FTITLE")).collect(Collectors.toList()));
    }

    @Test
    void theMonthEventCleanUpKeepsTheEventOfThe1stThatTheSameDayGuardReads() throws Exception {
        // the clean-up runs after a month-end run (27th to 1st); the clock is not set, so it is called as the run calls it
        Date first = Date.from(LocalDate.now(KDDateUtils.getSysTimeZone().toZoneId()).withDayOfMonth(1).atStartOfDay(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
        // Event 97 is at midnight on the 1st of the current month in the system time zone. Event
        // 98 is one day (86,400,000 ms) earlier, so it falls in the previous month.
        Db.update("INSERT INTO T_HRCS_WARNMONTHEVENT (FID, FSCHEMEID, FEXECUTEDATE, FEXECUTED) VALUES (97, 40, ?, '1'), (98, 40, ?, '1')", first, new Date(first.getTime() - 86400000L));
        // The clean-up method is private, so it is reached through reflection and run on an engine
        // built for scheme 40 and scene 30 with a task log.
        Method cleanUp = EarlyWarnEngine.class.getDeclaredMethod("deleteMonthEventPreMonthData");
        cleanUp.setAccessible(true);
        cleanUp.invoke(new EarlyWarnEngine("40", 30L, "", new EngineLog("40", 30L, "", 0L), "Task", null));
        // Only the event on the 1st survives; the previous month's event is deleted.
        assertEquals(List.of(97L), TestData.rows("SELECT FID FROM T_HRCS_WARNMONTHEVENT WHERE FID IN (97, 98)").stream().map(r -> r.get("FID")).collect(Collectors.toList()));
    }

    @Test
    void aScheduledRunOfALockedSchemeDoesNothingWhileAManualRunGoesAhead() throws Exception {
        // The lock name is built from scheme id 40, so holding it here blocks that scheme's
        // scheduled runs.
        DLock lock = DLock.create("hr_warn_job_execute_lock_40");
        assertTrue(lock.tryLock());
        try {
            long mark = Db.nextId();
            // A scheduled run finds the lock held and sends nothing.
            TestData.start("run", "40", "Task");
            assertEquals(0, sentSince(mark).size());
            mark = Db.nextId();
            // A manual run goes ahead despite the held lock and sends all six messages.
            TestData.start("run", "40", "Manual");
            assertEquals(6, sentSince(mark).size());
        } finally {
            // The lock is released even when an assertion fails, so later tests can still run
            // scheme 40.
            lock.unlock();
        }
    }

    @Test
    void moreRowsThanTheApplicationParameterAllowsFailTheRun() throws Exception {
        // This sets the maximum warning row count to 4 for organisation 777 only.
        Db.update("INSERT INTO T_BAS_APPPARAM (FID, FAPPID, FORGID, FKEY, FVALUE) VALUES (77, '15NPDX/GJFOO', 777, 'maxwarndatacount', '4')");
        // The run reads the parameter for the request's organisation, so the test switches to 777
        // and restores 0 in the finally block, keeping the limit away from other tests.
        RequestContext.get().setOrgId(777);
        try {
            long mark = Db.nextId();
            // Scheme 40 keeps five rows, one more than 4, so the run fails and sends nothing; its
            // step text names the limit 4.
            TestData.start("run", "40", "Manual");
            Map<String, Object> log = logSince(mark);
            assertEquals("Failure", log.get("FEXECSTATUS"));
            assertTrue(steps(log.get("FID")).contains("预警数据量大于【4】"));
            assertEquals(0, sentSince(mark).size());
        } finally {
            RequestContext.get().setOrgId(0);
        }
    }

    @Test
    void calculatedFieldsAreEvaluatedPerRowAndAnAdvancedConditionKeepsTheRowsWhereItHolds() throws Exception {
        // 89 (boolean) is stored as the message shows it; 90 gives a value that ends the one before it, both in the [#lift] list
        Db.update("INSERT INTO T_HRCS_WARNCALFIELD (FID, FNUMBER, FNAME, FVALUETYPE, FEXPR, FSOURCE, FSOURCEID, FISSELECTED, FINDEX) VALUES (89, 'big', 'Big', 'boolean', 'ctr.salary > 10000', 'warnfield', 78, '1', 3), "
                + "(90, 'lift', 'Lift', 'string', 'ctr.salary > 10000 ? \"crane\" : \"overhead crane\"', 'warnfield', 78, '1', 4)");
        Db.update("INSERT INTO T_HRCS_WARNCALREFFIELD (FENTRYID, FID, FSEQ, FREFTYPE, FREFFIELDALIAS) VALUES (91, 89, 1, 'entityfield', 'ctr.salary'), (92, 90, 1, 'entityfield', 'ctr.salary')");
        Db.update("INSERT INTO T_HRCS_WARNSCENE (FID, FNAME, FWARNOBJTPLID, FDATAFILTER) SELECT 78, 'calc', FWARNOBJTPLID, FDATAFILTER FROM T_HRCS_WARNSCENE WHERE FID = 30");
        // Scene 78 copies scene 30 and adds the salary field under alias ctr.salary, which every
        // calculated field here refers to.
        Db.update("INSERT INTO T_HRCS_WARNOBJECTFIELD (FID, FENTITYNUMBER, FFIELDNAME, FFIELDALIAS, FFIELDPATH, FVALUETYPE, FCONTROLTYPE, FSOURCEID, FSOURCE) VALUES (26, 'hrdemo_contract', 'Salary', 'ctr.salary', 'hrdemo_contract.salary', 'bigdecimal', 'decimal', 78, 'hrcs_warnscene')");
        // Field 81 is a plain column, salary × 12. Field 82 has source warnSceneAd and acts as the
        // advanced condition, keeping only rows with a salary above 8000.
        Db.update("INSERT INTO T_HRCS_WARNCALFIELD (FID, FNUMBER, FNAME, FVALUETYPE, FEXPR, FSOURCE, FSOURCEID, FISSELECTED, FINDEX) VALUES (81, 'annual', 'Annual salary', 'bigdecimal', 'ctr.salary * 12', 'warnfield', 78, '1', 1), (82, 'highpaid', 'High paid', 'boolean', 'ctr.salary > 8000', 'warnSceneAd', 78, '1', 2)");
        Db.update("INSERT INTO T_HRCS_WARNCALREFFIELD (FENTRYID, FID, FSEQ, FREFTYPE, FREFFIELDALIAS) VALUES (83, 81, 1, 'entityfield', 'ctr.salary'), (84, 82, 1, 'entityfield', 'ctr.salary')");
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID) VALUES (79, 'calc', 'scene', 78, '1', 'zh_CN')");
        Db.update("INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER) VALUES (85, 79, 1, 1001)");
        Db.update("INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN) VALUES (86, 79, 'msgcenter', '[total] high paid', 'list [#lift]')");
        // The table shows number, annual salary and the boolean big, in that field order.
        Db.update("INSERT INTO T_HRCS_WARNMSGTABLE (FID, FSOURCEID, FSOURCETYPE, FCHANNEL, FLOCALEID, FTITLELINE, FDATALINE, FSEQRULE, FFIELDSEQ) VALUES (87, 79, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'No.', '#ctr.number', '2', 1), (88, 79, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Annual', '#annual', '1', 2), (93, 79, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Big', '#big', '1', 3)");
        long mark = Db.nextId();
        TestData.start("run", "79");
        List<Map<String, Object>> sent = sentSince(mark);
        assertEquals(1, sent.size());
        // Two contracts pass the condition of a salary above 8000.
        assertEquals("2 high paid", sent.get(0).get("FTITLE"));
        String content = (String) sent.get(0).get("FCONTENT");
        // C-007's annual salary of 109200 is 12 × 9100, and 150000 is 12 × 12500. Decimals print
        // with ten places.
        assertTrue(content.contains(">C-007<") && content.contains(">109200.0000000000<") && content.contains(">150000.0000000000<"), content);
        // A salary of 9100 is not above 10000, so lift gives overhead crane, while 12500 gives
        // crane. [#lift] joins the per-row values with 、 in row order.
        assertTrue(content.contains("list overhead crane、crane<"), content);
        // Each stored row-data string is cut after its last colon and stripped of the closing
        // brace, leaving the row's JSON array. Big is false for 9100 and true for 12500.
        assertEquals(List.of("[\"C-007\",\"109200.0000000000\",\"false\"]", "[\"C-010\",\"150000.0000000000\",\"true\"]"), TestData.rows("SELECT FROWDATA FROM T_HRCS_WARNMSGROWDATA "
                + "WHERE FMSGPERSISTID IN (SELECT FID FROM T_HRCS_WARNMSGPERSIST WHERE FWARNSCHEMEID = 79) ORDER BY FID").stream().map(r -> ((String) r.get("FROWDATA")).replaceAll(".*:", "").replace("}", "")).collect(Collectors.toList()));
    }

    @Test
    void aPluginFieldIsTheAnswerOfItsServiceToTheRowsValuesByParameterNumber() throws Exception {
        // Loads a separate example holding scheme 6301, whose plugin field is filled in by a
        // service from each row's values.
        TestData.load("examples/plugin-field.sql");
        long mark = Db.nextId();
        TestData.start("run", "6301");
        String content = (String) sentSince(mark).get(0).get("FCONTENT");
        // Cells are matched together with their inline border style, so the test checks that
        // C-001, Sales and 4000 sit in adjacent cells, not merely that they appear.
        assertTrue(content.contains(">C-001</td><td style=\"border: 1px solid #cccccc;\">Sales</td><td style=\"border: 1px solid #cccccc;\">4000.0000000000<")
                && content.contains(">2100.0000000000<"), content);
    }
}
