/*
 * Stand-in of the platform: parses the formulas of calculated report fields with the served
 * expression library (Apache Commons JEXL). A formula names fields by their aliases
 * ("emp.person.id") and may call the receiver functions RECEIVER_SELF, RECEIVER_LEADER and
 * RECEIVER_DEPTHEAD (see ReportFunctionExecuteByCache).
 */
package kd.hr.hbp.business.function.service;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.formula.excel.Expr;
import kd.hr.hbp.business.service.complexobj.util.ReportFunctionExecuteByCache;

public class ReportFunctionExecuteService {
    private static final ReportFunctionExecuteService INSTANCE = new ReportFunctionExecuteService();

    /** The engine; formulas may call the library's restricted set and the receiver functions' package. */
    private static final JexlEngine JEXL = new JexlBuilder()
            .permissions(JexlPermissions.RESTRICTED.compose(ReportFunctionExecuteByCache.class.getPackage().getName() + ".*"))
            .strict(false).silent(false).create();

    private ReportFunctionExecuteService() {
    }

    public static ReportFunctionExecuteService getInstance() {
        return INSTANCE;
    }

    /** The parsed formula; a formula the library cannot read throws its parse error. */
    public Expr parseExpr(String formula) {
        return new Expr(formula, JEXL.createExpression(formula));
    }
}
