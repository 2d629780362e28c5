package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Db;
import host.TestData;

class ReceiverProcessorTest {

    @BeforeAll
    static void data() throws Exception {
        TestData.load("examples/receivers.sql");
    }

    /** Per receiver of the messages sent since the mark, the record numbers (P-01, E03...) their messages hold. */
    private static Map<String, Set<String>> rowsByReceiver(long mark) {
        Map<String, Set<String>> rows = new TreeMap<>();
        for (Map<String, Object> m : TestData.rows("SELECT FRECEIVERS, FCONTENT FROM T_MSG_MESSAGE WHERE FID > ?", mark)) {
            Set<String> numbers = rows.computeIfAbsent(String.valueOf(m.get("FRECEIVERS")), k -> new TreeSet<>());
            Matcher number = Pattern.compile(">([PE]-?\\d\\d)<").matcher(String.valueOf(m.get("FCONTENT")));
            while (number.find()) {
                numbers.add(number.group(1));
            }
        }
        return rows;
    }

    private static void scheme(long id, String... receiverRows) {
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID) VALUES (?, 'h5', 'scene', 5030, '1', 'zh_CN')", id);
        Db.update("INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN) VALUES (?, ?, 'msgcenter', '[total]', 'list')", id + 1, id);
        Db.update("INSERT INTO T_HRCS_WARNMSGTABLE (FID, FSOURCEID, FSOURCETYPE, FCHANNEL, FLOCALEID, FTITLELINE, FDATALINE, FSEQRULE, FFIELDSEQ) "
                + "VALUES (?, ?, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'No.', '#pro.number', '2', 1)", id + 2, id);
        for (String sql : receiverRows) {
            Db.update(sql);
        }
    }

    @Test
    void eachReceiverGetsTheRowsItsEntryPermissionAndRelationsCallFor() throws Exception {
        long mark = Db.nextId();
        TestData.start("run", "5050");
        Map<String, Set<String>> expected = new TreeMap<>(Map.of(
                "5301", Set.of("P-01", "P-02"),
                "5302", Set.of("P-01", "P-02"),
                "5303", Set.of("P-01"),
                "5304", Set.of("P-01", "P-02"),
                "5305", Set.of("P-03"),
                "5306", Set.of("P-01", "P-02", "P-03"),
                "1669612570337627136", Set.of("P-01", "P-02", "P-03")));
        assertEquals(expected, rowsByReceiver(mark));
        String cai = (String) TestData.rows("SELECT FCONTENT FROM T_MSG_MESSAGE WHERE FID > ? AND FRECEIVERS = '5303'", mark).get(0).get("FCONTENT");
        assertTrue(cai.matches("(?s).*>P-01<.*>Cai Min<.*>Sales North<.*>Dan Xu<.*>Bob Wu<.*"), cai);
    }

    @Test
    void anOrganisationWithoutSubOrganisationsAndAPermittedPositionHolderWithoutPermittedValues() throws Exception {
        scheme(5700,
                "INSERT INTO T_HRCS_RCADMINORG (FENTRYID, FID, FSEQ, FADMINORGFIELD, FCONTAINSSUB, FADMINORGPERM) VALUES (5703, 5700, 1, 5110, '0', '0')",
                "INSERT INTO T_HRCS_RCPOSITION (FENTRYID, FID, FSEQ, FPOSITION, FPOSITIONPERM) VALUES (5704, 5700, 1, 5220, '1')");
        long mark = Db.nextId();
        TestData.start("run", "5700");
        Set<String> all = Set.of("P-01", "P-02", "P-03");
        assertEquals(Map.of("5302", all, "5304", all), rowsByReceiver(mark));
    }

    @Test
    void aFailingCustomRelationLeavesTheOthersButAPluginEntryNobodyRegisteredFailsTheRun() throws Exception {
        Db.update("INSERT INTO T_HRCS_WARNMSGRC (FID, FNUMBER, FRELATIONCLASS, FRADIOCUST) VALUES (5710, 'h5ghost', 'hrcs.H5NoSuchService', '1')");
        scheme(5720, "INSERT INTO T_HRCS_RCRELATION (FENTRYID, FID, FSEQ, FUSER, FRCRELATION) VALUES (5723, 5720, 1, 'pro.person.id', 'h5ghost,self')");
        long mark = Db.nextId();
        TestData.start("run", "5720");
        assertEquals(Map.of("5303", Set.of("P-01"), "5304", Set.of("P-02"), "5306", Set.of("P-03")), rowsByReceiver(mark));

        scheme(5730, "INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER) VALUES (5733, 5730, 1, 5301)",
                "INSERT INTO T_HRCS_RCPLUGIN (FENTRYID, FID, FSEQ, FSERVICECLASS) VALUES (5734, 5730, 1, 'hrcs.H5NoSuchService')");
        mark = Db.nextId();
        TestData.start("run", "5730");
        Map<String, Object> log = TestData.rows("SELECT FID, FEXECSTATUS FROM T_HRCS_EARLYWARN_LOG WHERE FID > ?", mark).get(0);
        assertEquals("Failure", log.get("FEXECSTATUS"));
        assertTrue(TestData.rows("SELECT FRESULT FROM T_HRCS_EARLYWARN_LOGDETAIL WHERE FID = ? AND FRESULT LIKE '%H5NoSuchService%'", log.get("FID")).size() > 0);
        assertTrue(rowsByReceiver(mark).isEmpty());
    }

    @Test
    void relationsOfAnEmployeeFieldFindThePersonTheLeaderOfThePrimaryAssignmentAndTheHeadOfItsOrganisation() throws Exception {
        Db.update("INSERT INTO T_HRCS_WARNOBJECTTPL (FID, FNAME, FFROMENTIYID) VALUES (5740, 'employees', 'hrpi_employee')");
        Db.update("INSERT INTO T_HRCS_WARNOBJECTENTITY (FID, FENTITYNUMBER, FENTITYALIAS, FTYPE, FLONGNUMBER, FSOURCEID, FSOURCE, FINDEX) "
                + "VALUES (5741, 'hrpi_employee', 'emp', 'main', '0', 5740, 'hrcs_warnobjtpl', 0)");
        Db.update("INSERT INTO T_HRCS_WARNOBJECTFIELD (FID, FENTITYNUMBER, FFIELDNAME, FFIELDALIAS, FFIELDPATH, FVALUETYPE, FCOMPLEXTYPE, FSOURCEID, FSOURCE) VALUES "
                + "(5742, 'hrpi_employee', 'No.', 'emp.empnumber', 'hrpi_employee.empnumber', 'string', NULL, 5740, 'hrcs_warnobjtpl'), "
                + "(5743, 'hrpi_employee', 'Id', 'emp.id', 'hrpi_employee.id', 'long', 'basedata', 5740, 'hrcs_warnobjtpl')");
        Db.update("INSERT INTO T_HRCS_WARNSCENE (FID, FNAME, FWARNOBJTPLID) VALUES (5744, 'employees', 5740)");
        scheme(5750, "UPDATE T_HRCS_WARNSCHEME SET FWARNSCENEID = 5744 WHERE FID = 5750",
                "UPDATE T_HRCS_WARNMSGTABLE SET FDATALINE = '#emp.empnumber' WHERE FID = 5752",
                "INSERT INTO T_HRCS_RCRELATION (FENTRYID, FID, FSEQ, FUSER, FRCRELATION) VALUES (5753, 5750, 1, 'emp.id', 'self,leader,deptleader')");
        long mark = Db.nextId();
        TestData.start("run", "5750");
        Map<String, Set<String>> expected = new TreeMap<>(Map.of(
                "5301", Set.of("E01", "E02", "E05"),
                "5302", Set.of("E02", "E03", "E04"),
                "5303", Set.of("E03"),
                "5304", Set.of("E03", "E04"),
                "5305", Set.of("E05", "E06"),
                "5306", Set.of("E06")));
        assertEquals(expected, rowsByReceiver(mark));
    }
}
