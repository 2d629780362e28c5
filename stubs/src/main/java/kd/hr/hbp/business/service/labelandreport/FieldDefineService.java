/* Stand-in of the platform: the field trees of HR analysis objects (entities, their fields, referenced base data). */
package kd.hr.hbp.business.service.labelandreport;

import java.util.List;

import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class FieldDefineService {
    private boolean showHRPersonQuery;

    /** Whether the trees also offer the HR person query fields. */
    public void setShowHRPersonQuery(boolean showHRPersonQuery) {
        this.showHRPersonQuery = showHRPersonQuery;
    }

    /** The field tree of one entity, its fields aliased under entityAlias; selectedFields marks the chosen ones. */
    public FieldTreeNode getEntityFiledBo(String entityNumber, String entityAlias, boolean withChildren,
                                          List<? extends QueryFieldCommonBo> selectedFields) {
        throw new UnsupportedOperationException("The field tree of " + entityNumber + " comes with a later issue");
    }

    /** The field trees of the joined entities; the fields passed are marked selected. */
    public List<FieldTreeNode> getEntityAllFields(List<? extends JoinEntityCommonBo> joinEntities,
                                                  List<? extends QueryFieldCommonBo> selectedFields) {
        return getEntityAllFields(joinEntities, selectedFields, false);
    }

    public List<FieldTreeNode> getEntityAllFields(List<? extends JoinEntityCommonBo> joinEntities,
                                                  List<? extends QueryFieldCommonBo> selectedFields, boolean onlySelected) {
        throw new UnsupportedOperationException("The field trees of joined entities come with a later issue");
    }
}
