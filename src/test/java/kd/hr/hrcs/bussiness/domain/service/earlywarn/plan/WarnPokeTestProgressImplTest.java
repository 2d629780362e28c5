/*
 * Runs a walk-through (PokeTest) of a warning scheme and checks what the run leaves in the
 * scheduler task table, the warning log and a generated workbook. Each test takes an id mark from
 * Db.nextId before the run starts and then reads only rows with larger ids. The test relies on
 * this so that the first task and log rows after the mark are the ones this run wrote. The first
 * test follows the task's custom data to the workbook it names and reads the messages back out of
 * it. The second test inserts a scheme pointing at scene 6199 and checks the failure fields.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Db;
import host.TestData;
import kd.bos.cache.TempFileCache;

/** The walk-through test (PokeTest) of a scheme: what it leaves on the scheduler's task record. */
class WarnPokeTestProgressImplTest {

    @BeforeAll
    static void data() throws Exception {
        TestData.load("examples/contract-expiry.sql");
    }

    private static Map<String, Object> taskSince(long mark) {
        // Casting FID to BIGINT makes the comparison and the ordering numeric. Ascending order
        // with get(0) picks the earliest task row created after the mark.
        return TestData.rows("SELECT FPROGRESS, FCUSTOMDATA FROM T_SCH_TASK WHERE CAST(FID AS BIGINT) > ? ORDER BY CAST(FID AS BIGINT)", mark).get(0);
    }

    private static Object logSince(long mark) {
        return TestData.rows("SELECT FID FROM T_HRCS_EARLYWARN_LOG WHERE FID > ? ORDER BY FID", mark).get(0).get("FID");
    }

    @Test
    void aPokeTestLeavesFullProgressTheLogIdAndAWorkbookOfTheMessagesOneSheetPerChannel() throws Exception {
        long mark = Db.nextId();
        // Taken before the run, so the time embedded in the workbook name must fall between this
        // moment and the check that follows the run.
        long start = System.currentTimeMillis();
        TestData.start("run", "40", "PokeTest");
        Map<String, Object> task = taskSince(mark);
        JSONObject data = JSON.parseObject((String) task.get("FCUSTOMDATA"));
        assertEquals(100, task.get("FPROGRESS"));
        assertEquals(String.valueOf(logSince(mark)), data.getString("logid"));
        // the workbook is named by the run's time on a 24-hour clock
        long named = new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(data.getString("downloadurl").replaceAll(".*scheme_fixed-(\\d{17})-.*", "$1")).getTime();
        // The text between scheme_fixed- and the next hyphen must be 17 digits, which fits
        // yyyyMMddHHmmssSSS (4+2+2+2+2+2+3). If the parsed time lies outside the run, the URL is
        // shown as the failure message.
        assertTrue(named >= start && named <= System.currentTimeMillis(), data.getString("downloadurl"));
        assertEquals(6, data.getIntValue("msgcount"));
        // Six messages are counted, but none reach the message table; the walk-through only writes
        // them into the workbook.
        assertEquals(0, TestData.rows("SELECT 1 FROM T_MSG_MESSAGE WHERE FID > ?", mark).size());
        String url = data.getString("downloadurl");
        // The query string after ? is cut off before TempFileCache maps the URL to a local file.
        try (InputStream in = Files.newInputStream(TempFileCache.resolve(url.split("\\?")[0])); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            assertEquals(2, wb.getNumberOfSheets());
            Sheet sheet = wb.getSheet("消息中心");
            DataFormatter f = new DataFormatter();
            List<String> messages = new ArrayList<>();
            List<String> contracts = new ArrayList<>();
            for (Row row : sheet) {
                // Rows 0 and 1 are skipped as headings. A row with a name in column 0 starts a new
                // message, whose content is in column 2.
                if (row.getRowNum() > 1 && !f.formatCellValue(row.getCell(0)).isEmpty()) {
                    messages.add(f.formatCellValue(row.getCell(0)) + ": " + f.formatCellValue(row.getCell(2)));
                }
                // Column 4 is collected only while exactly one message has been seen. The message
                // row itself counts, because its message was added just above. So Zhao Min's row
                // and the rows after it, up to Sun Li's row, give the five contracts.
                if (row.getRowNum() > 1 && messages.size() == 1) {
                    contracts.add(f.formatCellValue(row.getCell(4)));
                }
            }
            assertEquals(List.of("Zhao Min: Contracts to renew: 5", "Sun Li: Contracts to renew: 5", "Zhou Qi: Contracts to renew: 5"), messages);
            assertEquals(List.of("C-001", "C-003", "C-004", "C-007", "C-010"), contracts);
            // Row 2 is the first data row of the mail sheet, as it is in the message-centre sheet.
            assertTrue(wb.getSheet("邮件").getRow(2).getCell(2).getStringCellValue().startsWith("Renewal list for"));
        }
    }

    @Test
    void aPokeTestOfASchemeWhoseSceneIsMissingLeavesItsFailureTextOnTheTaskRecord() throws Exception {
        // Scheme 6101 names scene 6199. The mark is taken after this insert, so only rows written
        // by the run are read.
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FNUMBER, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID) "
                + "VALUES (6101, 'h67_noscene', 'no scene', 'scene', 6199, '1', 'zh_CN')");
        long mark = Db.nextId();
        TestData.start("run", "6101", "PokeTest");
        Map<String, Object> task = taskSince(mark);
        JSONObject data = JSON.parseObject((String) task.get("FCUSTOMDATA"));
        // Even a failed walk-through reports progress 100 and still writes a log row, whose id the
        // task data carries.
        assertEquals(100, task.get("FPROGRESS"));
        assertEquals(true, data.getBoolean("fail"));
        assertEquals("穿行测试异常：监控场景获取失败。", data.getString("failmessage"));
        assertEquals(String.valueOf(logSince(mark)), data.getString("logid"));
    }
}
