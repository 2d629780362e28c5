/*
 * Exercises WarnObjTplService against the rows of config-services.sql. It reads template 9000's
 * join entities, relations and query fields, the form helpers that parse page-cache JSON and step
 * through tabs, and the reference checks that gather which template fields scenes and schemes
 * still use. Every test goes through the one instance held in SERVICE. The data script is loaded
 * once per run, so rows written by any test class are seen by the others. The reference methods
 * fill collections the caller owns: getWarnSceneFields gathers every kind of use, while the check
 * methods stop at the first kind they find.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.TestData;
import kd.bos.form.FormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneControlSceneEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnObjTplBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

class WarnObjTplServiceTest {

    private static final WarnObjTplService SERVICE = WarnObjTplService.getInstance();

    @BeforeAll
    static void data() throws Exception {
        // TestData.load runs a script only the first time any class asks for that path, so the
        // other service tests reuse these same rows, including whatever they changed.
        TestData.load("src/test/resources/h9/config-services.sql");
    }

    /**
     * Indexes template 9000's assembled query fields by alias; Collectors.toMap throws on a
     * duplicate alias, so a template listing an alias twice fails every test that uses this
     * helper.
     */
    private static Map<String, WarnQueryFieldBo> fieldsByAlias() {
        return SERVICE.queryAndAssembleQueryFields(9000L, true).stream().collect(Collectors.toMap(WarnQueryFieldBo::getFieldAlias, f -> f));
    }

    @Test
    void aTemplatesJoinEntitiesComeBackAssembledWithTheirLongNumbers() {
        // Joins come back with the main entity lv first, long number 0, and its two children
        // numbered 0!1 and 0!2 under it; the second staff join has its own alias h9_staffδ1.
        List<WarnJoinEntityBo> joins = SERVICE.queryAndAssembleJoinEntities(9000L, true);
        assertEquals(List.of("lv", "h9_staff", "h9_staffδ1"), joins.stream().map(WarnJoinEntityBo::getEntityAlias).collect(Collectors.toList()));
        assertEquals(List.of("0", "0!1", "0!2"), joins.stream().map(WarnJoinEntityBo::getLongNumber).collect(Collectors.toList()));
        // With the flag true each bean carries its stored row id as a string; the third join is
        // row 9003.
        assertEquals("9003", joins.get(2).getId());
        // With the flag false the assembled beans carry no id.
        assertNull(SERVICE.queryAndAssembleJoinEntities(9000L, false).get(0).getId());
    }

    @Test
    void relationsKeepTheRightSideTheirTypeAndFieldsTheirBaseData() {
        // Index 1 is the template's second relation, the one whose join alias is h9_staffδ1.
        WarnEntityRelationBo approver = SERVICE.queryAndAssembleEntityRelations(9000L, true).get(1);
        assertEquals("h9_staffδ1", approver.getJoinEntityAlias());
        // A condition compares either with a right-side field (rightProp set, rightPropVal null)
        // or with a constant (the reverse), and the two are kept apart rather than folded into one
        // value.
        JoinConditionBo byField = approver.getConditions().get(0);
        JoinConditionBo byValue = approver.getConditions().get(1);
        assertEquals("id", byField.getRightProp());
        assertNull(byField.getRightPropVal());
        assertEquals("sick", byValue.getRightPropVal());
        assertNull(byValue.getRightProp());

        // The base-data number comes through from the field tree: org.name on the staff join
        // resolves to bos_org.
        assertEquals("bos_org", fieldsByAlias().get("h9_staff.org.name").getBaseDataNum());
        // Only aliases the template has are returned: lv.gone is not one of its fields and is
        // dropped without an error.
        assertEquals(List.of("lv.days"), SERVICE.queryAndAssembleQueryFieldsByFieldAlias(9000L, Set.of("lv.days", "lv.gone"), false)
                .stream().map(WarnQueryFieldBo::getFieldAlias).collect(Collectors.toList()));
    }

    @Test
    void theFormReadsTemplatesByStateTheAppsCloudItsCachedFieldsAndTheNextTab() {
        // The enable state is passed as a string; with 0 the list holds the H9 calc template and
        // not the H9 leave requests template.
        List<String> disabled = SERVICE.queryFields("0").stream().map(WarnObjTplBo::getName).collect(Collectors.toList());
        assertTrue(disabled.contains("H9 calc") && !disabled.contains("H9 leave requests"), disabled.toString());
        assertEquals("h9cloud", SERVICE.getCloudNmuByAppNum("h9_app"));
        // An app number with no match gives the empty string rather than null.
        assertEquals("", SERVICE.getCloudNmuByAppNum("h9_no_app"));
        // Template 9000 is used by at least one scene and 9001 by none.
        assertTrue(SERVICE.isWarnObjRefByScene(9000L));
        assertFalse(SERVICE.isWarnObjRefByScene(9001L));

        // The service reads its field lists as JSON strings from this view's page cache.
        FormView view = new FormView(null);
        // Nothing cached under queryFields gives an empty list rather than an error.
        assertTrue(SERVICE.getCacheQueryFields(view, true).isEmpty());
        view.getPageCache().put("queryFields", "[{\"fieldAlias\":\"lv.staff.id\",\"fieldPath\":\"h9_leave.staff.id\"},"
                + "{\"fieldAlias\":\"lv.days\",\"fieldPath\":\"h9_leave.days\"}]");
        assertEquals(2, SERVICE.getCacheQueryFields(view, false).size());
        assertEquals("lv.days", SERVICE.getCacheQueryFields(view, true).get(0).getFieldAlias());
        // Only entries marked selected survive the true flag: of a (selected) and b (not), one is
        // left.
        view.getPageCache().put("calculateFields", "[{\"fieldNumber\":\"a\",\"selected\":true},{\"fieldNumber\":\"b\",\"selected\":false}]");
        assertEquals(1, SERVICE.getCacheCalculateFields(view, true).size());

        // getNextTab gives the key of the item after the current one in insertion order; from
        // fieldpage that is permpage, and after the last item it gives null.
        Tab tab = new Tab("tabap");
        for (String page : List.of("basepage", "fieldpage", "permpage")) {
            tab.addItem(new Control(page));
        }
        tab.setCurrentTab("fieldpage");
        assertEquals("permpage", SERVICE.getNextTab(tab));
        tab.setCurrentTab("permpage");
        assertNull(SERVICE.getNextTab(tab));
    }

    @Test
    void fieldsStillUsedByTheTemplatesScenesAndSchemesAreReportedByKindWithTheScenesNames() {
        // Caller-owned outputs: names of scenes that use a field, aliases grouped by kind of use,
        // and the ids of the template's scenes.
        Set<String> names = new HashSet<>();
        Set<String> aliases = new HashSet<>(Set.of("lv.number", "lv.days", "lv.type", "h9_staff.dept", "h9_staff.name", "h9_staffδ1.name"));
        Map<WarnSceneControlSceneEnum, Set<String>> refs = new HashMap<>();
        Set<Long> sceneIds = new HashSet<>();
        // One alias can land under several kinds: lv.days is recorded as a scene data filter and a
        // scene calculated field, and later as a message scheme field.
        SERVICE.getWarnSceneFields(9000L, names, aliases, SERVICE.queryAndAssembleQueryFields(9000L, true), refs, sceneIds);
        assertEquals(Set.of(9100L, 9200L), sceneIds);
        assertEquals(Set.of("lv.days", "lv.type"), refs.get(WarnSceneControlSceneEnum.SCENE_DATA_FILTER));
        assertEquals(Set.of("h9_staff.dept"), refs.get(WarnSceneControlSceneEnum.COMMON_CONDITION));
        assertEquals(Set.of("h9_staffδ1.name"), refs.get(WarnSceneControlSceneEnum.MSG_SCENE));
        assertEquals(Set.of("lv.days"), refs.get(WarnSceneControlSceneEnum.SCENE_CALC_FIELD));
        assertEquals(Set.of("H9 sick leave"), names);

        // getWarnSchemeFields reads the schemes of the scene ids gathered just above, so it has to
        // run after getWarnSceneFields; it adds its own kinds to the same refs map.
        SERVICE.getWarnSchemeFields(aliases, refs, sceneIds);
        assertEquals(Set.of("h9_staff.name"), refs.get(WarnSceneControlSceneEnum.RC_RELATION_SCHEME));
        assertEquals(Set.of("h9_staff.name", "lv.days"), refs.get(WarnSceneControlSceneEnum.MSG_SCHEME));
    }

    @Test
    void theChecksStopAtTheFirstKindOfReferenceFound() {
        Map<String, WarnQueryFieldBo> fields = fieldsByAlias();
        Map<WarnSceneControlSceneEnum, Set<String>> refs = new HashMap<>();
        Set<Long> sceneIds = new HashSet<>();
        // lv.type is a data-filter reference, so only DATA_FILTER is recorded and sceneIds stays
        // empty: the check returns before it reads any scene.
        SERVICE.checkWarnSceneFields(9000L, new HashSet<>(), new HashSet<>(Set.of("lv.type", "h9_staffδ1.name")),
                Set.of(fields.get("lv.type"), fields.get("h9_staffδ1.name")), refs, sceneIds);
        assertEquals(Map.of(WarnSceneControlSceneEnum.DATA_FILTER, Set.of("lv.type")), refs);
        assertTrue(sceneIds.isEmpty());

        refs.clear();
        // Without a data-filter hit the check goes on to the scenes, fills their ids and stops at
        // the message-scene reference; lv.number is not reported.
        SERVICE.checkWarnSceneFields(9000L, new HashSet<>(), new HashSet<>(Set.of("h9_staffδ1.name", "lv.number")),
                Set.of(fields.get("h9_staffδ1.name"), fields.get("lv.number")), refs, sceneIds);
        assertEquals(Map.of(WarnSceneControlSceneEnum.MSG_SCENE, Set.of("h9_staffδ1.name")), refs);
        assertEquals(Set.of(9100L, 9200L), sceneIds);

        refs.clear();
        // The sceneIds filled above are reused; h9_staff.name hits a receiver-relation scheme
        // first, so MSG_SCHEME is not recorded even though message schemes use that alias too.
        SERVICE.checkWarnSchemeFields(new HashSet<>(), new HashSet<>(Set.of("h9_staff.name", "lv.days")), refs, sceneIds);
        assertEquals(Map.of(WarnSceneControlSceneEnum.RC_RELATION_SCHEME, Set.of("h9_staff.name")), refs);
        refs.clear();
        // lv.days is used by no receiver-relation scheme, so the check reaches the message
        // schemes.
        SERVICE.checkWarnSchemeFields(new HashSet<>(), new HashSet<>(Set.of("lv.days")), refs, sceneIds);
        assertEquals(Map.of(WarnSceneControlSceneEnum.MSG_SCHEME, Set.of("lv.days")), refs);
    }
}
