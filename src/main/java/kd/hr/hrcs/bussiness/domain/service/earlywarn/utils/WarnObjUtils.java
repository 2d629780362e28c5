/*
 * Resolves dotted warning-object field aliases to entity property metadata, and gathers the
 * query-field descriptors that a warning scheme refers to. parseFieldAliasGetProperty walks at
 * most the last three segments of an alias through basedata properties, using getBaseRefProp for
 * each step. When no path matches, it falls back to a top-level field named by the last segment.
 * getWarnQueryFieldBos picks where query fields come from using the scheme's warntype, and for
 * business objects it adds the basedata number and key type to the referenced fields.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

import org.apache.commons.lang3.StringUtils;

/**
 *  预警对象主要工具类
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjUtils {

    private static final Log LOG = LogFactory.getLog(WarnObjUtils.class);

    /**
     * 解析字段别名返回MainEntityType的字段对象
     *
     * @param entityNumber 实体编码
     * @param fieldAlias 字段别名
     * @param entityTypeUtil 业务实体工具类
     * @return MainEntityType的字段对象property
     */
    @ExcludeFromJacocoGeneratedReport
    public static IDataEntityProperty parseFieldAliasGetProperty(String entityNumber, String fieldAlias, MainEntityTypeUtil entityTypeUtil) {
        MainEntityType dataEntityType = entityTypeUtil.getMainEntityType(entityNumber);
        // When the alias starts with entityNumber and a dot, everything up to and including the
        // first dot is dropped; for example, entity "p" and alias "p.dept.name" become "dept.name".
        if (fieldAlias.startsWith(entityNumber + ".")) {
            fieldAlias = fieldAlias.substring(fieldAlias.indexOf(".") + 1);
        }
        String[] aliasArr = fieldAlias.split("\\.");
        // 单层字段 直接返回
        if (aliasArr.length == 1) {
            // A single segment is looked up directly among the top-level fields, and the result
            // may be null.
            return dataEntityType.getAllFields().get(fieldAlias);
        }
        // 最后一个元素
        String fieldName = aliasArr[aliasArr.length - 1];
        // With three or more segments only the last three count. For "a.b.c": if a is basedata, b
        // must be a basedata property inside a, and c is then looked up in b; otherwise b itself
        // must be a top-level basedata field, and c is looked up in it.
        if (aliasArr.length > 2) {
            // 倒数第三个
            String lastThird = aliasArr[aliasArr.length - 3];
            // 倒数第二个
            String lastSecond = aliasArr[aliasArr.length - 2];
            IDataEntityProperty parentProp = dataEntityType.getAllFields().get(lastThird);
            if (parentProp instanceof BasedataProp) {
                Optional<IDataEntityProperty> anyRefProp = getBaseRefProp(parentProp, lastSecond, true);
                if (anyRefProp.isPresent()) {
                    IDataEntityProperty lastSecondProp = anyRefProp.get();
                    if (lastSecondProp instanceof BasedataProp) {
                        anyRefProp = getBaseRefProp(lastSecondProp, fieldName, false);
                        if (anyRefProp.isPresent()) {
                            return anyRefProp.get();
                        }
                    }
                }
            } else {
                IDataEntityProperty lastSecondProp = dataEntityType.getAllFields().get(lastSecond);
                if (lastSecondProp instanceof BasedataProp) {
                    parentProp = dataEntityType.getAllFields().get(lastSecond);
                    Optional<IDataEntityProperty> anyRefProp = getBaseRefProp(parentProp, fieldName, false);
                    if (anyRefProp.isPresent()) {
                        return anyRefProp.get();
                    }
                }
            }
        } else {
            // 两层，解析第一个字段 → 基础资料字段
            IDataEntityProperty parentProp = dataEntityType.getAllFields().get(aliasArr[0]);
            if (parentProp instanceof BasedataProp) {
                // 基础资料的属性集合
                List<IDataEntityProperty> relProps = ((BasedataProp) parentProp).getComplexType().getProperties();
                // 第二个字段
                String subBaseDataPropNum = aliasArr[1];
                IDataEntityProperty anyRefProp = null;
                for (IDataEntityProperty relProp : relProps) {
                    if (subBaseDataPropNum.equals(relProp.getName())) {
                        anyRefProp = relProp;
                        break;
                    }
                }
                if (anyRefProp != null) {
                    return anyRefProp;
                }
            }
        }
        // Fallback whenever no path matched: the last segment is looked up among the top-level
        // fields, which may return a top-level property with the same name, or null.
        return dataEntityType.getAllFields().get(fieldName);
    }

    /**
     * parentPop must be a BasedataProp because of the cast. When needBaseProp is true, a name
     * match that is not itself a BasedataProp is skipped and the scan continues, so the result is
     * the first matching basedata property.
     */
    @ExcludeFromJacocoGeneratedReport
    private static Optional<IDataEntityProperty> getBaseRefProp(IDataEntityProperty parentPop, String refPropField, boolean needBaseProp) {
        List<IDataEntityProperty> relProps=((BasedataProp) parentPop).getComplexType().getProperties();
        for (IDataEntityProperty relProp : relProps) {
            if (refPropField.equals(relProp.getName())) {
                if (needBaseProp) {
                    if (relProp instanceof BasedataProp) {
                        return Optional.of(relProp);
                    } else {
                        continue;
                    }
                }
                return Optional.of(relProp);
            }
        }
        return Optional.empty();
    }

    /**
     * 获取预警对象中被引用的预警字段 < WarnQueryFieldBo >
     * @param warnScheme      预警方案对象
     * @param refFieldAliasSet 预警对象中引用的字段Alias
     * @return 预警对象中被引用的预警字段 < WarnQueryFieldBo >
     */
    public static List<WarnQueryFieldBo> getWarnQueryFieldBos( DynamicObject warnScheme, Set<String> refFieldAliasSet) {
        List<WarnQueryFieldBo> warnQueryFieldBoList;
        // 获取业务对象类型
        if (StringUtils.equalsIgnoreCase(warnScheme.getString("warntype"), "bizobj")){
            DynamicObject bizObjDy = warnScheme.getDynamicObject("warnbizobj");
            // 获取业务对象的查询字段
            warnQueryFieldBoList = WarnSchemeService.getQueryFieldByEntity(bizObjDy.getString("number"));

            warnQueryFieldBoList = warnQueryFieldBoList.stream()
                                                       .filter(field -> refFieldAliasSet.contains(field.getFieldAlias()))
                                                       .map(field -> {
                                                        // Basedata-typed fields get baseDataNum and pkType
                                                        // set on the same objects that are returned, so the
                                                        // caller receives fields that are already filled in.
                                                        if(AnalyseObjectUtil.isBaseDataType(field.getComplexType())) {
                                                            Map<String, String> baseDataNumAndPkType = AnalyseObjectUtil.parseFieldAliasGetBaseDataNumAndPkType(field.getEntityNumber(), field.getFieldAlias(), new MainEntityTypeUtil());
                                                            field.setBaseDataNum(baseDataNumAndPkType.get("baseDataNum"));
                                                            field.setBaseDataIdType(baseDataNumAndPkType.get("pkType"));
                                                        }
                                                        return field;
                                                     }).collect(Collectors.toList());
        } else if (StringUtils.equalsIgnoreCase(warnScheme.getString("warntype"), "scene")){
            // 查询场景
            DynamicObject sceneDy = warnScheme.getDynamicObject("warnscene");
            // 获取查询场景的查询字段
            warnQueryFieldBoList = WarningSceneService.getInstance().querySceneQueryFieldsByFieldAliasAndAssemble(sceneDy, refFieldAliasSet);
        } else {
            // Any other warntype, including null, gives an empty list.
            warnQueryFieldBoList = Collections.emptyList();
        }
        return warnQueryFieldBoList;
    }
}
