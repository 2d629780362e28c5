/*
 * Checks how the joined entities and entity relations of scene 9200 in the loaded configuration
 * are assembled, where the same entity is joined more than once.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.joinentity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.TestData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;

class JoinEntityHelperTest {

    @BeforeAll
    static void data() throws Exception {
        TestData.load("src/test/resources/h9/config-services.sql");
    }

    @Test
    void aScenesOwnJoinOfAnEntityTheTemplateJoinsTakesTheNextAliasNumber() {
        List<WarnJoinEntityBo> joins = WarningSceneService.getInstance()
                .queryAllJoinEntitiesAndAssemble(new HRBaseServiceHelper("hrcs_warnscene").loadSingle(9200L));
        // Repeat joins of h9_staff get the base alias, then δ1 and δ2 in turn. The scene's own
        // join comes last, at index 3.
        assertEquals(List.of("lv", "h9_staff", "h9_staffδ1", "h9_staffδ2"), joins.stream().map(WarnJoinEntityBo::getEntityAlias).collect(Collectors.toList()));
        WarnJoinEntityBo own = joins.get(3);
        // The long number of the scene's own join is 0!3.
        assertEquals("0!3", own.getLongNumber());
    }

    @Test
    void aScenesOwnRelationIsKeptWithItsOwnJoin() {
        List<WarnEntityRelationBo> relations = WarningSceneService.getInstance()
                .queryAllEntityRelationsAndAssemble(new HRBaseServiceHelper("hrcs_warnscene").loadSingle(9200L));
        // The relations follow the same alias order, and the third one, tied to δ2, keeps its own
        // condition with left property approver.id.
        assertEquals(List.of("h9_staff", "h9_staffδ1", "h9_staffδ2"), relations.stream().map(WarnEntityRelationBo::getJoinEntityAlias).collect(Collectors.toList()));
        assertEquals("approver.id", relations.get(2).getConditions().get(0).getLeftProp());
    }
}
