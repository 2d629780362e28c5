/* Stand-in of the platform: what an early-warning run hands to a custom receiver service. */
package kd.hr.hbp.business.service.warn;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class EarlyWarnContextApi {
    private final DynamicObject warnScheme;
    private final DynamicObject warnScene;
    private final List<JoinEntityCommonBo> warnEntityList;
    private final List<QueryFieldCommonBo> queryFieldList;
    private final DataSet dataSet;

    /**
     * earlyWarnLogId and total are accepted but not stored, so this stub has no getter for either.
     */
    public EarlyWarnContextApi(DynamicObject warnScheme, DynamicObject warnScene, long earlyWarnLogId,
                               List<JoinEntityCommonBo> warnEntityList, List<QueryFieldCommonBo> queryFieldList,
                               DataSet dataSet, long total) {
        this.warnScheme = warnScheme;
        this.warnScene = warnScene;
        this.warnEntityList = warnEntityList;
        this.queryFieldList = queryFieldList;
        this.dataSet = dataSet;
    }

    public DynamicObject getWarnScheme() {
        return warnScheme;
    }

    public DynamicObject getWarnScene() {
        return warnScene;
    }

    public List<JoinEntityCommonBo> getWarnEntityList() {
        return warnEntityList;
    }

    public List<QueryFieldCommonBo> getQueryFieldList() {
        return queryFieldList;
    }

    /** The rows of the run. */
    public DataSet getDataSet() {
        return dataSet;
    }
}
