/* Stand-in of the platform: the complex-object query (main entity, joined entities, fields, filters, sort). */
package kd.hr.hbp.business.service.complexobj;

import kd.bos.algo.DataSet;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

public class ReportQueryService {
    private final HRComplexObjContext context;

    public ReportQueryService(HRComplexObjContext context) {
        this.context = context;
    }

    /** The rows from start (0-based), at most limit of them; -1 for both means all rows. */
    public DataSet queryDataSet(int start, int limit) {
        throw new UnsupportedOperationException("The complex-object query over " + context.getEntityNumber()
                + " comes with a later issue");
    }

    /** The number of rows the query gives. */
    public long queryDataCount(int start, int limit) {
        throw new UnsupportedOperationException("The complex-object count over " + context.getEntityNumber()
                + " comes with a later issue");
    }
}
