/*
 * Runs business-object schemes from start to end. Each test inserts a scheme over the probation
 * table created in setup and runs it through TestData.start with run and the scheme id. It then
 * reads the messages and log rows whose id is above a mark taken just before the run. The table
 * and column comments in setup declare the entity and turn two columns into references. The
 * probation rows are chosen so that each filter removes some of them. All tests share one
 * database, so each uses its own id range: 6020, 6030, 6040 and 6050.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Db;
import host.TestData;
import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

/** Business-object schemes (warntype bizobj): one entity declared by the data, its fields, the scheme's filters. */
class EarlyWarnEngineBizObjTest {

    @BeforeAll
    static void data() throws Exception {
        // The example data is loaded once per run; the probation table is then added by this
        // class's setup.
        TestData.load("examples/contract-expiry.sql");
        Db.runScript("CREATE TABLE T_H67_PROBATION (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR(50), FEMPLOYEEID BIGINT, FSTATUS VARCHAR(20), FSCORE INT, FREVIEWERID BIGINT);\n"
                + "COMMENT ON TABLE T_H67_PROBATION IS 'h67_probation|Probation';\n"
                + "COMMENT ON COLUMN T_H67_PROBATION.FEMPLOYEEID IS 'employee:hrdemo_employee';\n"
                + "COMMENT ON COLUMN T_H67_PROBATION.FREVIEWERID IS 'reviewer:bos_user';\n"
                + "INSERT INTO T_H67_PROBATION VALUES (6001, 'P-01', 501, 'open', 55, 1003), (6002, 'P-02', 502, 'open', 90, 1001), "
                + "(6003, 'P-03', 503, 'closed', 40, 1003), (6004, 'P-04', 504, 'open', 72, 1003), (6005, 'P-05', 505, 'open', 65, 1003);\n"
                + "INSERT INTO T_META_ENTITYOBJECT (FID, FNUMBER, FNAME) VALUES ('h67_probation', 'h67_probation', 'Probation'), "
                + "('h67_nothing', 'h67_nothing', 'Not declared');\n");
    }

