/*
 * For one warning scene, maps each base condition's unique rule value to the names of the scene's
 * schemes that use that condition with a non-empty selected value. It reads the name and
 * basecondition of every scheme in the scene, parses the JSON into WarnBaseConditionReturnVo, and
 * groups scheme names by getRuleValueUnique. A null or zero scene id, or any failure while reading
 * or parsing, gives an empty map.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.earlywarn.WarnBaseConditionBo;
import kd.hr.hrcs.common.model.earlywarn.vo.WarnBaseConditionReturnVo;

public class WarnCommonConditionUtils {

    private static final Log LOG = LogFactory.getLog(WarnCommonConditionUtils.class);

    /**
     * Example: schemes A and B both hold rule R with a selected value, and scheme C holds R with
     * an empty one, giving {R: [A, B]}. A scheme that lists R twice adds its name twice. The
     * returned map is mutable except in the empty cases.
     */
    @ExcludeFromJacocoGeneratedReport
    public static Map<String, List<String>> getReferCommonConditionToSchemeName(Long sceneId) {
        try {
            if (sceneId == null || sceneId == 0) {
                return Collections.emptyMap();
            }
            Map<String, List<String>> ruleValueUniqueToSchemeName = Maps.newHashMapWithExpectedSize(16);
            HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_warnscheme");
            // 查询场景下方案的名称和基础条件
            DynamicObject[] dbData = schemeHelper.queryOriginalArray(String.join(",", Lists.newArrayList("name", "basecondition")),
                    new QFilter[]{new QFilter("warnscene", "=", sceneId)});

            // 按基础条件标识汇总引用该条件的方案名称
            for (DynamicObject dy : dbData) {

                // Schemes without base condition text are skipped. A parsed value whose condition
                // list is null throws, and the catch then empties the whole result.
                String baseStr = dy.getString("basecondition");
                if (HRStringUtils.isNotEmpty(baseStr)) {

                    WarnBaseConditionReturnVo baseConditionVo = SerializationUtils.fromJsonString(baseStr, WarnBaseConditionReturnVo.class);
                    List<WarnBaseConditionBo> baseConditionBos = baseConditionVo.getBaseConditionBos();

                    for (WarnBaseConditionBo baseConditionBo : baseConditionBos) {

                        String ruleValueUnique = baseConditionBo.getRuleValueUnique();
                        String selectValue = baseConditionBo.getSelectValue();

                        // 仅返回有固化数据的基础条件
                        if (HRStringUtils.isNotEmpty(selectValue) && HRStringUtils.isNotEmpty(ruleValueUnique)) {
                            // putIfAbsent creates the list only for the first scheme with this
                            // rule. Its capacity is the number of schemes in the scene, the most
                            // one rule can collect without repeats.
                            ruleValueUniqueToSchemeName.putIfAbsent(ruleValueUnique, Lists.newArrayListWithExpectedSize(dbData.length));
                            List<String> schemeNames = ruleValueUniqueToSchemeName.get(ruleValueUnique);
                            if (schemeNames != null) {
                                schemeNames.add(dy.getString("name"));
                            }
                        }
                    }
                }
            }

            return ruleValueUniqueToSchemeName;
        } catch (Exception exception) {
            LOG.error("error:", exception);
            return Collections.emptyMap();
        }
    }
}
