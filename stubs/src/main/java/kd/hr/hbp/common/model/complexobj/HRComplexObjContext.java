/* Stand-in of the platform: everything a complex-object query needs (entities, joins, fields, filters, sort). */
package kd.hr.hbp.common.model.complexobj;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.labelandreport.PluginFieldCommonBo;

public class HRComplexObjContext {
    private String entityNumber;
    private String entityAlias;
    private List<HRComplexObjJoinRelation> joinRelationList = new ArrayList<>();
    private List<HRComplexObjFieldInfo> complexObjFieldInfoList = new ArrayList<>();
    private List<QFilter> qFilterList = new ArrayList<>();
    private List<PluginFieldCommonBo> pluginFieldList = new ArrayList<>();
    private List<SortFieldInfo> sortFieldInfoList = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public List<HRComplexObjJoinRelation> getJoinRelationList() {
        return joinRelationList;
    }

    public void setJoinRelationList(List<HRComplexObjJoinRelation> joinRelationList) {
        this.joinRelationList = joinRelationList;
    }

    public List<HRComplexObjFieldInfo> getComplexObjFieldInfoList() {
        return complexObjFieldInfoList;
    }

    public void setComplexObjFieldInfoList(List<HRComplexObjFieldInfo> complexObjFieldInfoList) {
        this.complexObjFieldInfoList = complexObjFieldInfoList;
    }

    public List<QFilter> getQFilterList() {
        return qFilterList;
    }

    public void setQFilterList(List<QFilter> qFilterList) {
        this.qFilterList = qFilterList;
    }

    public List<PluginFieldCommonBo> getPluginFieldList() {
        return pluginFieldList;
    }

    public void setPluginFieldList(List<PluginFieldCommonBo> pluginFieldList) {
        this.pluginFieldList = pluginFieldList;
    }

    public List<SortFieldInfo> getSortFieldInfoList() {
        return sortFieldInfoList;
    }

    public void setSortFieldInfoList(List<SortFieldInfo> sortFieldInfoList) {
        this.sortFieldInfoList = sortFieldInfoList;
    }

    @Override
    public String toString() {
        return "HRComplexObjContext{entity=" + entityNumber + " as " + entityAlias + ", joins=" + joinRelationList
                + ", fields=" + complexObjFieldInfoList + ", filters=" + qFilterList + ", sort=" + sortFieldInfoList + "}";
    }
}