    /**
     * Writes the scheme row plus helper rows at id+1 to id+4: fixed receiver 1002, a msgcenter
     * message whose title holds [total], and two table columns. The must-condition keeps status
     * open and the data filter drops rows whose employee's dept is R&D.
     */
    private static void scheme(long id, String entity) {
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FNUMBER, FNAME, FWARNTYPE, FWARNBIZOBJ, FENABLE, FLOCALEID, FMUSTCONDITIONDATA, FDATAFILTER) "
                + "VALUES (?, ?, 'probations', 'bizobj', ?, '1', 'zh_CN', ?, ?)", id, "h67_" + id, entity,
                "[{\"fieldAlias\":\"h67_probation.status\",\"dataType\":\"string\",\"value\":\"open\"}]",
                "{\"conditionExpressStr\":\"T01\",\"conditionList\":[{\"param\":\"h67_probation.employee.dept\",\"operators\":\"not_equal\","
                        + "\"value\":\"R&D\",\"paramType\":\"string\",\"valueType\":\"0\",\"valueDataType\":\"string\"}]}");
        Db.update("INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER) VALUES (?, ?, 1, 1002)", id + 1, id);
        Db.update("INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN) VALUES (?, ?, 'msgcenter', '[total] to review', 'list')", id + 2, id);
        Db.update("INSERT INTO T_HRCS_WARNMSGTABLE (FID, FSOURCEID, FSOURCETYPE, FCHANNEL, FLOCALEID, FTITLELINE, FDATALINE, FSEQRULE, FFIELDSEQ) "
                + "VALUES (?, ?, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'No.', '#h67_probation.number', '2', 1), "
                + "(?, ?, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Employee', '#h67_probation.employee.name', '1', 2)", id + 3, id, id + 4, id);
    }

    @Test
    void aBizObjSchemeSendsTheRowsItsMustConditionDataFilterAndAdvancedConditionKeep() throws Exception {
        // Of the five rows, the closed 6003 fails the must-condition and 6002, scoring 90, fails
        // h67low; the total of 2 in the title shows one more row is dropped, leaving P-01 and
        // P-04.
        scheme(6020, "h67_probation");
        // The calculated field belongs to scheme 6020 through source warnSchemeAD and keeps rows
        // with score under 80.
        Db.update("INSERT INTO T_HRCS_WARNCALFIELD (FID, FNUMBER, FNAME, FVALUETYPE, FEXPR, FSOURCE, FSOURCEID, FISSELECTED, FINDEX) "
                + "VALUES (6027, 'h67low', 'low', 'boolean', 'h67_probation.score < 80', 'warnSchemeAD', 6020, '1', 1)");
        Db.update("INSERT INTO T_HRCS_WARNCALREFFIELD (FENTRYID, FID, FSEQ, FREFTYPE, FREFFIELDALIAS) VALUES (6028, 6027, 1, 'entityfield', 'h67_probation.score')");
        // Rows written by this run are told apart from earlier tests' rows by an id above this
        // mark.
        long mark = Db.nextId();
        TestData.start("run", "6020");
        List<Map<String, Object>> sent = TestData.rows("SELECT FRECEIVERS, FTITLE, FCONTENT FROM T_MSG_MESSAGE WHERE FID > ?", mark);
        assertEquals(1, sent.size());
        assertEquals("2 to review", sent.get(0).get("FTITLE"));
        String content = (String) sent.get(0).get("FCONTENT");
        assertTrue(content.indexOf(">P-01<") > 0 && content.indexOf(">P-04<") > content.indexOf(">P-01<") && content.contains(">Liu Yang<"), content);
    }

    @Test
    void aRelationReceiverOfABizObjSchemeGetsTheRowsThatNameThem() throws Exception {
        scheme(6040, "h67_probation");
        // Each receiver found through the self relation gets only the rows that name them as
        // reviewer, besides fixed receiver 1002.
        Db.update("INSERT INTO T_HRCS_WARNMSGRC (FID, FNUMBER, FRELATIONCLASS, FRADIOCUST) VALUES (6045, 'h67self', "
                + "'kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation.ReceiverPreSelfProcessor', '0')");
        // FUSER holds a field alias here, not a user id: the row field the relation reads to find
        // the receiver.
        Db.update("INSERT INTO T_HRCS_RCRELATION (FENTRYID, FID, FSEQ, FUSER, FRCRELATION) VALUES (6046, 6040, 1, 'h67_probation.reviewer.id', 'h67self')");
        long mark = Db.nextId();
        TestData.start("run", "6040");
        List<Map<String, Object>> sent = TestData.rows("SELECT FRECEIVERS, FCONTENT FROM T_MSG_MESSAGE WHERE FID > ? ORDER BY FRECEIVERS", mark);
        assertEquals(List.of("1001", "1002", "1003"), sent.stream().map(m -> m.get("FRECEIVERS")).collect(Collectors.toList()));
        // Ordered by receiver, the third message is reviewer 1003's; it lists P-04 but not P-02,
        // whose reviewer is 1001.
        String reviewer = (String) sent.get(2).get("FCONTENT");
        assertTrue(reviewer.contains(">P-04<") && !reviewer.contains(">P-02<"), reviewer);
    }

    @Test
    void aBizObjSchemeWhoseEntityIsNotDeclaredFailsAtItsStart() throws Exception {
        // h67_nothing is only listed in T_META_ENTITYOBJECT with no table declared for it, so the
        // run fails before any row is read.
        scheme(6030, "h67_nothing");
        long mark = Db.nextId();
        TestData.start("run", "6030");
        // The first log row above the mark is this run's; its detail rows are found through its
        // FID.
        Map<String, Object> log = TestData.rows("SELECT FID, FEXECSTATUS FROM T_HRCS_EARLYWARN_LOG WHERE FID > ?", mark).get(0);
        assertEquals("Failure", log.get("FEXECSTATUS"));
        assertTrue(TestData.rows("SELECT FRESULT FROM T_HRCS_EARLYWARN_LOGDETAIL WHERE FID = ? AND FRESULT LIKE '%监控实体获取失败%'", log.get("FID")).size() > 0);
        assertEquals(0, TestData.rows("SELECT 1 FROM T_MSG_MESSAGE WHERE FID > ?", mark).size());
    }

    @Test
    void aSchemeInAnotherLanguageThatTakesMoreRowsThanAllowedLeavesTheRequestInItsOwn() throws Exception {
        scheme(6050, "h67_probation");
        // The scheme runs in en_US, and the limit of 1 is lower than the number of rows it keeps,
        // so the run stops with the over-limit text showing 【1】.
        Db.update("UPDATE T_HRCS_WARNSCHEME SET FLOCALEID = 'en_US' WHERE FID = 6050");
        Db.update("INSERT INTO T_BAS_APPPARAM (FID, FAPPID, FORGID, FKEY, FVALUE) VALUES (6055, '15NPDX/GJFOO', 6056, 'maxwarndatacount', '1')");
        // The app parameter is stored for org 6056, so the request's org is set to it before the
        // run and reset to 0 in finally for the tests after this one.
        RequestContext.get().setOrgId(6056);
        try {
            long mark = Db.nextId();
            TestData.start("run", "6050");
            assertTrue(TestData.rows("SELECT 1 FROM T_HRCS_EARLYWARN_LOGDETAIL WHERE FID > ? AND FRESULT LIKE '%预警数据量大于【1】%'", mark).size() > 0);
            // The request language is still zh_CN after the run, so the switch to the scheme's
            // language does not carry over into the caller's request.
            assertEquals(Lang.zh_CN, RequestContext.get().getLang());
        } finally {
            RequestContext.get().setOrgId(0);
        }
    }
}
