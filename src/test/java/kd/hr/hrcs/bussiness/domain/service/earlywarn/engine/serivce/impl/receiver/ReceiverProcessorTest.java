/*
 * Checks how an early-warning run chooses its receivers and which rows each receiver gets. Sources
 * include fixed users, organisation and position entries with or without permission filtering,
 * relations such as self, leader and department head, and custom receiver services found through
 * the app service registry. Data comes from the receivers example script, loaded once for the
 * class, plus a few extra rows and the EveService registration. Most tests add a scheme through
 * the scheme helper, take an id mark, start a run and group the stored messages by receiver.
 * Because the class data is shared, the bulk-insert test removes its rows again in a finally
 * block.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Db;
import host.TestData;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.systemparam.SystemParamCalc;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation.ReceiverPreDeptLeaderProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation.ReceiverPreLeaderProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.ReceiverFieldResultBo;

class ReceiverProcessorTest {

    /** A second custom receiver service, registered as hrcs.EveService: Eve. */
    public static class EveService {
        /**
         * Ignores the context and always names user 5305 as the only receiver.
         */
        public List<Long> getReceiverIds(Object context) {
            return List.of(5305L);
        }
    }

    @BeforeAll
    static void data() throws Exception {
        TestData.load("examples/receivers.sql");
        // Gus, a person without a user, in Sales (not on duty); Cai's second, non-primary assignment, in Finance; a second custom service
        Db.runScript("INSERT INTO T_HRPI_PERSON (FID, FNUMBER, FNAME) VALUES (5407, 'P07', 'Gus Ho');\n"
                + "INSERT INTO T_HRPI_EMPLOYEE (FID, FEMPNUMBER, FPERSONID) VALUES (5417, 'E07', 5407);\n"
                + "INSERT INTO T_HRPI_DEPEMP (FID, FEMPLOYEEID, FADMINORGID, FPOSTATECLS, FISPRIMARY) VALUES (5427, 5417, 5110, '1020', '1'), (5428, 5413, 5120, '1010', '0');\n"
                + "INSERT INTO T_META_APPSERVICE (FID, FCLOUD, FAPP, FSERVICE, FCLASS) VALUES (5465, 'hrmp', 'hrcs', 'EveService', '"
                + EveService.class.getName() + "');\n"
                + "INSERT INTO T_HRCS_WARNMSGRC (FID, FNUMBER, FRELATIONCLASS, FRADIOCUST) VALUES (5466, 'h5eve', 'hrcs.EveService', '1');\n");
    }

    /** Per receiver of the messages sent since the mark, the record numbers (P-01, E03...) their messages hold. */
    private static Map<String, Set<String>> rowsByReceiver(long mark) {
        // TreeMap and TreeSet make the result compare equal regardless of message order.
        Map<String, Set<String>> rows = new TreeMap<>();
        for (Map<String, Object> m : TestData.rows("SELECT FRECEIVERS, FCONTENT FROM T_MSG_MESSAGE WHERE FID > ?", mark)) {
            // FRECEIVERS holds comma-joined ids, so a message to several users would fall under
            // its joined key. The single-id keys in the expectations therefore mean one message
            // per user.
            Set<String> numbers = rows.computeIfAbsent(String.valueOf(m.get("FRECEIVERS")), k -> new TreeSet<>());
            // Only texts like P-01 or E03 standing alone between ">" and "<" are collected, so
            // generated numbers such as Q-80001 do not match.
            Matcher number = Pattern.compile(">([PE]-?\\d\\d)<").matcher(String.valueOf(m.get("FCONTENT")));
            while (number.find()) {
                numbers.add(number.group(1));
            }
        }
        return rows;
    }

    /**
     * Every scheme runs on scene 5030, with a msgcenter message at id+1 and a one-column table at
     * id+2 whose data line is #pro.number. Later tests rely on this layout when they update row
     * id+2. Receiver entries are passed as raw SQL and run after the scheme rows.
     */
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
        // Runs scheme 5050 from the example script as it stands.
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
        // Cai's message must show P-01 followed by these texts in this order. The (?s) flag lets
        // .* cross line breaks in the HTML.
        assertTrue(cai.matches("(?s).*>P-01<.*>Cai Min<.*>Sales North<.*>Dan Xu<.*>Bob Wu<.*"), cai);
    }

    @Test
    void anOrganisationWithoutSubOrganisationsAndAPermittedPositionHolderWithoutPermittedValues() throws Exception {
        // Organisation 5110 is used without its sub-organisations and without permission
        // filtering, and position 5220 with permission filtering.
        scheme(5700,
                "INSERT INTO T_HRCS_RCADMINORG (FENTRYID, FID, FSEQ, FADMINORGFIELD, FCONTAINSSUB, FADMINORGPERM) VALUES (5703, 5700, 1, 5110, '0', '0')",
                "INSERT INTO T_HRCS_RCPOSITION (FENTRYID, FID, FSEQ, FPOSITION, FPOSITIONPERM) VALUES (5704, 5700, 1, 5220, '1')");
        long mark = Db.nextId();
        TestData.start("run", "5700");
        Set<String> all = Set.of("P-01", "P-02", "P-03");
        // The two users who receive messages each get all three records.
        assertEquals(Map.of("5302", all, "5304", all), rowsByReceiver(mark));
        // Bob, Dan and Fay: Gus has no user
        assertEquals(1, TestData.rows("SELECT 1 FROM T_HRCS_EARLYWARN_LOGDETAIL WHERE FID > ? AND FRESULT LIKE '%解析成功【3】接收人%'", mark).size());
    }

    @Test
    void theUsersOfEveryCustomServiceCountWithOrWithoutAFixedUser() throws Exception {
        // Scheme 5760 lists both services as plugin entries. Scheme 5770 reaches the demo service
        // and EveService as the relations demo and h5eve on the record's person.
        scheme(5760, "INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER) VALUES (5763, 5760, 1, 5301)",
                "INSERT INTO T_HRCS_RCPLUGIN (FENTRYID, FID, FSEQ, FSERVICECLASS) VALUES (5764, 5760, 1, 'hrcs.DemoWarnReceiverService'), (5765, 5760, 2, 'hrcs.EveService')");
        scheme(5770, "INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER) VALUES (5773, 5770, 1, 5301)",
                "INSERT INTO T_HRCS_RCRELATION (FENTRYID, FID, FSEQ, FUSER, FRCRELATION) VALUES (5774, 5770, 1, 'pro.person.id', 'demo,h5eve')");
        // A fresh mark per run keeps each scheme's messages apart. The id is passed as the
        // assertion message, so a failure names the scheme.
        for (String id : List.of("5760", "5770")) {
            long mark = Db.nextId();
            TestData.start("run", id);
            // Either way, fixed user 5301 is kept alongside 5305 from EveService and the demo
            // service's user.
            assertEquals(Set.of("5301", "5305", "1669612570337627136"), rowsByReceiver(mark).keySet(), id);
        }
    }

    @Test
    void aSchemeWhoseOnlyReceiverIsACustomServiceSendsToItsUsers() throws Exception {
        scheme(5780, "INSERT INTO T_HRCS_RCPLUGIN (FENTRYID, FID, FSEQ, FSERVICECLASS) VALUES (5784, 5780, 1, 'hrcs.EveService')");
        long mark = Db.nextId();
        TestData.start("run", "5780");
        // With no other entries, EveService's user receives every record.
        assertEquals(Map.of("5305", Set.of("P-01", "P-02", "P-03")), rowsByReceiver(mark));
    }

    @Test
    void aFailingCustomRelationLeavesTheOthersButAPluginEntryNobodyRegisteredFailsTheRun() throws Exception {
        // h5ghost names a relation class that no app service row registers.
        Db.update("INSERT INTO T_HRCS_WARNMSGRC (FID, FNUMBER, FRELATIONCLASS, FRADIOCUST) VALUES (5710, 'h5ghost', 'hrcs.H5NoSuchService', '1')");
        scheme(5720, "INSERT INTO T_HRCS_RCRELATION (FENTRYID, FID, FSEQ, FUSER, FRCRELATION) VALUES (5723, 5720, 1, 'pro.person.id', 'h5ghost,self')");
        long mark = Db.nextId();
        TestData.start("run", "5720");
        // The h5ghost relation yields nobody, while self still sends each person only their own
        // record.
        assertEquals(Map.of("5303", Set.of("P-01"), "5304", Set.of("P-02"), "5306", Set.of("P-03")), rowsByReceiver(mark));

        // Here the unregistered class is a plugin entry next to a fixed user.
        scheme(5730, "INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER) VALUES (5733, 5730, 1, 5301)",
                "INSERT INTO T_HRCS_RCPLUGIN (FENTRYID, FID, FSEQ, FSERVICECLASS) VALUES (5734, 5730, 1, 'hrcs.H5NoSuchService')");
        mark = Db.nextId();
        TestData.start("run", "5730");
        // The run's log row is the first one with an id above the mark.
        Map<String, Object> log = TestData.rows("SELECT FID, FEXECSTATUS FROM T_HRCS_EARLYWARN_LOG WHERE FID > ?", mark).get(0);
        assertEquals("Failure", log.get("FEXECSTATUS"));
        assertTrue(TestData.rows("SELECT FRESULT FROM T_HRCS_EARLYWARN_LOGDETAIL WHERE FID = ? AND FRESULT LIKE '%H5NoSuchService%'", log.get("FID")).size() > 0);
        // The failure stops the whole run, so even fixed user 5301 receives no message.
        assertTrue(rowsByReceiver(mark).isEmpty());
    }

    @Test
    void relationsOfAnEmployeeFieldFindThePersonTheLeaderOfThePrimaryAssignmentAndTheHeadOfItsOrganisation() throws Exception {
        // Builds an object template on hrpi_employee with the employee number and id fields, then
        // a scene on it that the scheme below is switched to.
        Db.update("INSERT INTO T_HRCS_WARNOBJECTTPL (FID, FNAME, FFROMENTIYID) VALUES (5740, 'employees', 'hrpi_employee')");
        Db.update("INSERT INTO T_HRCS_WARNOBJECTENTITY (FID, FENTITYNUMBER, FENTITYALIAS, FTYPE, FLONGNUMBER, FSOURCEID, FSOURCE, FINDEX) "
                + "VALUES (5741, 'hrpi_employee', 'emp', 'main', '0', 5740, 'hrcs_warnobjtpl', 0)");
        Db.update("INSERT INTO T_HRCS_WARNOBJECTFIELD (FID, FENTITYNUMBER, FFIELDNAME, FFIELDALIAS, FFIELDPATH, FVALUETYPE, FCOMPLEXTYPE, FSOURCEID, FSOURCE) VALUES "
                + "(5742, 'hrpi_employee', 'No.', 'emp.empnumber', 'hrpi_employee.empnumber', 'string', NULL, 5740, 'hrcs_warnobjtpl'), "
                + "(5743, 'hrpi_employee', 'Id', 'emp.id', 'hrpi_employee.id', 'long', 'basedata', 5740, 'hrcs_warnobjtpl')");
        Db.update("INSERT INTO T_HRCS_WARNSCENE (FID, FNAME, FWARNOBJTPLID) VALUES (5744, 'employees', 5740)");
        // FID 5752 is the table row that the scheme helper created at 5750 + 2; its data line is
        // switched to the employee number.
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
        // Each user's set merges what self, leader and deptleader yield for them across all
        // employees.
        assertEquals(expected, rowsByReceiver(mark));
    }

    @Test
    void theHeadForANonPrimaryAssignmentIsThatOfThePersonsPrimaryOne() throws Exception {
        // The template is built on hrpi_depemp, so each row is one assignment, shown by its id.
        Db.runScript("INSERT INTO T_HRCS_WARNOBJECTTPL (FID, FNAME, FFROMENTIYID) VALUES (5790, 'assignments', 'hrpi_depemp');\n"
                + "INSERT INTO T_HRCS_WARNOBJECTENTITY (FID, FENTITYNUMBER, FENTITYALIAS, FTYPE, FLONGNUMBER, FSOURCEID, FSOURCE, FINDEX) "
                + "VALUES (5791, 'hrpi_depemp', 'dep', 'main', '0', 5790, 'hrcs_warnobjtpl', 0);\n"
                + "INSERT INTO T_HRCS_WARNOBJECTFIELD (FID, FENTITYNUMBER, FFIELDNAME, FFIELDALIAS, FFIELDPATH, FVALUETYPE, FCOMPLEXTYPE, FSOURCEID, FSOURCE) "
                + "VALUES (5792, 'hrpi_depemp', 'Id', 'dep.id', 'hrpi_depemp.id', 'long', 'basedata', 5790, 'hrcs_warnobjtpl');\n"
                + "INSERT INTO T_HRCS_WARNSCENE (FID, FNAME, FWARNOBJTPLID) VALUES (5794, 'assignments', 5790);\n");
        scheme(5795, "UPDATE T_HRCS_WARNSCHEME SET FWARNSCENEID = 5794 WHERE FID = 5795",
                "UPDATE T_HRCS_WARNMSGTABLE SET FDATALINE = '#dep.id' WHERE FID = 5797",
                "INSERT INTO T_HRCS_RCRELATION (FENTRYID, FID, FSEQ, FUSER, FRCRELATION) VALUES (5798, 5795, 1, 'dep.id', 'deptleader')");
        long mark = Db.nextId();
        TestData.start("run", "5795");
        String bob = (String) TestData.rows("SELECT FCONTENT FROM T_MSG_MESSAGE WHERE FID > ? AND FRECEIVERS = '5302'", mark).get(0).get("FCONTENT");
        // 5428 is Cai's non-primary Finance assignment added in the class setup, and user 5302
        // must be sent that row.
        assertTrue(bob.contains(">5428<"), bob);
    }

    @Test
    void aReceiverOfTheEntriesAndOfRelationsInTwoBatchesOf500GetsTheirRowsOnce() throws Exception {
        // 520 more probations (Q-80001...), in Finance, of persons without users on duty in Sales (even: Bob heads it) or in Group (odd: Ann)
        for (String sql : List.of("INSERT INTO T_HRPI_PERSON (FID, FNUMBER, FNAME) SELECT X, 'G' || X, 'Gen' FROM SYSTEM_RANGE(?, ?)",
                "INSERT INTO T_HRPI_EMPLOYEE (FID, FEMPNUMBER, FPERSONID) SELECT X + 1000, 'GE' || X, X FROM SYSTEM_RANGE(?, ?)",
                "INSERT INTO T_HRPI_DEPEMP (FID, FEMPLOYEEID, FADMINORGID) SELECT X + 2000, X + 1000, CASE WHEN MOD(X, 2) = 0 THEN 5110 ELSE 5100 END FROM SYSTEM_RANGE(?, ?)",
                "INSERT INTO T_HRDEMO_TRIAL (FID, FNUMBER, FPERSONID, FADMINORGID) SELECT X + 3000, 'Q-' || X, X, 5120 FROM SYSTEM_RANGE(?, ?)")) {
            // X runs from 80001 to 80520. Employees, assignments and trials add 1000, 2000 and
            // 3000 to it, so the rows span ids 80001 to 83520, the range the finally block
            // deletes.
            Db.update(sql, 80001, 80520);
        }
        try {
            // User 5302 is fixed without the permission flag and 5301 with it. The deptleader
            // relation on the record's person also adds the heads of the generated persons'
            // organisations.
            scheme(5800, "INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER, FPERM) VALUES (5803, 5800, 1, 5302, '0'), (5804, 5800, 2, 5301, '1')",
                    "INSERT INTO T_HRCS_RCRELATION (FENTRYID, FID, FSEQ, FUSER, FRCRELATION) VALUES (5805, 5800, 1, 'pro.person.id', 'deptleader')");
            long mark = Db.nextId();
            TestData.start("run", "5800");
            // Bob, without the flag, gets all 523 rows in one message; Ann, with it, her permitted P-01 and P-02 in one
            assertEquals(1, TestData.rows("SELECT 1 FROM T_MSG_MESSAGE WHERE FID > ? AND FRECEIVERS = '5302'", mark).size());
            assertEquals(1, TestData.rows("SELECT 1 FROM T_MSG_MESSAGE WHERE FID > ? AND FRECEIVERS = '5301' AND FCONTENT LIKE '%>P-01<%'", mark).size());
        } finally {
            // The class data is shared, so leaving these rows behind would change the row sets
            // that other tests expect.
            for (String table : List.of("T_HRPI_PERSON", "T_HRPI_EMPLOYEE", "T_HRPI_DEPEMP", "T_HRDEMO_TRIAL")) {
                Db.update("DELETE FROM " + table + " WHERE FID BETWEEN ? AND ?", 80001, 83520);
            }
        }
    }

    /**
     * Builds receiver field rows with only the id set through setFiledId; a null id gives a row
     * without one.
     */
    private static List<ReceiverFieldResultBo> rows(Long... ids) {
        return Arrays.stream(ids).map(id -> {
            ReceiverFieldResultBo row = new ReceiverFieldResultBo();
            row.setFiledId(id);
            return row;
        }).collect(Collectors.toList());
    }

    @Test
    void lookupsByIdGiveTheRowsTheyResolveAndNoNamesForNoIds() {
        // a row without an id is left out; Dan's user finds his person
        List<ReceiverFieldResultBo> users = ReceiverApiHelper.getEmployeeOrPersonIdByUserIdNew(rows(null, 5304L), "person");
        // Dan's row is read at index 1, so the result keeps a position for the row without an id.
        // User 5304 resolves to person 5404.
        assertEquals(5404L, users.get(1).getPersonId());
        // the demo receiver's user has no person, so no leader; Gus is on duty nowhere, so no department head
        assertEquals(List.of(), ReceiverPreLeaderProcessor.getInstance().parseUsersList("bos_user", List.of(1669612570337627136L)));
        assertEquals(List.of(), ReceiverPreDeptLeaderProcessor.getInstance().parseUsersListByNumber("hrpi_person", rows(5407L)));
        // An empty id set yields an empty map of user names.
        assertEquals(Map.of(), SystemParamCalc.getSysUserName(Collections.emptySet()));
    }
}
