/*
 * Exercises WarnObjComUtils, WarnObjUtils and WarnCommonConditionUtils against data loaded from
 * config-services.sql. The first test fills the warning-template form's permission grid on a bare
 * model and view. It then relabels a grid column through a plug-in attached to the same view. The
 * later tests check which candidate aliases each reference scan reports as used, and how a
 * scheme's query fields are built. They also check how field aliases resolve to properties, and
 * which schemes fix a value for a common condition.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.TestData;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

class WarnObjComUtilsTest {

    @BeforeAll
    static void data() throws Exception {
        TestData.load("src/test/resources/h9/config-services.sql");
    }

    @Test
    void theTemplateFormsPermissionGridHoldsARowPerKeptDimensionAndOneForTheMainOrganisation() {
        AbstractFormDataModel model = new AbstractFormDataModel("hrcs_warnobjtpl") {
        };
        FormView view = new FormView(model);
        // One entry row exists before the call, yet afterwards the grid holds exactly three. So
        // the call rebuilds the entry rather than appending to it.
        model.batchCreateNewEntryRow("warnpermentryentity", 1);
        WarnObjComUtils.changeWarnFormEntityEntry(model, view.getPageCache(), view, "h9_staff", "org", null);
        List<DynamicObject> rows = model.getEntryEntity("warnpermentryentity");
        // The two dimension rows, 9901 and 9902, come first. The main-organisation row,
        // hbss_hrbucafunc id 1, comes last.
        assertEquals(List.of("hrcs_dimension/9901/H9 HR team", "hrcs_dimension/9902/H9 admin organisation", "hbss_hrbucafunc/1/Business unit"),
                rows.stream().map(r -> r.get("warnpermtype") + "/" + r.get("warndataperm") + "/" + r.getLocaleString("datapermname").getLocaleValue())
                        .collect(Collectors.toList()));
        // The page cache keys the same three ids. Entry 1 records the organisation field passed
        // in, org, and entry 9902 records its entity type.
        JSONObject cached = JSONObject.parseObject(view.getPageCache().get("warndataperm"));
        assertEquals(Set.of("9901", "9902", "1"), cached.keySet());
        assertEquals("org", cached.getJSONObject("1").getString("hbss_hrbucafunc"));
        assertEquals("haos_adminorghr", cached.getJSONObject("9902").getString("entitytype"));
        // Only the permission entry is reported as updated on the view.
        assertEquals(List.of("warnpermentryentity"), view.getUpdatedKeys());

        AbstractBasePlugIn plugIn = new AbstractBasePlugIn() {
        };
        plugIn.setView(view);
        // The header of the datapermname column becomes the prefix followed by datapermname.
        WarnObjComUtils.setDataPermHeader(plugIn, "Staff: ");
        LocaleString header = (LocaleString) ((EntryGrid) view.getControl("warnpermentryentity")).getColumnProperty("datapermname", "header");
        assertEquals("Staff: datapermname", header.getLocaleValue());
    }

    @Test
    void theReferenceScansReturnOnlyTheCandidatesTheirSourcesUse() {
        // Of the two rule values, only h9_staff.dept is a used candidate. lv.days is a candidate
        // that nothing uses, and lv.type is used but is not a candidate.
        assertEquals(Set.of("h9_staff.dept"), WarnObjComUtils.getDelCommonConditionRefFieldAlias(
                "[{\"ruleValue\":\"h9_staff.dept\"},{\"ruleValue\":\"lv.type\"}]", Set.of("h9_staff.dept", "lv.days")));
        // A null source gives an empty set rather than an error.
        assertTrue(WarnObjComUtils.getDelCommonConditionRefFieldAlias(null, Set.of("lv.days")).isEmpty());

        WarnQueryFieldBo days = new WarnQueryFieldBo();
        days.setFieldAlias("lv.days");
        WarnQueryFieldBo type = new WarnQueryFieldBo();
        type.setFieldAlias("lv.type");
        String compared = "{\"conditionExpressStr\":\"T01\",\"conditionList\":[{\"param\":\"lv.number\",\"operators\":\"equal\","
                + "\"value\":\"lv.days\",\"valueType\":\"1\"}]}";
        // The value with valueType 1 names lv.days, which is found. The param lv.number is not a
        // candidate, and lv.type is unused. The set and list forms agree.
        assertEquals(Set.of("lv.days"), WarnObjComUtils.getDataFilterRefField(compared, Set.of(days, type)));
        assertEquals(Set.of("lv.days"), WarnObjComUtils.getDataFilterRefFieldAlias(compared, List.of(days, type)));

        Set<Long> refIds = new HashSet<>();
        // refIds collects the ids that use a candidate: 9400 does, and 9300 does not.
        assertEquals(Set.of("h9_staff.name"), WarnObjComUtils.getRelationField(Set.of("h9_staff.name", "lv.days"), Set.of(9400L, 9300L), refIds));
        assertEquals(Set.of(9400L), refIds);
        // Cleared because the next call adds to the same set.
        refIds.clear();
        Set<String> candidates = new HashSet<>(Set.of("h9_staff.name", "lv.days", "lv.number"));
        // Found aliases are removed from candidates, leaving lv.number. 9350 uses none of the
        // candidates.
        assertEquals(Set.of("h9_staff.name", "lv.days"), WarnObjComUtils.getDelMsgRefFieldAlias(Set.of(9400L, 9350L), refIds, candidates));
        assertEquals(Set.of(9400L), refIds);
        assertEquals(Set.of("lv.number"), candidates);
        // Of h9_staff.org and h9_staff.org.name, only h9_staff.org.name is reported. This call's
        // additions to refIds are not checked.
        assertEquals(Set.of("h9_staff.org.name"), WarnObjComUtils.getDelMsgRefFieldAlias(Set.of(9370L), refIds, new HashSet<>(Set.of("h9_staff.org", "h9_staff.org.name"))));
    }

    @Test
    void aSchemesFieldsComeFromItsSceneOrItsBusinessObjectAndAliasesResolveThroughReferences() {
        HRBaseServiceHelper schemes = new HRBaseServiceHelper("hrcs_warnscheme");
        // Scheme 9400 takes its fields from its scene. The alias lv.gone yields no field and is
        // dropped.
        List<WarnQueryFieldBo> sceneFields = WarnObjUtils.getWarnQueryFieldBos(schemes.loadSingle(9400L), Set.of("h9_staff.org.name", "lv.days", "lv.gone"));
        assertEquals(Set.of("h9_staff.org.name", "lv.days"), sceneFields.stream().map(WarnQueryFieldBo::getFieldAlias).collect(Collectors.toSet()));
        // Scheme 9800 takes its fields from its business object, where staff.name is base data of
        // h9_staff with a long id.
        List<WarnQueryFieldBo> entityFields = WarnObjUtils.getWarnQueryFieldBos(schemes.loadSingle(9800L), Set.of("h9_leave.staff.name", "h9_leave.days"));
        assertEquals(2, entityFields.size());
        WarnQueryFieldBo staffName = entityFields.stream().filter(f -> f.getFieldAlias().endsWith("staff.name")).findFirst().get();
        assertEquals("h9_staff", staffName.getBaseDataNum());
        assertEquals("long", staffName.getBaseDataIdType());

        MainEntityTypeUtil util = new MainEntityTypeUtil();
        // staff.dept follows the staff reference of h9_leave to the FDEPT column.
        assertEquals("FDEPT", ((DynamicProperty) WarnObjUtils.parseFieldAliasGetProperty("h9_leave", "staff.dept", util)).getAlias());
        // A leading h9_leave. entity name is accepted.
        assertNotNull(WarnObjUtils.parseFieldAliasGetProperty("h9_leave", "h9_leave.staff.org.name", util));
        // The path other.days resolves to FDAYS.
        assertEquals("FDAYS", ((DynamicProperty) WarnObjUtils.parseFieldAliasGetProperty("h9_leave", "other.days", util)).getAlias());
        // name yields no property on h9_leave, so the result is null.
        assertNull(WarnObjUtils.parseFieldAliasGetProperty("h9_leave", "name", util));
        // h9_unithead.dept resolves from h9_unit to FDEPT.
        assertEquals("FDEPT", ((DynamicProperty) WarnObjUtils.parseFieldAliasGetProperty("h9_unit", "h9_unithead.dept", util)).getAlias());
    }

    @Test
    void commonConditionsMapToTheSchemesThatFixAValueForThem() {
        // Condition 9100 maps the key dept to the scheme H9 digest. Id 0 matches nothing and gives
        // an empty map.
        assertEquals(Map.of("dept", List.of("H9 digest")), WarnCommonConditionUtils.getReferCommonConditionToSchemeName(9100L));
        assertTrue(WarnCommonConditionUtils.getReferCommonConditionToSchemeName(0L).isEmpty());
    }
}
