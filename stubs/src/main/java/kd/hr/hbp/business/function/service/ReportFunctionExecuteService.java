/* Stand-in of the platform: parses the formulas of calculated report fields. */
package kd.hr.hbp.business.function.service;

import kd.bos.formula.excel.Expr;

public class ReportFunctionExecuteService {
    private static final ReportFunctionExecuteService INSTANCE = new ReportFunctionExecuteService();

    private ReportFunctionExecuteService() {
    }

    public static ReportFunctionExecuteService getInstance() {
        return INSTANCE;
    }

    public Expr parseExpr(String formula) {
        throw new UnsupportedOperationException("Parsing the calculated-field formula '" + formula + "' comes with a later issue");
    }
}
