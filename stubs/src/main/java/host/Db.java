/*
 * Stand-in of the platform: the one H2 database behind every DBRoute, the ORM and the raw SQL.
 * Its URL is the system property "warn.db.url" (default: an in-memory database). On first open it
 * runs the platform's tables (platform_schema.sql), then the module's schema (hrcs_schema.sql).
 * Transactions opened with TX.requiresNew() hold their own connection on a per-thread stack.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Db {

    public static final String URL_PROPERTY = "warn.db.url";
    public static final String DEFAULT_URL = "jdbc:h2:mem:warn;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private static final String[] SCHEMA_FILES = {"platform_schema.sql", "hrcs_schema.sql"};

    private static Connection shared;
    private static final ThreadLocal<Deque<Connection>> TX_STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private Db() {
    }

    /** The connection of the innermost open transaction, else the shared auto-commit one. */
    public static synchronized Connection connection() {
        Connection tx = TX_STACK.get().peek();
        if (tx != null) {
            return tx;
        }
        if (shared == null) {
            shared = open();
        }
        return shared;
    }

    private static Connection open() {
        try {
            String url = System.getProperty(URL_PROPERTY, DEFAULT_URL);
            Connection conn = DriverManager.getConnection(url, "sa", "");
            boolean fresh;
            try (ResultSet rs = conn.getMetaData().getTables(null, null, "T_HRCS_WARNSCHEME", null)) {
                fresh = !rs.next();
            }
            if (fresh) {
                for (String file : SCHEMA_FILES) {
                    runScript(conn, resource(file));
                }
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open database: " + e.getMessage(), e);
        }
    }

    private static String resource(String name) {
        try (InputStream in = Db.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("missing resource " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a SQL script: statements end with ';' at a line end; '--' lines are comments. */
    public static void runScript(String script) {
        runScript(connection(), script);
    }

    private static void runScript(Connection conn, String script) {
        StringBuilder stmt = new StringBuilder();
        boolean inString = false;
        for (String line : script.split("\r?\n")) {
            if (!inString && line.trim().startsWith("--")) {
                continue;
            }
            stmt.append(line).append('\n');
            for (char c : line.toCharArray()) {
                if (c == '\'') {
                    inString = !inString;
                }
            }
            if (!inString && line.trim().endsWith(";")) {
                String sql = stmt.toString().trim();
                sql = sql.substring(0, sql.length() - 1);
                try (Statement st = conn.createStatement()) {
                    st.execute(sql);
                } catch (SQLException e) {
                    throw new IllegalStateException(e.getMessage() + "\n in: " + sql, e);
                }
                stmt.setLength(0);
            }
        }
        Meta.clear();
    }

    /** Begins a transaction of its own, ended by {@link #end}. */
    public static Connection begin() {
        try {
            connection();
            Connection conn = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL), "sa", "");
            conn.setAutoCommit(false);
            TX_STACK.get().push(conn);
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void end(Connection conn, boolean rollback) {
        TX_STACK.get().remove(conn);
        try (conn) {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i), plainValue(rs.getObject(i)));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + "\n in: " + sql, e);
        }
    }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + "\n in: " + sql, e);
        }
    }

    public static int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + "\n in: " + sql, e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, jdbc(params[i]));
            }
        }
        return ps;
    }

    /** Values as JDBC takes them. */
    public static Object jdbc(Object v) {
        if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    /** Values as the platform hands them on: LOBs as strings, timestamps as dates. */
    public static Object plainValue(Object v) throws SQLException {
        if (v instanceof java.sql.Clob) {
            java.sql.Clob c = (java.sql.Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        if (v instanceof java.sql.Timestamp) {
            return new java.util.Date(((java.sql.Timestamp) v).getTime());
        }
        if (v instanceof java.time.LocalDateTime) {
            return new java.util.Date(java.sql.Timestamp.valueOf((java.time.LocalDateTime) v).getTime());
        }
        return v;
    }

    /** One id sequence for every generated id. */
    public static long nextId() {
        return ((Number) query("SELECT NEXT VALUE FOR SEQ_GLOBAL_ID AS ID").get(0).get("ID")).longValue();
    }

    @FunctionalInterface
    public interface ResultSetHandler<T> {
        T handle(ResultSet rs) throws SQLException;
    }
}
