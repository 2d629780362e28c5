/* Stand-in of the platform: builds the SQL script that pre-installs rows of a table. */
package kd.bos.sqlscript;

import java.util.Map;

import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {

    /**
     * The insert statements of the rows of the table that meet the condition, under "sql", and
     * side files under "xml" (file name to content).
     */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String where,
                                                  Object[] whereParams, String[] longTextFields) {
        throw new UnsupportedOperationException("the pre-install script builder comes with a later issue");
    }
}
