/* Stand-in of the platform: evaluates a calculated field's formula for one row, remembering results. */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.List;
import java.util.Map;

import kd.bos.formula.excel.Expr;
import kd.hr.hbp.business.service.complexobj.RptLRUCache;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

public class ReportFunctionExecuteByCache {
    private final HRComplexObjContext context;
    private final List<HRComplexObjFieldInfo> fields;

    public ReportFunctionExecuteByCache(HRComplexObjContext context, List<HRComplexObjFieldInfo> fields) {
        this.context = context;
        this.fields = fields;
    }

    /** The formula's value for the parameters (field alias -> row value). */
    public Object getFormulaVal(RptLRUCache<String, Object> cache, String formula, Expr expr, Map<String, Object> params) {
        throw new UnsupportedOperationException("Evaluating the calculated-field formula '" + formula + "' comes with a later issue");
    }
}
