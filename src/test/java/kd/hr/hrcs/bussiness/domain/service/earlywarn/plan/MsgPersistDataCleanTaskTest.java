/*
 * Seeds message heads of chosen ages, each with one receiver and one row-data row. It runs the
 * clean command through the warn host with its output discarded and checks which heads and rows
 * remain.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Db;
import host.WarnHost;

class MsgPersistDataCleanTaskTest {

    private static void head(long id, int monthsAgo) {
        // The creation time is set monthsAgo months back. Receiver and row ids are id+1 and id+2,
        // so heads spaced 10 apart never collide.
        Db.update("INSERT INTO T_HRCS_WARNMSGPERSIST (FID, FCHANNEL, FCREATETIME) VALUES (?, 'msgcenter', DATEADD('MONTH', ?, CURRENT_TIMESTAMP))", id, -monthsAgo);
        Db.update("INSERT INTO T_HRCS_WARNMSGRECEIVER (FENTRYID, FID, FSEQ, FRECEIVERID) VALUES (?, ?, 1, '1')", id + 1, id);
        Db.update("INSERT INTO T_HRCS_WARNMSGROWDATA (FID, FMSGPERSISTID, FROWDATA) VALUES (?, ?, '{}')", id + 2, id);
    }

    private static List<Object> left(String table, String column, Object... ids) {
        // Builds one placeholder per id and returns the ids still present, sorted ascending.
        String in = String.join(",", java.util.Collections.nCopies(ids.length, "?"));
        return Db.query("SELECT " + column + " AS K FROM " + table + " WHERE " + column + " IN (" + in + ") ORDER BY 1", ids)
                .stream().map(r -> r.get("K")).collect(java.util.stream.Collectors.toList());
    }

    private static void run(String... args) throws Exception {
        new WarnHost(new PrintStream(new ByteArrayOutputStream())).run(args);
    }

    @Test
    void purgesHeadsOlderThanTheMonthsGivenWithTheirRows() throws Exception {
        head(10, 2);
        head(20, 5);
        head(30, 8);
        // With a limit of 6 months, the heads aged 2 and 5 months stay, and the 8-month head goes
        // along with its row data and receiver.
        run("clean", "6");
        assertEquals(List.of(10L, 20L), left("T_HRCS_WARNMSGPERSIST", "FID", 10, 20, 30));
        assertEquals(List.of(10L, 20L), left("T_HRCS_WARNMSGROWDATA", "FMSGPERSISTID", 10, 20, 30));
        assertEquals(List.of(10L, 20L), left("T_HRCS_WARNMSGRECEIVER", "FID", 10, 20, 30));
    }

    @Test
    void aMonthCountThatIsNotANumberFallsBackToSix() throws Exception {
        head(40, 5);
        head(50, 7);
        // A non-numeric month count acts as 6, so the 5-month head stays and the 7-month head is
        // purged.
        run("clean", "abc");
        assertEquals(List.of(40L), left("T_HRCS_WARNMSGPERSIST", "FID", 40, 50));
        assertEquals(List.of(40L), left("T_HRCS_WARNMSGROWDATA", "FMSGPERSISTID", 40, 50));
    }
}
