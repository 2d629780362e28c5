/*
 * Checks the SQL scripts exported for warning schemes, scenes and object templates. Each test runs
 * the export through the test host, reads the script files its output names, and replays a script
 * into a fresh in-memory database built from the platform and hrcs schema files. The shared
 * database is seeded once with a template, a scene on that template and a scheme on that scene,
 * each with child and language rows. Tests then compare, table by table, the ids that reach the
 * fresh database. A fresh database holds only what the schema files and the scripts passed to it
 * create, never rows from the shared one.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.exportconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Db;
import host.TestData;
import kd.bos.cache.TempFileCache;
import kd.bos.form.FormView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class HRWarnPreSQLHelperTest {

    /** Template 8100 with its child rows, scene 8110 on it with its own, scheme 8120 on the scene (ids 8100-8199). */
    @BeforeAll
    static void data() {
        // The developer row is inserted only when the table holds no developer row at all, so an
        // existing row is left alone.
        if (Db.query("SELECT FID FROM T_META_ISV").isEmpty()) {
            Db.update("INSERT INTO T_META_ISV (FID, FNAME) VALUES ('hrdemo', 'HR demo developer')");
        }
        // The doubled quote in 'It''s' is SQL escaping, so the stored name is It's, and the last
        // test reads it back with the JSON filter. Field 8111 has source 8110 (the scene) while
        // 8106 has source 8100 (the template), which lets the scheme test tell them apart. The
        // template has language rows in two locales.
        Db.runScript(String.join("\n",
                "INSERT INTO T_HRCS_WARNOBJECTTPL (FID, FNUMBER, FNAME, FDATAFILTER) VALUES (8100, 'h8tpl', 'It''s a template', '{\"a\":1}');",
                "INSERT INTO T_HRCS_WARNOBJECTTPL_L (FPKID, FID, FLOCALEID, FNAME) VALUES (8150, 8100, 'zh_CN', 'tpl'), (8158, 8100, 'en_US', 'tpl');",
                "INSERT INTO T_HRCS_WARNDATAPERM (FENTRYID, FID, FSEQ, FDATAPERMNAME) VALUES (8101, 8100, 1, 'org');",
                "INSERT INTO T_HRCS_WARNDATAPERM_L (FPKID, FENTRYID, FLOCALEID, FDATAPERMNAME) VALUES (8151, 8101, 'zh_CN', 'org');",
                "INSERT INTO T_HRCS_WARNOBJECTENTITY (FID, FENTITYNUMBER, FSOURCEID) VALUES (8102, 'h8_a', 8100), (8103, 'h8_b', 8100);",
                "INSERT INTO T_HRCS_WARNOBJECTRELATION (FID, FENTITYID, FJOINENTITYID, FSOURCEID) VALUES (8104, 8102, 8103, 8100);",
                "INSERT INTO T_HRCS_WARNOBJECTRELCON (FENTRYID, FID, FSEQ, FLEFTPROP) VALUES (8105, 8104, 1, 'b.id');",
                "INSERT INTO T_HRCS_WARNOBJECTFIELD (FID, FFIELDALIAS, FSOURCEID) VALUES (8106, 'a.number', 8100), (8111, 'a.number', 8110);",
                "INSERT INTO T_HRCS_WARNCALFIELD (FID, FNUMBER, FEXPR, FSOURCEID) VALUES (8107, 'twice', 'a.n * 2', 8100);",
                "INSERT INTO T_HRCS_WARNCALREFFIELD (FENTRYID, FID, FSEQ, FREFFIELDALIAS) VALUES (8108, 8107, 1, 'a.n');",
                "INSERT INTO T_HRCS_WARNSCENE (FID, FNAME, FWARNOBJTPLID) VALUES (8110, 'h8 scene', 8100);",
                "INSERT INTO T_HRCS_WARNSCENE_L (FPKID, FID, FLOCALEID, FNAME) VALUES (8155, 8110, 'zh_CN', 'scene');",
                "INSERT INTO T_HRCS_WARNRCPERM (FENTRYID, FID, FSEQ, FFIELDALIAS) VALUES (8112, 8110, 1, 'a.org');",
                "INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER) VALUES (8113, 8110, 1, 1001);",
                "INSERT INTO T_HRCS_RCPLUGIN (FENTRYID, FID, FSEQ, FSERVICECLASS) VALUES (8115, 8110, 1, 'x.Y');",
                "INSERT INTO T_HRCS_RCPLUGIN_L (FPKID, FENTRYID, FLOCALEID, FPLUGINDESC) VALUES (8156, 8115, 'zh_CN', 'plugin');",
                "INSERT INTO T_HRCS_WARNSCHEME (FID, FNAME, FWARNSCENEID, FSTARTDATE) VALUES (8120, 'h8 scheme', 8110, '2027-01-02 03:04:05');",
                "INSERT INTO T_HRCS_WARNSCHEME_L (FPKID, FID, FLOCALEID, FNAME) VALUES (8157, 8120, 'zh_CN', 'scheme');"));
    }

    /** The files a run of the start opened, as text. */
    private static List<String> files(String out) throws Exception {
        List<String> files = new ArrayList<>();
        for (String line : out.split("\n")) {
            if (line.startsWith("file ")) {
                // Each output line of the form "file <name> ..." names one script. The name runs
                // from column 5 to the next space, so such a line must carry a space after the
                // name or substring fails with an end index of -1. The name is resolved through
                // the temp file cache and read as text; other lines are skipped, and output that
                // names no file gives an empty list.
                files.add(Files.readString(TempFileCache.resolve(line.substring(5, line.indexOf(' ', 5)))));
            }
        }
        return files;
    }

    /** A fresh database made from the schema files, with the scripts run into it. */
    private static Connection fresh(String name, String... scripts) throws Exception {
        // Each name gives its own H2 in-memory database in SQL Server compatibility mode. It lives
        // only while this connection is open, so closing it in the caller's try block discards it,
        // and a later call with the same name starts empty.
        Connection c = DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=MSSQLServer", "sa", "");
        // The platform schema runs before the hrcs schema, then the given scripts run in argument
        // order; the template test relies on this to place rows before the exported script runs.
        for (String schema : new String[]{"platform_schema.sql", "hrcs_schema.sql"}) {
            RunScript.execute(c, new InputStreamReader(HRWarnPreSQLHelperTest.class.getClassLoader().getResourceAsStream(schema), StandardCharsets.UTF_8));
        }
        for (String script : scripts) {
            RunScript.execute(c, new StringReader(script));
        }
        return c;
    }

    /**
     * Returns one key column as longs, sorted ascending and joined by commas; for example, rows
     * 8103 and 8102 give 8102,8103. An empty table gives an empty result, which is how the tests
     * assert that a table received nothing.
     */
    private static String ids(Connection c, String table, String key) throws Exception {
        StringBuilder ids = new StringBuilder();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT " + key + " FROM " + table + " ORDER BY 1")) {
            while (rs.next()) {
                ids.append(ids.length() == 0 ? "" : ",").append(rs.getLong(1));
            }
        }
        return ids.toString();
    }

    @Test
    void aSchemesScriptRecreatesTheSchemeAndItsSceneWithTheSceneRowsInAFreshDatabase() throws Exception {
        // 8121, a business-object scheme, has no scene: exported as written, and once saved through the ORM
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FWARNTYPE) VALUES (8121, 'bizobj')");
        assertEquals(1, files(TestData.start("export", "scheme", "8121")).size());
        HRBaseServiceHelper schemes = new HRBaseServiceHelper("hrcs_warnscheme");
        schemes.saveOne(schemes.loadSingle(8121L));
        // Asking for two ids at once still produces a single script that holds both schemes.
        List<String> files = files(TestData.start("export", "scheme", "8120,8121"));
        assertEquals(1, files.size());
        try (Connection c = fresh("h8scheme", files.get(0))) {
            // Both schemes arrive, but only the scene of 8120 comes with them. It brings its own
            // field 8111 and not the template's 8106, along with its receiver rows and the
            // plugin's language row. The template table stays empty because a scheme export does
            // not take the template along.
            assertEquals("8120,8121", ids(c, "T_HRCS_WARNSCHEME", "FID"));
            assertEquals("8157", ids(c, "T_HRCS_WARNSCHEME_L", "FPKID"));
            assertEquals("8110", ids(c, "T_HRCS_WARNSCENE", "FID"));
            assertEquals("8111", ids(c, "T_HRCS_WARNOBJECTFIELD", "FID"));
            assertEquals("8112", ids(c, "T_HRCS_WARNRCPERM", "FENTRYID"));
            assertEquals("8113", ids(c, "T_HRCS_RCFIX", "FENTRYID"));
            assertEquals("8156", ids(c, "T_HRCS_RCPLUGIN_L", "FPKID"));
            assertEquals("", ids(c, "T_HRCS_WARNOBJECTTPL", "FID"));
            // The start date keeps its time of day through the round trip; Timestamp.toString adds
            // the .0 fraction.
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT FSTARTDATE FROM T_HRCS_WARNSCHEME")) {
                assertTrue(rs.next());
                assertEquals("2027-01-02 03:04:05.0", rs.getTimestamp(1).toString());
            }
        }
    }

    @Test
    void aSceneTakesItsTemplateAlongOnlyWhenAskedAndNothingIsExportedForNoIds() throws Exception {
        // The same scene is exported twice, with and without the extra argument withobjtpl.
        String with = files(TestData.start("export", "scene", "8110", "withobjtpl")).get(0);
        String without = files(TestData.start("export", "scene", "8110")).get(0);
        // With the flag, the template's insert must come before the scene's insert in the script
        // text.
        assertTrue(with.indexOf("INSERT INTO T_HRCS_WARNOBJECTTPL (") < with.indexOf("INSERT INTO T_HRCS_WARNSCENE ("), with);
        assertTrue(!without.contains("INSERT INTO T_HRCS_WARNOBJECTTPL ("), without);
        try (Connection c = fresh("h8scene", with)) {
            assertEquals("8100", ids(c, "T_HRCS_WARNOBJECTTPL", "FID"));
            // Of the template's two language rows, only the zh_CN one, 8150, reaches the fresh
            // database.
            assertEquals("8150", ids(c, "T_HRCS_WARNOBJECTTPL_L", "FPKID"));
            assertEquals("8102,8103", ids(c, "T_HRCS_WARNOBJECTENTITY", "FID"));
            // Both fields arrive: 8106 with the template and 8111 with the scene.
            assertEquals("8106,8111", ids(c, "T_HRCS_WARNOBJECTFIELD", "FID"));
            assertEquals("8110", ids(c, "T_HRCS_WARNSCENE", "FID"));
        }
        FormView view = new FormView(null);
        AbstractListPlugin list = new AbstractListPlugin() {
        };
        list.setView(view);
        // With an empty id list the helper is called directly on a list plugin with a bare view,
        // and it must open no download URL, which the view records.
        new HRWarnPreSQLHelper().generateHRWarnScenePreSQLFile(list, List.of(), true);
        assertEquals(List.of(), view.getOpenedUrls());
    }

    @Test
    void aTemplatesScriptReplacesTheChildRowsTheTargetHeldForTheTemplate() throws Exception {
        String script = files(TestData.start("export", "objtpl", "8100")).get(0);
        // Both rows placed in the target beforehand belong to template 8100 but are not in the
        // export. After the replay they are gone and only 8106 and 8101 remain, so the script
        // replaces the template's child rows rather than adding to them.
        try (Connection c = fresh("h8tpl", "INSERT INTO T_HRCS_WARNOBJECTFIELD (FID, FSOURCEID) VALUES (8199, 8100);"
                + "INSERT INTO T_HRCS_WARNDATAPERM (FENTRYID, FID) VALUES (8198, 8100);", script)) {
            assertEquals("8106", ids(c, "T_HRCS_WARNOBJECTFIELD", "FID"));
            assertEquals("8101", ids(c, "T_HRCS_WARNDATAPERM", "FENTRYID"));
            assertEquals("8151", ids(c, "T_HRCS_WARNDATAPERM_L", "FPKID"));
            // Rows two levels down are carried too: the relation condition under relation 8104 and
            // the reference field under calculated field 8107.
            assertEquals("8105", ids(c, "T_HRCS_WARNOBJECTRELCON", "FENTRYID"));
            assertEquals("8108", ids(c, "T_HRCS_WARNCALREFFIELD", "FENTRYID"));
            // The name with its escaped quote and the JSON filter come back unchanged.
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT FNAME, FDATAFILTER FROM T_HRCS_WARNOBJECTTPL")) {
                assertTrue(rs.next());
                assertEquals("It's a template|{\"a\":1}", rs.getString(1) + "|" + rs.getString(2));
            }
        }
    }
}
