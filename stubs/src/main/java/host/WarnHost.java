/*
 * The start: plays the platform's part for each job of the module and no more. It opens the one
 * database (setting "warn.db.url", by default a file under target/), runs one command and prints
 * what the platform would show.
 *
 *   load FILE.sql     run a user's SQL file (configuration and business data)
 *   clean [MONTHS]    the purge of stored messages, as the scheduler runs it
 */
package host;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.plan.MsgPersistDataCleanTask;

public final class WarnHost {
    public static final String FILE_DB = "jdbc:h2:file:./target/warndb/warn;MODE=MSSQLServer;AUTO_SERVER=FALSE";

    private final PrintStream out;

    public WarnHost(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (System.getProperty(Db.URL_PROPERTY) == null) {
            System.setProperty(Db.URL_PROPERTY, FILE_DB);
        }
        if (args.length == 0) {
            System.err.println("usage: WarnHost load FILE.sql | clean [MONTHS]");
            System.exit(2);
        }
        try {
            new WarnHost(System.out).run(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        }
    }

    public void run(String... args) throws IOException {
        switch (args[0]) {
            case "load":
                load(args);
                break;
            case "clean":
                clean(args);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + args[0]);
        }
    }

    private void load(String[] args) throws IOException {
        if (args.length < 2) {
            throw new IllegalArgumentException("usage: load FILE.sql");
        }
        Db.runScript(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        out.println("loaded " + args[1]);
    }

    private void clean(String[] args) {
        Map<String, Object> params = new HashMap<>();
        if (args.length > 1) {
            params.put("deleteMonth", args[1]);
        }
        long before = count("T_HRCS_WARNMSGPERSIST");
        runTask(new MsgPersistDataCleanTask(), params);
        long after = count("T_HRCS_WARNMSGPERSIST");
        out.println("purged " + (before - after) + " stored messages; " + after + " remain, with "
                + count("T_HRCS_WARNMSGROWDATA") + " data rows");
    }

    /** Runs a task as the scheduler does: a new task id, the parameters, the request context. */
    static void runTask(AbstractTask task, Map<String, Object> params) {
        task.setTaskId(UUID.randomUUID().toString());
        task.execute(RequestContext.get(), params);
    }

    private static long count(String table) {
        return ((Number) Db.query("SELECT COUNT(*) AS N FROM " + table).get(0).get("N")).longValue();
    }
}
