/* Stand-in of the platform: the complex-object query (main entity, joined entities, fields, filters, sort); see host.ComplexQuery. */
package kd.hr.hbp.business.service.complexobj;

import kd.bos.algo.DataSet;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import host.ComplexQuery;

public class ReportQueryService {
    private final HRComplexObjContext context;

    public ReportQueryService(HRComplexObjContext context) {
        this.context = context;
    }

    /** The rows from start (0-based), at most limit of them; -1 for both means all rows. */
    public DataSet queryDataSet(int start, int limit) {
        return new ComplexQuery(context).dataSet(start, limit);
    }

    /** The number of rows the query gives. */
    public long queryDataCount(int start, int limit) {
        return new ComplexQuery(context).count();
    }
}
