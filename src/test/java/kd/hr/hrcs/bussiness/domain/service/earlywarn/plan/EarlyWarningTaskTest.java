package kd.hr.hrcs.bussiness.domain.service.earlywarn.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

class EarlyWarningTaskTest {

    private static final List<String> KEPT = List.of("C-001", "C-003", "C-004", "C-007", "C-010");

    @BeforeAll
    static void data() throws Exception {
        TestData.load("examples/contract-expiry.sql");
    }

    private static List<Map<String, Object>> sentSince(long mark) {
        return TestData.rows("SELECT FRECEIVERS, FNOTIFYTYPE, FTITLE, FCONTENT FROM T_MSG_MESSAGE WHERE FID > ? ORDER BY FID", mark);
    }

    private static Map<String, Object> logSince(long mark) {
        return TestData.rows("SELECT FID, FEXECSTATUS FROM T_HRCS_EARLYWARN_LOG WHERE FID > ? ORDER BY FID", mark).get(0);
    }

    private static String steps(Object logId) {
        return TestData.rows("SELECT FRESULT FROM T_HRCS_EARLYWARN_LOGDETAIL WHERE FID = ? ORDER BY FSEQ", logId).stream()
                .map(r -> String.valueOf(r.get("FRESULT"))).collect(Collectors.joining("\n"));
    }

    @Test
    void aRunSendsAndStoresOneMessagePerReceiverAndChannelHoldingTheRowsTheFiltersKeep() throws Exception {
        long mark = Db.nextId();
        TestData.start("run", "40");
        List<Map<String, Object>> sent = sentSince(mark);
        Set<String> pairs = sent.stream().map(m -> m.get("FRECEIVERS") + "/" + m.get("FNOTIFYTYPE")).collect(Collectors.toCollection(TreeSet::new));
        assertEquals(Set.of("1001/email", "1001/msgcenter", "1002/email", "1002/msgcenter", "1003/email", "1003/msgcenter"), pairs);
        assertEquals(6, sent.size());
        for (Map<String, Object> m : sent) {
            String content = (String) m.get("FCONTENT");
            if ("msgcenter".equals(m.get("FNOTIFYTYPE"))) {
                assertEquals("Contracts to renew: 5", m.get("FTITLE"));
                int last = -1;
                for (String contract : KEPT) {
                    assertTrue(content.indexOf(contract) > last, contract + " in order in " + content);
                    last = content.indexOf(contract);
                }
                assertTrue(!content.contains("C-002") && !content.contains("C-006") && !content.contains("C-009"));
            }
        }
        assertTrue(sent.stream().anyMatch(m -> "Renewal list for Zhou Qi".equals(m.get("FTITLE"))));
        List<Map<String, Object>> stored = TestData.rows("SELECT P.FCHANNEL, (SELECT COUNT(*) FROM T_HRCS_WARNMSGROWDATA D "
                + "WHERE D.FMSGPERSISTID = P.FID) AS N FROM T_HRCS_WARNMSGPERSIST P WHERE P.FID > ?", mark);
        assertEquals(6, stored.size());
        assertTrue(stored.stream().allMatch(r -> ((Number) r.get("N")).intValue() == 5));
        assertEquals("Success", logSince(mark).get("FEXECSTATUS"));
    }

