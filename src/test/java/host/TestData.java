package host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Test support: the example data loaded once into the tests' in-memory database, and runs of the start. */
public final class TestData {
    private static final Set<String> LOADED = new HashSet<>();

    private TestData() {
    }

    /** Loads a data file once for all tests of the run (they share one database). */
    public static synchronized void load(String file) throws Exception {
        if (LOADED.add(file)) {
            start("load", file);
        }
    }

    /** Runs one command of the start and gives what it printed. */
    public static String start(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new WarnHost(new PrintStream(out, true, StandardCharsets.UTF_8)).run(args);
        return out.toString(StandardCharsets.UTF_8);
    }

    public static List<Map<String, Object>> rows(String sql, Object... params) {
        return Db.query(sql, params);
    }
}
