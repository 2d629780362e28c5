/*
 * Stores warning messages of one scheme directly in the message tables. It then checks
 * MsgPersistDataService.queryWarnMsgData and the messages command of TestData.start. The criteria
 * are scheme, scene, template, receiver, channel and a date, followed by start and limit. Scene
 * and template resolve to their schemes. Paging counts stored rows, not messages, so a page can
 * cut across the rows of one message.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Db;
import host.TestData;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.model.warn.MsgDataBo;

class MsgPersistDataServiceTest {

    /**
     * Two column heads: the contract number as a string and the end date as a datetime. Every
     * stored row lists its values in this order.
     */
    private static final String HEAD = "[{\"fieldNumber\":\"ctr.number\",\"dataType\":\"string\"},{\"fieldNumber\":\"ctr.enddate\",\"dataType\":\"datetime\"}]";

    /** Template 8001, its scene 8002 with scheme 8003, a scene 8004 without schemes; three stored messages of scheme 8003. */
    @BeforeAll
    static void data() {
        Db.update("INSERT INTO T_HRCS_WARNOBJECTTPL (FID, FNAME) VALUES (8001, 'h8 tpl')");
        Db.update("INSERT INTO T_HRCS_WARNSCENE (FID, FNAME, FWARNOBJTPLID) VALUES (8002, 'h8 scene', 8001), (8004, 'h8 empty scene', 8001)");
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FNAME, FWARNSCENEID) VALUES (8003, 'h8 scheme', 8002)");
        message(8010, "msgcenter", "8901", "Ann", 0, "C-1", "C-2");
        message(8020, "email", "8902", "Bob", 0, "C-3");
        message(8030, "msgcenter", "8901", "Ann", -10, "C-4");
    }

    private static void message(long id, String channel, String receiver, String name, int daysAgo, String... contracts) {
        // FCREATETIME is now shifted by daysAgo days, so -10 places the message ten days back.
        Db.update("INSERT INTO T_HRCS_WARNMSGPERSIST (FID, FWARNSCHEMEID, FDATAHEAD, FMSGTITLE, FCHANNEL, FCREATETIME) "
                + "VALUES (?, 8003, ?, 'renew', ?, DATEADD('DAY', ?, CURRENT_TIMESTAMP))", id, HEAD, channel, daysAgo);
        // The receiver entry takes id + 1 and the row data ids from id + 2 onwards. Test ids are
        // spaced by ten so these never collide; for example, 8010 uses 8011 to 8013.
        Db.update("INSERT INTO T_HRCS_WARNMSGRECEIVER (FENTRYID, FID, FSEQ, FRECEIVERID, FRECEIVERNAME) VALUES (?, ?, 1, ?, ?)", id + 1, id, receiver, name);
        for (int i = 0; i < contracts.length; i++) {
            Db.update("INSERT INTO T_HRCS_WARNMSGROWDATA (FID, FMSGPERSISTID, FROWDATA) VALUES (?, ?, ?)", id + 2 + i, id,
                    "{\"columnData\":[\"" + contracts[i] + "\",\"1799539200000\"]}");
        }
    }

    private static List<Long> ids(List<MsgDataBo> messages) {
        return messages.stream().map(MsgDataBo::getMsgId).collect(Collectors.toList());
    }

    @Test
    void theSecondPageOfASchemesRowsStartsAfterTheRowsOfTheFirst() throws Exception {
        String out = TestData.start("messages", "scheme=8003", "start=2", "limit=2");
        // In order, the rows are C-1 and C-2 of 8010, C-3 of 8020 and C-4 of 8030. Start 2 with
        // limit 2 skips both rows of 8010 and returns one row each of 8020 and 8030.
        assertTrue(out.startsWith("2 messages, 2 rows (start 2, limit 2)"), out);
        assertTrue(out.contains("message 8020 of scheme 8003 by email to Bob (8902)") && out.contains("{ctr.number=C-3, ctr.enddate="), out);
        assertTrue(out.contains("message 8030 of scheme 8003 by msgcenter to Ann (8901)") && out.contains("{ctr.number=C-4, "), out);
        // The first page holds only the two rows of 8010, so just one message comes back, carrying
        // both contracts.
        List<MsgDataBo> first = new MsgPersistDataService().queryWarnMsgData(8003L, null, null, null, null, null, 0, 2);
        assertEquals(List.of(8010L), ids(first));
        assertEquals("C-1,C-2", first.get(0).getRowData().stream().map(r -> (String) r.get("ctr.number")).sorted().collect(Collectors.joining(",")));
        assertEquals(new Date(1799539200000L), first.get(0).getRowData().get(0).get("ctr.enddate"));
        // A limit of zero returns no messages.
        assertEquals(List.of(), ids(new MsgPersistDataService().queryWarnMsgData(8003L, null, null, null, null, null, 0, 0)));
    }

    @Test
    void sceneAndTemplateResolveToTheirSchemesAndEveryCriterionNarrowsTheMessages() {
        MsgPersistDataService service = new MsgPersistDataService();
        // Scene 8002 resolves to scheme 8003, and receiver 8901 keeps Ann's messages 8010 and
        // 8030.
        assertEquals(List.of(8010L, 8030L), ids(service.queryWarnMsgData(null, 8002L, null, 8901L, null, null, 0, 100)));
        // Template 8001 reaches scheme 8003 through scene 8002, and the email channel leaves only
        // 8020.
        assertEquals(List.of(8020L), ids(service.queryWarnMsgData(null, null, 8001L, null, "email", null, 0, 100)));
        // A scene without schemes gives an empty list rather than an error.
        assertEquals(List.of(), ids(service.queryWarnMsgData(null, 8004L, null, null, null, null, 0, 100)));
        // With a moment five days back, only 8030 remains, since it was created ten days back; the
        // two messages created now are excluded.
        assertEquals(List.of(8030L), ids(service.queryWarnMsgData(8003L, null, null, null, null,
                new Date(System.currentTimeMillis() - 5L * 24 * 3600 * 1000), 0, 100)));
    }

    @Test
    void aQueryWithoutAnyCriterionOrWithANegativePageIsRefused() throws Exception {
        MsgPersistDataService service = new MsgPersistDataService();
        // An empty channel and a date do not count as criteria, so this call without any id is
        // still refused.
        assertEquals("参数不能全部为空", assertThrows(KDBizException.class,
                () -> service.queryWarnMsgData(null, null, null, null, "", new Date(), 0, 10)).getMessage());
        assertEquals("分页参数不能为负数", assertThrows(KDBizException.class,
                () -> service.queryWarnMsgData(8003L, null, null, null, null, null, 0, -1)).getMessage());
        // The command reports the same refusal with an error: prefix instead of throwing.
        assertEquals("error: 参数不能全部为空", TestData.start("messages", "start=0").trim());
    }

    @Test
    void aStoredRowWithFewerColumnsThanHeadsIsAnErrorNotAnEmptyResult() throws Exception {
        // Scheme 8041 exists only as the id on this message; it has no scheme row.
        Db.update("INSERT INTO T_HRCS_WARNMSGPERSIST (FID, FWARNSCHEMEID, FDATAHEAD, FMSGTITLE, FCHANNEL, FCREATETIME) "
                + "VALUES (8040, 8041, ?, 'renew', 'msgcenter', CURRENT_TIMESTAMP)", HEAD);
        // One column against two heads makes the query throw.
        Db.update("INSERT INTO T_HRCS_WARNMSGROWDATA (FID, FMSGPERSISTID, FROWDATA) VALUES (8042, 8040, '{\"columnData\":[\"C-5\"]}')");
        assertThrows(KDBizException.class, () -> new MsgPersistDataService().queryWarnMsgData(8041L, null, null, null, null, null, 0, 10));
        assertTrue(TestData.start("messages", "scheme=8041").startsWith("error: "));
    }
}
