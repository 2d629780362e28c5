/*
 * Checks how warning messages are built from scheme settings, both through full runs and by
 * calling the builders directly. The run-based tests add a scheme, a receiver and message settings
 * on top of the contract-expiry example data, which is loaded once for the class. Each then takes
 * a database id mark, starts a run and reads back the first message stored after that mark. The
 * other tests call the HTML and plain-text merge builders, the Excel grid builder and the field
 * formatting helpers on hand-made messages and rows, without any run.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Db;
import host.TestData;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.model.MsgFieldFormatBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

class MessageBuilderTest {

    @BeforeAll
    static void data() throws Exception {
        TestData.load("examples/contract-expiry.sql");
    }

    /**
     * Only rows with an id above the mark count, so messages left by earlier tests are skipped.
     * The lowest such id is the message under test.
     */
    private static String sentContent(long mark) {
        return (String) TestData.rows("SELECT FCONTENT FROM T_MSG_MESSAGE WHERE FID > ? ORDER BY FID", mark).get(0).get("FCONTENT");
    }

    /**
     * Builds an in-memory msgcenter message with only its main text and ending set; the merge
     * builders fill its content from these two.
     */
    private static HRMessageInfo message(String main, String end) {
        HRMessageInfo m = new HRMessageInfo();
        m.setChannel("msgcenter");
        m.setMsgMain(main);
        m.setMsgEnd(end);
        return m;
    }

    @Test
    void aMessageWithoutPlaceholdersOrEndingHasNoNullText() throws Exception {
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID) VALUES (8301, 'plain', 'scene', 30, '1', 'zh_CN')");
        Db.update("INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER) VALUES (8302, 8301, 1, 1001)");
        Db.update("INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN) VALUES (8303, 8301, 'msgcenter', 'Plain notice', 'Contracts need a look.')");
        // The mark is taken after the setup inserts, so the only rows above it are those this run
        // stores.
        long mark = Db.nextId();
        TestData.start("run", "8301");
        // No conclusion is configured, so the expected text ends with the separator markup and
        // blanks alone. A missing ending must leave no "null" in the content.
        assertEquals("Plain notice" + System.lineSeparator() + "Contracts need a look.  <br><br>  ", sentContent(mark));
    }

    @Test
    void joinedValuesKeepTheTextNullAndDollarSignsAndEveryTotalCellIsFilled() throws Exception {
        Db.update("INSERT INTO T_HRCS_WARNSCENE (FID, FNAME, FWARNOBJTPLID, FDATAFILTER) SELECT 8310, 'calc texts', FWARNOBJTPLID, FDATAFILTER FROM T_HRCS_WARNSCENE WHERE FID = 30");
        // The tag expression turns record C-001 into the literal four-letter text "null" and every
        // other record into "open". Price is the literal "US$5". Both must reach the message
        // unchanged.
        Db.update("INSERT INTO T_HRCS_WARNCALFIELD (FID, FNUMBER, FNAME, FVALUETYPE, FEXPR, FSOURCE, FSOURCEID, FISSELECTED, FINDEX) VALUES "
                + "(8312, 'tag', 'Tag', 'string', 'ctr.number == \"C-001\" ? \"null\" : \"open\"', 'warnfield', 8310, '1', 1), (8313, 'price', 'Price', 'string', '\"US$5\"', 'warnfield', 8310, '1', 2)");
        Db.update("INSERT INTO T_HRCS_WARNCALREFFIELD (FENTRYID, FID, FSEQ, FREFTYPE, FREFFIELDALIAS) VALUES (8314, 8312, 1, 'entityfield', 'ctr.number'), (8315, 8313, 1, 'entityfield', 'ctr.number')");
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID) VALUES (8311, 'calc texts', 'scene', 8310, '1', 'zh_CN')");
        Db.update("INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER) VALUES (8316, 8311, 1, 1001)");
        Db.update("INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN, FMSGCONCLUSION) VALUES (8317, 8311, 'msgcenter', '[total] tagged', 'tags [#tag], price [#price]', 'bye')");
        // the first column names no field; the total column after it
        Db.update("INSERT INTO T_HRCS_WARNMSGTABLE (FID, FSOURCEID, FSOURCETYPE, FCHANNEL, FLOCALEID, FTITLELINE, FDATALINE, FSEQRULE, FFIELDSEQ) VALUES "
                + "(8318, 8311, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Note', NULL, '1', 1), (8319, 8311, 'hrcs_warnscheme', 'msgcenter', 'zh_CN', 'Count', 'total', '1', 2)");
        long mark = Db.nextId();
        TestData.start("run", "8311");
        String content = sentContent(mark);
        // Values of one field across rows are joined with "、", so the two tags read "null、open".
        assertTrue(content.contains("tags null、open, price US$5<"), content);
        // A split limit of -1 keeps trailing empty parts, so the part count minus one equals the
        // number of occurrences. For example, "a>5</td>" splits into two parts, which is one
        // occurrence.
        assertEquals(5, content.split(">5</td>", -1).length - 1, content);
        // The raw key of the total column must be replaced by the count and never printed as is.
        assertTrue(!content.contains(">total<"), content);
    }

    @Test
    void everyMessageOfTheListGetsItsHtmlAndPlainContent() {
        String big = "x".repeat(520001);
        // Oversized main texts and endings sit between ordinary messages and a message with both
        // parts null. The assertions check that the messages around them still get their content.
        List<HRMessageInfo> messages = List.of(message(big, "a"), message("m", "e"), message("m", big), message(null, null));
        new MergeMsgHtmlContentBuilder().buildContent(messages);
        // The main text and the ending are each preceded by a double line break.
        assertEquals("<br><br>m<br><br>e", messages.get(1).getContent());
        // When the ending is oversized, only the start is compared. There, a single break follows
        // the main text.
        assertTrue(messages.get(2).getContent().startsWith("<br><br>m<br>xx"));
        // Null parts add nothing but the breaks.
        assertEquals("<br><br><br><br>", messages.get(3).getContent());
        List<HRMessageInfo> sms = List.of(message(big, "a"), message("m", big), message("m", "e"), message(null, null));
        sms.forEach(m -> m.setChannel("sms"));
        new MergeMsgPlainContentBuilder().buildContent(sms);
        // For SMS, each separator becomes two spaces, and null parts again add only the
        // separators.
        assertEquals("  m  e", sms.get(2).getPlainTextContent());
        assertEquals("    ", sms.get(3).getPlainTextContent());
    }

    @Test
    void manyMessagesOfAChannelStayOnOneSheet() throws Exception {
        List<HRMessageInfo> messages = new ArrayList<>();
        for (int i = 0; i < 1500; i++) {
            HRMessageInfo m = message("m", "e");
            m.setTitle("T");
            messages.add(m);
        }
        // Only the message list is set on the context; the other constructor arguments stay null
        // or zero.
        EarlyWarnContext context = new EarlyWarnContext(null, null, 0L, null, null);
        context.setHrMessageInfoList(messages);
        MessageGridExcelBuilder builder = new MessageGridExcelBuilder();
        builder.export(context);
        // All 1500 messages of one channel must land on a single worksheet of the exported
        // workbook.
        assertEquals(1, builder.getWb().getNumberOfSheets());
    }

    @Test
    void commonFieldValuesAreJoinedWholeAndADateItsDisplayFormatCannotShowIsShownAsTheDate() {
        RowMeta meta = new RowMeta(new Field[]{new Field("lift", DataType.StringType), new Field("day", DataType.DateType)});
        Date day = new Date(0L);
        List<Row> rows = List.of(new Row(meta, new Object[]{"overhead crane", day}), new Row(meta, new Object[]{"crane", day}));
        // "crane" is contained in "overhead crane", yet both values must appear whole in the
        // joined text.
        assertEquals("list overhead crane、crane", NoSplitMessageNewBuilder.getInstance().buildCommonFieldMapWithOutTable(List.of("#lift"), "list [#lift]",
                Map.of("#lift", "string"), rows, Map.of(), null));
        MsgFieldFormatBo format = new MsgFieldFormatBo();
        format.setDisplayFormatString("dd.MM.yyyy q");
        // The display format "dd.MM.yyyy q" cannot be applied to the date, so the expected text is
        // the Date's own toString of the epoch instant.
        assertEquals(String.valueOf(day), MessageBuilderHelper.getInstance().getStringFieldName(Map.of("#day", "datetime"), "day", rows.get(0), Map.of("#day", format), null));
    }
}
