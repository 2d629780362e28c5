/*
 * Tests WarnCalcFieldService and CalFieldHelper on config-services.sql. The service saves a
 * scene's calculated fields from page-cache JSON, loads them back with their references linked,
 * and refuses to delete a field that another one uses. It also merges a template's fields into a
 * scene's list. The helper builds the field lists shown to the expression editor. Saves write
 * T_HRCS_WARNCALFIELD in the shared database, so scenes 9600, 9610, 9690 and 9560 keep what each
 * test wrote. Both tests on scene 9610 therefore reload its list first instead of assuming a
 * state.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.TestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

class WarnCalcFieldServiceTest {

    private static final WarnCalcFieldService SERVICE = WarnCalcFieldService.getInstance();

    @BeforeAll
    static void data() throws Exception {
        TestData.load("src/test/resources/h9/config-services.sql");
    }

    private static DynamicObject scene(long id) {
        // The load methods take the scene row, not its id, so each test loads it through the
        // hrcs_warnscene entity.
        return new HRBaseServiceHelper("hrcs_warnscene").loadSingle(id);
    }

    /**
     * Field numbers in list order, so the assertions check order as well as content.
     */
    private static List<String> numbers(List<WarnCalFieldBo> fields) {
        return fields.stream().map(WarnCalFieldBo::getFieldNumber).collect(Collectors.toList());
    }

    @Test
    void calculatedFieldsSavedForASceneLoadBackLinkedAndOneStillReferencedIsNotDeleted() {
        FormView view = new FormView(null);
        // weeks refers to the entity field lv.days, while islong refers to weeks only by its
        // number, so the save has to resolve that number to the saved weeks field.
        view.getPageCache().put("calculateFields", "[{\"fieldName\":{\"zh_CN\":\"Weeks\"},\"fieldNumber\":\"weeks\",\"expr\":\"lv.days / 5\","
                + "\"source\":\"warnfield\",\"selected\":true,\"index\":1,\"refEntityFields\":[\"lv.days\"]},"
                + "{\"fieldName\":{\"zh_CN\":\"Long\"},\"fieldNumber\":\"islong\",\"expr\":\"weeks > 2\",\"source\":\"warnfield\","
                + "\"selected\":true,\"index\":2,\"refCalculateFields\":[{\"fieldNumber\":\"weeks\"}]}]");
        // The first argument false treats 9600 as a scene not yet in use; the JSON goes through
        // getCacheCalculateFields with false, so both fields are passed whatever their selection.
        SERVICE.saveCalFieldsForScene(false, 9600L, WarnObjTplService.getInstance().getCacheCalculateFields(view, false));

        List<WarnCalFieldBo> loaded = SERVICE.loadAllFieldCalFieldsBySourceIdForBo(9600L, true, true);
        assertEquals(List.of("weeks", "islong"), numbers(loaded));
        assertEquals(List.of("lv.days"), loaded.get(0).getRefEntityFields());
        // The reference points at the same instance in the list, not a copy, so a change made to
        // weeks is seen through islong.
        assertSame(loaded.get(0), loaded.get(1).getRefCalculateFields().get(0));
        assertEquals("lv.days / 5", loaded.get(0).getExpr());

        StringBuilder error = new StringBuilder();
        // A field that another field in the list refers to is not deleted; the reason goes into
        // error and names the referring field's display name, Long.
        assertFalse(SERVICE.deleteCalField("weeks", loaded, error));
        assertEquals("删除失败，该计算字段被Long计算字段引用。", error.toString());
        // islong has no referrers, so it is removed from the passed list in place, leaving only
        // weeks.
        assertTrue(SERVICE.deleteCalField("islong", loaded, error));
        assertEquals(List.of("weeks"), numbers(loaded));
    }

    @Test
    void aSceneTakesTheTemplatesSelectedFieldsAndOneCopyOfAFieldBothDefine() {
        // Scene 9620 draws on template 9500: with true the result is TPL_TOTAL, and with false it
        // is tpl_total, whose source id stays 9500.
        assertEquals(List.of("TPL_TOTAL"), numbers(SERVICE.loadSceneAllFieldCalFieldsBySourceId(scene(9620L), true)));
        List<WarnCalFieldBo> templateKept = SERVICE.loadSceneAllFieldCalFieldsBySourceId(scene(9620L), false);
        assertEquals(List.of("tpl_total"), numbers(templateKept));
        assertEquals("9500", templateKept.get(0).getSourceId());
        // The ForBo load lists all three, keeping numbers that differ only in case as separate
        // fields.
        assertEquals(List.of("tpl_total", "tpl_draft", "TPL_TOTAL"), numbers(SERVICE.loadSceneAllFieldCalFieldsBySourceIdForBo(scene(9620L))));
    }

    @Test
    void savingTheListOfASceneInUseWritesOnlyTheScenesOwnFields() {
        List<WarnCalFieldBo> fields = SERVICE.loadSceneAllFieldCalFieldsBySourceId(scene(9610L), false);
        // Scene 9610 is in use; its list mixes the template's tpl_total with the scene's own kept
        // and spare.
        assertEquals(List.of("tpl_total", "kept", "spare"), numbers(fields));
        fields.removeIf(f -> f.getFieldNumber().equals("spare"));
        SERVICE.saveCalFieldsForScene(true, 9610L, fields);
        assertEquals(List.of("tpl_total", "kept"), numbers(SERVICE.loadSceneAllFieldCalFieldsBySourceId(scene(9610L), false)));
        // Dropping spare and saving leaves the template's two rows under source 9500 untouched, so
        // the save writes and removes only rows the scene owns.
        assertEquals(2, TestData.rows("SELECT FID FROM T_HRCS_WARNCALFIELD WHERE FSOURCEID = 9500").size());
    }

    @Test
    void aSceneInUseKeepsAFieldSelectedInTheDatabaseWhenTheListUnselectsOrDropsIt() {
        List<WarnCalFieldBo> fields = SERVICE.loadSceneAllFieldCalFieldsBySourceId(scene(9610L), false);
        // For a scene in use, a field unselected in the list, or later dropped from it, still
        // stays selected in row 9611 of the database.
        fields.stream().filter(f -> f.getFieldNumber().equals("kept")).forEach(f -> f.setSelected(false));
        SERVICE.saveCalFieldsForScene(true, 9610L, fields);
        String keptSelected = "SELECT FID FROM T_HRCS_WARNCALFIELD WHERE FID = 9611 AND FISSELECTED = '1'";
        assertEquals(1, TestData.rows(keptSelected).size());
        fields.removeIf(f -> f.getFieldNumber().equals("kept"));
        SERVICE.saveCalFieldsForScene(true, 9610L, fields);
        assertEquals(1, TestData.rows(keptSelected).size());
    }

    @Test
    void aNewScenesFieldCopiedWithAnotherRowsIdIsSavedAsANewRow() {
        FormView view = new FormView(null);
        // Row 9510 already belongs to source 9500; saving scene 9690 with that id writes a new row
        // for 9690, and the check below shows 9510 keeps source 9500.
        view.getPageCache().put("calculateFields", "[{\"id\":\"9510\",\"fieldName\":{\"zh_CN\":\"Total\"},\"fieldNumber\":\"copied\","
                + "\"expr\":\"lv.days + 1\",\"source\":\"warnfield\",\"selected\":true,\"index\":1}]");
        SERVICE.saveCalFieldsForScene(false, 9690L, WarnObjTplService.getInstance().getCacheCalculateFields(view, false));
        assertEquals(List.of("copied"), numbers(SERVICE.loadAllFieldCalFieldsBySourceIdForBo(9690L, true, true)));
        assertEquals(List.of(Map.of("FSOURCEID", 9500L)), TestData.rows("SELECT FSOURCEID FROM T_HRCS_WARNCALFIELD WHERE FID = 9510"));
    }

    @Test
    void aScenesSaveKeepsItsFieldsPassingOverTheTemplatesReferringFieldAndAnUnresolvedReference() {
        FormView view = new FormView(null);
        // thrice refers to gone, which no field in the list defines; the save keeps thrice anyway,
        // and scene 9560 reloads as base, twice and thrice.
        view.getPageCache().put("calculateFields", "[{\"fieldName\":{\"zh_CN\":\"Thrice\"},\"fieldNumber\":\"thrice\",\"expr\":\"gone * 3\","
                + "\"source\":\"warnfield\",\"selected\":true,\"index\":3,\"refCalculateFields\":[{\"fieldNumber\":\"gone\"}]}]");
        List<WarnCalFieldBo> fields = SERVICE.loadSceneAllFieldCalFieldsBySourceId(scene(9560L), false);
        fields.addAll(WarnObjTplService.getInstance().getCacheCalculateFields(view, false));
        SERVICE.saveCalFieldsForScene(false, 9560L, fields);
        assertEquals(List.of("base", "twice", "thrice"), numbers(SERVICE.loadSceneAllFieldCalFieldsBySourceId(scene(9560L), false)));
    }

    @Test
    void aScenesFieldTreeMarksItsQueryFieldsAndListsThemForTheExpressionEditor() {
        // One tree per join, in join order, named by the join aliases.
        List<FieldTreeNode> trees = CalFieldHelper.getAllEntityFieldsByTree(scene(9100L));
        assertEquals(List.of("lv", "h9_staff", "h9_staffδ1"), trees.stream().map(FieldTreeNode::getFieldAlias).collect(Collectors.toList()));
        // With true the list holds the scene's query fields in tree order, each a map with
        // fieldNumber and, for base data, baseDataNum.
        List<Map<String, Object>> selected = CalFieldHelper.buildEntityFieldList(trees, true);
        assertEquals(List.of("lv.number", "lv.type", "lv.days", "h9_staff.name", "h9_staff.dept", "h9_staff.org.name", "h9_staffδ1.name"),
                selected.stream().map(m -> m.get("fieldNumber")).collect(Collectors.toList()));
        assertEquals("bos_org", selected.get(5).get("baseDataNum"));
        // With false no field ending in .id is offered to the editor.
        assertTrue(CalFieldHelper.buildEntityFieldList(trees, false).stream().noneMatch(m -> ((String) m.get("fieldNumber")).endsWith(".id")));
        // The scene's own calculated fields are listed under their display name, here Weeks as the
        // first.
        List<WarnCalFieldBo> own = CalFieldHelper.getAllCalculateFields(scene(9100L));
        assertEquals("Weeks", CalFieldHelper.buildCalFieldEntityFieldList(own).get(0).get("fieldName"));
    }
}
