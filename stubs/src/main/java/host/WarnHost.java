/*
 * The start: plays the platform's part for each job of the module and no more. It opens the one
 * database (setting "warn.db.url", by default a file under target/), runs one command and prints
 * what the platform would show.
 *
 *   load FILE.sql     run a user's SQL file (configuration and business data)
 *   clean [MONTHS]    the purge of stored messages, as the scheduler runs it
 *   run SCHEMEID [Task|Manual|PokeTest]
 *                     a warning scheme's run, as the scheduler runs its task; prints the run log,
 *                     the messages sent and the messages stored (and a PokeTest's task record)
 *   plan SCHEMEID     what saving a scheme does: its scheduler job and plans (host.ScheduleCommand)
 *   run JOBID [Task|Manual|PokeTest]
 *                     a stored job's run with its stored parameters, as when a plan fires
 *   retry             the retry task of today's throttled runs
 *   messages [scheme=ID] [scene=ID] [objtpl=ID] [receiver=ID] [channel=C] [date=yyyy-MM-dd] [start=N] [limit=N]
 *                     the stored-message query, page by page
 *   export objtpl|scene|scheme IDS [withobjtpl]
 *                     the list view's export of configuration as SQL; prints each file's URL and content
 */
package host;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.plan.EarlyWarningTask;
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
            System.err.println("       WarnHost plan SCHEMEID | run JOBID|SCHEMEID [Task|Manual|PokeTest] | retry");
            System.exit(2);
        }
        try {
            new WarnHost(System.out).run(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        } finally {
            // Closed here: under exec:java the database's own exit hook may find its classes gone.
            Db.update("SHUTDOWN");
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
            case "run":
                if (ScheduleCommand.isJob(args)) {
                    new ScheduleCommand(this, out).runJob(args);
                    break;
                }
                runScheme(args);
                break;
            case "plan":
                new ScheduleCommand(this, out).plan(args);
                break;
            case "retry":
                new ScheduleCommand(this, out).retry();
                break;
            case "messages":
                MessagesCommand.run(args, out);
                break;
            case "export":
                ExportCommand.run(args, out);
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

    private void runScheme(String[] args) {
        if (args.length < 2) {
            throw new IllegalArgumentException("usage: run SCHEMEID [Task|Manual|PokeTest]");
        }
        List<Map<String, Object>> schemes = Db.query("SELECT FID, FWARNSCENEID, FWARNBIZOBJ FROM T_HRCS_WARNSCHEME WHERE FID = ?", Long.valueOf(args[1]));
        if (schemes.isEmpty()) {
            throw new IllegalArgumentException("no scheme " + args[1]);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("warnSchemeId", schemes.get(0).get("FID"));
        params.put("warnSceneId", schemes.get(0).get("FWARNSCENEID"));
        params.put("warnBizObjId", schemes.get(0).get("FWARNBIZOBJ"));
        params.put("operationType", args.length > 2 ? args[2] : "Task");
        long mark = Db.nextId();
        runTask(newTask(EarlyWarningTask.class.getName()), params);
        printRun(mark);
    }

    /** The task class by its stored name, as the scheduler creates it. */
    static AbstractTask newTask(String className) {
        try {
            return (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create task " + className, e);
        }
    }

    /** What the platform shows of the runs that started after the mark: log, messages sent and stored. */
    void printRun(long mark) {
        for (Map<String, Object> log : Db.query("SELECT * FROM T_HRCS_EARLYWARN_LOG WHERE FID > ? ORDER BY FID", mark)) {
            out.println("run log " + log.get("FID") + " of scheme " + log.get("FWARNSCHEMEID") + ": " + log.get("FEXECSTATUS")
                    + " (" + log.get("FEXECTYPE") + ", limit status " + log.get("FLIMITSTATUS") + ")");
            for (Map<String, Object> step : Db.query("SELECT FSEQ, FEXECSTEP, FRESULT FROM T_HRCS_EARLYWARN_LOGDETAIL WHERE FID = ? ORDER BY FSEQ", log.get("FID"))) {
                out.println("  " + step.get("FSEQ") + ". " + step.get("FEXECSTEP") + ": " + step.get("FRESULT"));
            }
        }
        List<Map<String, Object>> sent = Db.query("SELECT * FROM T_MSG_MESSAGE WHERE FID > ? ORDER BY FID", mark);
        out.println("sent " + sent.size() + " messages");
        for (Map<String, Object> m : sent) {
            out.println("  to users " + m.get("FRECEIVERS") + " by " + m.get("FNOTIFYTYPE") + ": " + m.get("FTITLE"));
            out.println("    " + String.valueOf(m.get("FCONTENT")).replace("\n", "\n    "));
            if (m.get("FATTACHMENTS") != null) {
                out.println("    attachments: " + m.get("FATTACHMENTS"));
            }
        }
        List<Map<String, Object>> stored = Db.query("SELECT P.FID, P.FCHANNEL, P.FMSGTITLE, R.FRECEIVERID, R.FRECEIVERNAME, "
                + "(SELECT COUNT(*) FROM T_HRCS_WARNMSGROWDATA D WHERE D.FMSGPERSISTID = P.FID) AS NROWS FROM T_HRCS_WARNMSGPERSIST P "
                + "LEFT JOIN T_HRCS_WARNMSGRECEIVER R ON R.FID = P.FID WHERE P.FID > ? ORDER BY P.FID", mark);
        out.println("stored " + stored.size() + " messages");
        for (Map<String, Object> m : stored) {
            out.println("  " + m.get("FID") + " " + m.get("FCHANNEL") + " to " + m.get("FRECEIVERNAME") + " (" + m.get("FRECEIVERID")
                    + "): " + m.get("FMSGTITLE") + " [" + m.get("NROWS") + " rows]");
        }
        ScheduleCommand.printTasks(out, mark);
    }

    /** Runs a task as the scheduler does: a new task id, the parameters, the request context. */
    static void runTask(AbstractTask task, Map<String, Object> params) {
        ScheduleCommand.runTask(task, params, null);
    }

    private static long count(String table) {
        return ((Number) Db.query("SELECT COUNT(*) AS N FROM " + table).get(0).get("N")).longValue();
    }
}
