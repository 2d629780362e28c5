/*
 * Mutable description of one calculated field of a warning query. WarnComplexObjTransferUtil uses
 * fieldNumber as the output column name, expr as the formula, valueType as the data type, and the
 * two reference lists both to order fields and to record which columns a formula depends on.
 * refCalculateFields holds whole objects, so calculated fields form a graph that the transfer util
 * walks depth first. The collections start empty, but the setters accept any value, including
 * null, and store the passed reference as given.
 */
package kd.hr.hrcs.common.model.earlywarn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 预警计算字段：expr 为以字段别名书写的公式，confWay 为 "2" 时是插件字段；引用字段与引用计算字段列表不为 null
 */
public class WarnCalFieldBo {

    private String id;
    private LocaleString fieldName;
    private String fieldNumber;
    private int index;
    /**
     * Formula text. The transfer util stores it as the field's full path and scans it for receiver
     * function type names to choose field type 5 instead of 2; a null formula gives type 2.
     */
    private String expr;
    private String viewExpr;
    private String type;
    private int order;
    private String valueType;
    private String controlType;
    private String confWay;
    private boolean selected;
    private String calMethod;
    private boolean hideField;
    private String source;
    private String sourceId;
    private String pluginService;
    private String pluginServiceAppNumber;
    private String pluginServiceCloudNumber;
    private String pluginServicePath;
    private boolean edited;
    private Map<String, String> pluginFieldMap = new HashMap<>(16);
    /**
     * Aliases of entity fields the formula reads. The transfer util copies them in list order into
     * the field's reference set, ahead of any referenced calculated field numbers, and drops
     * duplicates. The list itself must not be null there.
     */
    private List<String> refEntityFields = new ArrayList<>(10);
    /**
     * Calculated fields this formula depends on. The transfer util places each one before this
     * field in its output, even one missing from its input list, and adds their field numbers to
     * this field's reference set. Null elements are skipped there, but the list itself must not be
     * null because it is iterated directly.
     */
    private List<WarnCalFieldBo> refCalculateFields = new ArrayList<>(10);

    public WarnCalFieldBo() {
    }

    /**
     * Sets only the name and the number. Every other field keeps its default (null, 0 or false),
     * and the three collections start empty.
     */
    public WarnCalFieldBo(LocaleString fieldName, String fieldNumber) {
        this.fieldName = fieldName;
        this.fieldNumber = fieldNumber;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getExpr() {
        return expr;
    }

    public void setExpr(String expr) {
        this.expr = expr;
    }

    public String getViewExpr() {
        return viewExpr;
    }

    public void setViewExpr(String viewExpr) {
        this.viewExpr = viewExpr;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getConfWay() {
        return confWay;
    }

    public void setConfWay(String confWay) {
        this.confWay = confWay;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCalMethod() {
        return calMethod;
    }

    public void setCalMethod(String calMethod) {
        this.calMethod = calMethod;
    }

    public boolean isHideField() {
        return hideField;
    }

    public void setHideField(boolean hideField) {
        this.hideField = hideField;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getPluginService() {
        return pluginService;
    }

    public void setPluginService(String pluginService) {
        this.pluginService = pluginService;
    }

    public String getPluginServiceAppNumber() {
        return pluginServiceAppNumber;
    }

    public void setPluginServiceAppNumber(String pluginServiceAppNumber) {
        this.pluginServiceAppNumber = pluginServiceAppNumber;
    }

    public String getPluginServiceCloudNumber() {
        return pluginServiceCloudNumber;
    }

    public void setPluginServiceCloudNumber(String pluginServiceCloudNumber) {
        this.pluginServiceCloudNumber = pluginServiceCloudNumber;
    }

    public String getPluginServicePath() {
        return pluginServicePath;
    }

    public void setPluginServicePath(String pluginServicePath) {
        this.pluginServicePath = pluginServicePath;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public Map<String, String> getPluginFieldMap() {
        return pluginFieldMap;
    }

    /**
     * Replaces the map reference itself. Passing null leaves the field null instead of the initial
     * empty map.
     */
    public void setPluginFieldMap(Map<String, String> pluginFieldMap) {
        this.pluginFieldMap = pluginFieldMap;
    }

    public List<String> getRefEntityFields() {
        return refEntityFields;
    }

    /**
     * Replaces the list reference. A null list here makes the transfer util fail when it copies
     * the references.
     */
    public void setRefEntityFields(List<String> refEntityFields) {
        this.refEntityFields = refEntityFields;
    }

    public List<WarnCalFieldBo> getRefCalculateFields() {
        return refCalculateFields;
    }

    /**
     * Replaces the list reference. Callers that later change the passed list also change what this
     * field sees, because no copy is made.
     */
    public void setRefCalculateFields(List<WarnCalFieldBo> refCalculateFields) {
        this.refCalculateFields = refCalculateFields;
    }
}
