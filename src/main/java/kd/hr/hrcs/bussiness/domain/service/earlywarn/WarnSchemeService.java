/*
 * Static helpers that read and maintain early-warning schemes, their message configuration rows
 * and message-table rows, and that flatten entity field trees into query-field lists.
 * getSceneRelSchemeNames loads every scheme of a scene. It reports a scheme when its stored base
 * condition has a selected value, or when its message title, body or conclusion holds a "[#alias]"
 * placeholder whose alias is one of the scene's query fields. One character scanner finds those
 * placeholders. Field-tree conversion walks depth-first, parent before children, and keeps only
 * nodes flagged as fields.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeBaseConditionConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeFieldConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnBaseConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.model.earlywarn.vo.WarnBaseConditionReturnVo;

public class WarnSchemeService implements WarnSchemeFieldConstants, WarnSchemeBaseConditionConstants {

    private static final HRBaseServiceHelper SCHEME_HELPER = new HRBaseServiceHelper("hrcs_warnscheme");

    /**
     * Message configuration rows point at their scheme through sourceid and are split by channel.
     */
    private static final HRBaseServiceHelper MSG_CONF_HELPER = new HRBaseServiceHelper("hrcs_warnmsgconf");

    /**
     * Message-table rows point at their scheme the same way, and each row carries a fieldseq used
     * for ordering.
     */
    private static final HRBaseServiceHelper MSG_TABLE_HELPER = new HRBaseServiceHelper("hrcs_warnmsgtable");

    public static DynamicObject[] getSceneRefSchemeDys(Object sceneId) {

        return SCHEME_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("warnscene", "=", sceneId)});
    }

    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] getSchemeMsgConfDys(Object[] schemeIds) {

        return MSG_CONF_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("sourceid", "in", schemeIds)});
    }

    public static DynamicObject[] querySchemeMsgTitle(Object[] schemeIds) {

        // Reads only title, owner and channel columns, so these rows carry no body or conclusion
        // text.
        return MSG_CONF_HELPER.queryOriginalArray("msgtitle,sourceid,channel",
                new QFilter[]{new QFilter("sourceid", "in", schemeIds)});
    }

    public static List<DynamicObject> getSchemeMsgTableDyList(Object schemeId) {

        DynamicObject[] msgTableDys = MSG_TABLE_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("sourceid", "=", schemeId)});
        // A null load result becomes an empty list, so callers can iterate without a check.
        if (msgTableDys == null) {

            return Collections.emptyList();
        }
        // Rows are sorted ascending by fieldseq; for example, seqs 3, 1, 2 come out as 1, 2, 3.
        return Arrays.stream(msgTableDys)
                .sorted(Comparator.comparingInt(x -> x.getInt("fieldseq")))
                .collect(Collectors.toList());
    }

    public static void deleteMsgConfAndTableByChannel(Object schemeId, List<String> retainChannelList) {

        // One filter pair serves both deletes: a row of this scheme is removed when its channel is
        // not in the retain list. With a retain list of [a, b], rows of channel c go and rows of a
        // and b stay.
        QFilter[] deleteQFilter = new QFilter[]{
                new QFilter("sourceid", "=", schemeId),
                new QFilter("channel", "not in", retainChannelList)
        };

        // The configuration delete and the table delete run separately, each through its own
        // helper.
        MSG_CONF_HELPER.deleteByFilter(deleteQFilter);

        MSG_TABLE_HELPER.deleteByFilter(deleteQFilter);
    }

    @ExcludeFromJacocoGeneratedReport
    public static List<String> getSceneRelSchemeNames(Object sceneId) {
        DynamicObject[] schemeDys = getSceneRefSchemeDys(sceneId);
        List<String> schemeNames = Lists.newArrayListWithExpectedSize(schemeDys.length);
        for (DynamicObject schemeDy : schemeDys) {
            // 检查基础条件是否引用场景
            Set<String> schemeDyBCRefFieldAlias = getSchemeDyBCRefFieldAlias(schemeDy);
            // The base-condition check runs first. A hit skips the message check, which costs a
            // load and a scene field query, and it also keeps the name from being added twice.
            if (!schemeDyBCRefFieldAlias.isEmpty()) {
                schemeNames.add(schemeDy.getString("name"));
                continue;
            }
            // 检查消息配置是否引用场景字段
            if (isSchemeDyMsgRefFieldAlias(schemeDy)) {
                schemeNames.add(schemeDy.getString("name"));
            }
        }
        return schemeNames;
    }

    @ExcludeFromJacocoGeneratedReport
    public static Set<String> getSchemeDyBCRefFieldAlias(DynamicObject schemeDy) {
        // Any condition with a non-empty select value counts. Its rule value is not compared with
        // the scene's fields here.
        Set<String> refFieldAlias = Sets.newHashSetWithExpectedSize(16);
        String baseConditionStr = schemeDy.getString("basecondition");
        // An empty or missing basecondition string gives an empty set, so the scheme is not
        // reported on this ground.
        if (HRStringUtils.isNotEmpty(baseConditionStr)) {
            WarnBaseConditionReturnVo baseConditionInfo = SerializationUtils.fromJsonString(baseConditionStr, WarnBaseConditionReturnVo.class);
            List<WarnBaseConditionBo> baseConditionBos = baseConditionInfo.getBaseConditionBos();
            if (CollectionUtils.isNotEmpty(baseConditionBos)) {
                for (WarnBaseConditionBo conditionBo : baseConditionBos) {
                    if (HRStringUtils.isNotEmpty(conditionBo.getSelectValue())) {
                        // The rule value goes in as is, so even a null rule value makes the set
                        // non-empty.
                        refFieldAlias.add(conditionBo.getRuleValue());
                    }
                }
            }
        }
        return refFieldAlias;
    }

    @ExcludeFromJacocoGeneratedReport
    public static Set<String> getMsgConfigRefFieldAlias(DynamicObject msgConfDy) {
        Set<String> refFieldAliasSet = Sets.newHashSetWithExpectedSize(16);
        // A null configuration gives an empty set rather than an error.
        if (msgConfDy == null) {
            return refFieldAliasSet;
        }
        // Aliases from the three texts are merged, and an alias used in several texts appears
        // once.
        refFieldAliasSet.addAll(getTextRefQueryField(msgConfDy.getString("msgtitle")));
        refFieldAliasSet.addAll(getTextRefQueryField(msgConfDy.getString("msgmain")));
        refFieldAliasSet.addAll(getTextRefQueryField(msgConfDy.getString("msgconclusion")));
        return refFieldAliasSet;
    }

    public static DynamicObject[] queryMsgTableCollection(Long sourceId, String sourceType, String channel) {
        QFilter qFilter = new QFilter("sourceid", "=", sourceId);
        QFilter typeQFilter = new QFilter("sourcetype", "=", sourceType);
        // A blank channel drops the channel filter, so rows of every channel for this source and
        // type come back. Either way, rows are ordered by fieldseq ascending.
        if (StringUtils.isNotBlank(channel)) {
            QFilter channelQFilter = new QFilter("channel", "=", channel);
            return new HRBaseServiceHelper("hrcs_warnmsgtable").query("channel,localeid,titleline,dataline,seqrule", new QFilter[]{qFilter, typeQFilter, channelQFilter}, "fieldseq ASC");
        }
        return new HRBaseServiceHelper("hrcs_warnmsgtable").query("channel,localeid,titleline,dataline,seqrule", new QFilter[]{qFilter, typeQFilter}, "fieldseq ASC");
    }

    public static List<WarnQueryFieldBo> getQueryFieldByEntity(String entityNumber) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        FieldDefineService service = new FieldDefineService();
        service.setShowHRPersonQuery(true);
        FieldTreeNode entityFiledBo = service.getEntityFiledBo(entityNumber, mainEntityType.getAlias(), true, null);
        List<FieldTreeNode> allFieldTreeNodes = Lists.newArrayListWithCapacity(10);
        // Collects the tree's field nodes in depth-first order, parent before its children.
        addFieldTreeNode(entityFiledBo, allFieldTreeNodes);

        List<WarnQueryFieldBo> queryFields = Lists.newArrayListWithExpectedSize(16);
        for (FieldTreeNode node : allFieldTreeNodes) {
            WarnQueryFieldBo queryFieldCommonBo = new WarnQueryFieldBo();
            queryFieldCommonBo.setEntityName(node.getEntityName());
            queryFieldCommonBo.setEntityNumber(node.getEntityNumber());
            queryFieldCommonBo.setFieldName(node.getName());
            queryFieldCommonBo.setFieldAlias(node.getFieldAlias());
            queryFieldCommonBo.setFieldPath(node.getFieldPath());
            queryFieldCommonBo.setValueType(node.getValueType());
            queryFieldCommonBo.setComplexType(node.getComplexType());
            queryFieldCommonBo.setControlType(node.getControlType());
            queryFieldCommonBo.setVirtualEntityField(false);
            queryFieldCommonBo.setBaseDataNum(node.getBaseDataNum());

            queryFields.add(queryFieldCommonBo);
        }
        return queryFields;
    }

    private static void addFieldTreeNode(FieldTreeNode node, List<FieldTreeNode> allFieldTreeNodes) {
        // Grouping nodes are walked, but only nodes flagged as fields are collected.
        if (node.getField()) {
            allFieldTreeNodes.add(node);
        }
        if (node.getChildren() == null) {
            return;
        }
        for (FieldTreeNode child : node.getChildren()) {
            addFieldTreeNode(child, allFieldTreeNodes);
        }
    }

    /**
     * 加载预警方案的消息配置，由预警场景服务获取场景的所有字段别名，
     * 消息标题、正文或结论中引用的查询字段只要有一个在这些字段别名里面，就是引用了
     */
    private static boolean isSchemeDyMsgRefFieldAlias(DynamicObject schemeDy) {
        DynamicObject[] msgConfDys = MSG_CONF_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("sourceid", "=", schemeDy.getPkValue())});
        // The scene's query fields are fetched for every scheme, even one that has no message
        // configuration.
        List<WarnQueryFieldBo> queryFieldBos = WarningSceneService.getInstance()
                .queryWarnQueryFieldsAndAssemble(schemeDy.getDynamicObject("warnscene"));
        Set<String> fieldAliasSet = queryFieldBos.stream()
                .map(QueryFieldCommonBo::getFieldAlias)
                .collect(Collectors.toSet());
        for (DynamicObject msgConfDy : msgConfDys) {
            String msgTitle = msgConfDy.getString("msgtitle");
            String msgMain = msgConfDy.getString("msgmain");
            String msgConclusion = msgConfDy.getString("msgconclusion");
            // Texts are checked in the order title, body, conclusion, and the first hit returns.
            if (checkTextHasQueryField(msgTitle, fieldAliasSet)) {
                return true;
            }
            if (checkTextHasQueryField(msgMain, fieldAliasSet)) {
                return true;
            }
            if (checkTextHasQueryField(msgConclusion, fieldAliasSet)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断文本中引用的查询字段是否在fieldAliasSet中，如果在其中没有一个，则返回false
     */
    private static boolean checkTextHasQueryField(String text, Set<String> fieldAliasSet) {
        // With no text or an empty alias set nothing can match, so the text is not parsed.
        if (HRStringUtils.isEmpty(text) || fieldAliasSet.isEmpty()) {
            return false;
        }
        Set<String> textRefQueryField = getTextRefQueryField(text);
        for (String queryFieldAlias : textRefQueryField) {
            if (fieldAliasSet.contains(queryFieldAlias)) {
                return true;
            }
        }
        return false;
    }

    @ExcludeFromJacocoGeneratedReport
    private static Set<String> getTextRefQueryField(String text) {
        // A single pass over the text: a '[' directly followed by '#' opens a placeholder, the
        // characters up to the next ']' form the alias, and that ']' closes it. For example, "Dear
        // [#name], due [#date]" gives {name, date}.
        Set<String> refQueryFields = Sets.newHashSetWithExpectedSize(0);
        if (HRStringUtils.isEmpty(text)) {
            return refQueryFields;
        }
        StringBuilder fieldBuilder = new StringBuilder();
        boolean findLeftBracket = false;
        boolean findAllLeftKey = false;
        int leftBracketIndex = 0;
        for (int index = 0; index < text.length(); index++) {
            char charValue = text.charAt(index);

            // Every '[' outside a placeholder sets leftBracketIndex. A '[' inside one is ignored
            // and never becomes part of an alias.
            if (charValue == '[') {
                if (!findAllLeftKey) {
                    findLeftBracket = true;
                    leftBracketIndex = index;
                }
            } else if (charValue == '#' && findLeftBracket && (leftBracketIndex + 1 == index)) {
                findAllLeftKey = true;
            } else if (charValue == ']' && findAllLeftKey) {
                findAllLeftKey = false;
                findLeftBracket = false;
                refQueryFields.add(fieldBuilder.toString());
                fieldBuilder = new StringBuilder();
            } else if (findAllLeftKey) {
                // Inside a placeholder every character except brackets is kept, including a second
                // '#'.
                fieldBuilder.append(charValue);
            }
        }
        return refQueryFields;
    }


    public static WarnJoinEntityBo getBizObjJoinEntityBo(String entityNumber) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        WarnJoinEntityBo entityCommonBo = new WarnJoinEntityBo();
        // The main entity uses its number as its alias, index 0, type "main" and long number "0".
        entityCommonBo.setEntityAlias(entityNumber);
        entityCommonBo.setEntityNumber(entityNumber);
        entityCommonBo.setDisplayName(dataEntityType.getDisplayName().getLocaleValue());
        entityCommonBo.setVirtualEntity(false);
        entityCommonBo.setIndex(0);
        entityCommonBo.setType("main");
        entityCommonBo.setLongNumber("0");
        return entityCommonBo;
    }

    public static List<WarnQueryFieldBo> transFieldTreeNodeToQueryField(List<FieldTreeNode> fieldTreeNodes) {
        // A null input gives a new empty list. Null or empty children lists are simply not
        // visited.
        if (fieldTreeNodes == null) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<WarnQueryFieldBo> warnQueryFieldBos = Lists.newArrayListWithExpectedSize(fieldTreeNodes.size());
        for (FieldTreeNode fieldTreeNode : fieldTreeNodes) {
            // Non-field nodes are skipped, but their children are still converted.
            if (fieldTreeNode.getField()) {
                WarnQueryFieldBo warnQueryFieldBo = new WarnQueryFieldBo();
                warnQueryFieldBo.setFieldName(fieldTreeNode.getName());
                // The field number is filled from the field alias, so both carry the same value.
                warnQueryFieldBo.setFieldNumber(fieldTreeNode.getFieldAlias());
                warnQueryFieldBo.setEntityNumber(fieldTreeNode.getEntityNumber());
                warnQueryFieldBo.setEntityName(fieldTreeNode.getEntityName());
                warnQueryFieldBo.setFieldAlias(fieldTreeNode.getFieldAlias());
                warnQueryFieldBo.setFieldPath(fieldTreeNode.getFieldPath());
                warnQueryFieldBo.setValueType(fieldTreeNode.getValueType());
                warnQueryFieldBo.setComplexType(fieldTreeNode.getComplexType());
                warnQueryFieldBo.setControlType(fieldTreeNode.getControlType());
                warnQueryFieldBo.setBaseDataNum(fieldTreeNode.getBaseDataNum());
                warnQueryFieldBo.setBaseDataIdType(fieldTreeNode.getBaseDataIdType());
                warnQueryFieldBos.add(warnQueryFieldBo);
            }
            List<FieldTreeNode> children = fieldTreeNode.getChildren();
            if (children != null && !children.isEmpty()) {
                // Child results follow right after their parent, in the same order
                // addFieldTreeNode gives. Unlike getQueryFieldByEntity, this path also sets the
                // base data id type and leaves the virtual-entity flag unset.
                warnQueryFieldBos.addAll(transFieldTreeNodeToQueryField(children));
            }
        }
        return warnQueryFieldBos;
    }
}