    @Test
    void aSchemeWithoutReceiversEndsInAFailureLogThatSaysWhy() throws Exception {
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FNUMBER, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID) VALUES (71, 's71', 'nobody', 'scene', 30, '1', 'zh_CN')");
        long mark = Db.nextId();
        TestData.start("run", "71");
        Map<String, Object> log = logSince(mark);
        assertEquals("Failure", log.get("FEXECSTATUS"));
        assertTrue(steps(log.get("FID")).contains("接收人用户信息为空"));
        assertEquals(0, sentSince(mark).size());
    }

    @Test
    void baseConditionsOfTheSchemeNarrowTheSceneRowsWithTheCommonConditionsOperator() throws Exception {
        Db.update("INSERT INTO T_HRCS_WARNSCENE (FID, FNAME, FWARNOBJTPLID, FDATAFILTER, FCOMMONCONDITION) SELECT 72, 'by dept', FWARNOBJTPLID, FDATAFILTER, "
                + "'[{\"ruleValue\":\"emp.dept\",\"ruleValueUnique\":\"dept\",\"operator\":\"equal\"}]' FROM T_HRCS_WARNSCENE WHERE FID = 30");
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID, FBASECONDITION) VALUES (73, 'finance', 'scene', 72, '1', 'zh_CN', "
                + "'{\"baseConditionBos\":[{\"ruleValue\":\"emp.dept\",\"ruleValueUnique\":\"dept\",\"selectValue\":\"Finance\"}]}')");
        Db.update("INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER) VALUES (74, 73, 1, 1001)");
        Db.update("INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN) VALUES (75, 73, 'msgcenter', '[total] in finance', 'list')");
        Db.update("INSERT INTO T_HRCS_WARNMSGTABLE (FID, FSOURCEID, FSOURCETYPE, FCHANNEL, FLOCALEID, FTITLELINE, FDATALINE, FSEQRULE, FFIELDSEQ) VALUES (76, 73, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'No.', '#ctr.number', '3', 1)");
        long mark = Db.nextId();
        TestData.start("run", "73");
        List<Map<String, Object>> sent = sentSince(mark);
        assertEquals(1, sent.size());
        String content = (String) sent.get(0).get("FCONTENT");
        assertEquals("2 in finance", sent.get(0).get("FTITLE"));
        assertTrue(content.indexOf("C-004") < content.indexOf("C-003") && content.indexOf("C-004") > 0, content);
    }

    @Test
    void aScheduledRunOfALockedSchemeDoesNothingWhileAManualRunGoesAhead() throws Exception {
        DLock lock = DLock.create("hr_warn_job_execute_lock_40");
        assertTrue(lock.tryLock());
        try {
            long mark = Db.nextId();
            TestData.start("run", "40", "Task");
            assertEquals(0, sentSince(mark).size());
            mark = Db.nextId();
            TestData.start("run", "40", "Manual");
            assertEquals(6, sentSince(mark).size());
        } finally {
            lock.unlock();
        }
    }

    @Test
    void moreRowsThanTheApplicationParameterAllowsFailTheRun() throws Exception {
        Db.update("INSERT INTO T_BAS_APPPARAM (FID, FAPPID, FORGID, FKEY, FVALUE) VALUES (77, '15NPDX/GJFOO', 777, 'maxwarndatacount', '4')");
        RequestContext.get().setOrgId(777);
        try {
            long mark = Db.nextId();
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
        Db.update("INSERT INTO T_HRCS_WARNSCENE (FID, FNAME, FWARNOBJTPLID, FDATAFILTER) SELECT 78, 'calc', FWARNOBJTPLID, FDATAFILTER FROM T_HRCS_WARNSCENE WHERE FID = 30");
        Db.update("INSERT INTO T_HRCS_WARNOBJECTFIELD (FID, FENTITYNUMBER, FFIELDNAME, FFIELDALIAS, FFIELDPATH, FVALUETYPE, FCONTROLTYPE, FSOURCEID, FSOURCE) VALUES (26, 'hrdemo_contract', 'Salary', 'ctr.salary', 'hrdemo_contract.salary', 'bigdecimal', 'decimal', 78, 'hrcs_warnscene')");
        Db.update("INSERT INTO T_HRCS_WARNCALFIELD (FID, FNUMBER, FNAME, FVALUETYPE, FEXPR, FSOURCE, FSOURCEID, FISSELECTED, FINDEX) VALUES (81, 'annual', 'Annual salary', 'bigdecimal', 'ctr.salary * 12', 'warnfield', 78, '1', 1), (82, 'highpaid', 'High paid', 'boolean', 'ctr.salary > 8000', 'warnSceneAd', 78, '1', 2)");
        Db.update("INSERT INTO T_HRCS_WARNCALREFFIELD (FENTRYID, FID, FSEQ, FREFTYPE, FREFFIELDALIAS) VALUES (83, 81, 1, 'entityfield', 'ctr.salary'), (84, 82, 1, 'entityfield', 'ctr.salary')");
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID) VALUES (79, 'calc', 'scene', 78, '1', 'zh_CN')");
        Db.update("INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER) VALUES (85, 79, 1, 1001)");
        Db.update("INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN) VALUES (86, 79, 'msgcenter', '[total] high paid', 'list')");
        Db.update("INSERT INTO T_HRCS_WARNMSGTABLE (FID, FSOURCEID, FSOURCETYPE, FCHANNEL, FLOCALEID, FTITLELINE, FDATALINE, FSEQRULE, FFIELDSEQ) VALUES (87, 79, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'No.', '#ctr.number', '2', 1), (88, 79, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Annual', '#annual', '1', 2)");
        long mark = Db.nextId();
        TestData.start("run", "79");
        List<Map<String, Object>> sent = sentSince(mark);
        assertEquals(1, sent.size());
        assertEquals("2 high paid", sent.get(0).get("FTITLE"));
        String content = (String) sent.get(0).get("FCONTENT");
        assertTrue(content.contains(">C-007<") && content.contains(">109200.0000000000<") && content.contains(">150000.0000000000<"), content);
    }

    @Test
    void aPluginFieldIsTheAnswerOfItsServiceToTheRowsValuesByParameterNumber() throws Exception {
        TestData.load("examples/plugin-field.sql");
        long mark = Db.nextId();
        TestData.start("run", "6301");
        String content = (String) sentSince(mark).get(0).get("FCONTENT");
        assertTrue(content.contains(">C-001</td><td style=\"border: 1px solid #cccccc;\">Sales</td><td style=\"border: 1px solid #cccccc;\">4000.0000000000<")
                && content.contains(">2100.0000000000<"), content);
    }
}
