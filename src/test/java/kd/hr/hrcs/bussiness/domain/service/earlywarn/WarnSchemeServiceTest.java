/*
 * Tests the static readers of WarnSchemeService on the shared config-services.sql rows. These
 * cover scheme 9700's message settings and message table per channel, the names of schemes tied to
 * a scene, and the flattening of an entity's field tree into query fields. The channel deletion
 * writes to the shared database, so once it has run, scheme 9700 keeps only its msgcenter rows for
 * any later reader.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.TestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

class WarnSchemeServiceTest {

    @BeforeAll
    static void data() throws Exception {
        TestData.load("src/test/resources/h9/config-services.sql");
    }

    /**
     * Reads one property from each row in array order, so the assertions also check the order the
     * service returns.
     */
    private static List<String> column(DynamicObject[] rows, String property) {
        return Arrays.stream(rows).map(r -> r.getString(property)).collect(Collectors.toList());
    }

    @Test
    void aSchemesMessagesAreReadPerChannelWithTheTableInFieldOrderAndOtherChannelsDropped() {
        // Both readers take an array of scheme ids; each channel has its own configuration row,
        // msgcenter first and then email.
        assertEquals(List.of("Sick leave: [total]", "Sick leave mail"), column(WarnSchemeService.getSchemeMsgConfDys(new Object[]{9700L}), "msgtitle"));
        assertEquals(List.of("msgcenter", "email"), column(WarnSchemeService.querySchemeMsgTitle(new Object[]{9700L}), "channel"));
        // Table lines of all channels together, in field order.
        assertEquals(List.of("#lv.number", "#lv.days", "#h9_staff.name"),
                WarnSchemeService.getSchemeMsgTableDyList(9700L).stream().map(r -> r.getString("dataline")).collect(Collectors.toList()));
        // A channel name limits the lines to that channel; a blank channel applies no channel
        // filter and gives all three lines.
        assertEquals(List.of("#lv.number", "#lv.days"), column(WarnSchemeService.queryMsgTableCollection(9700L, "hrcs_warnscheme", "msgcenter"), "dataline"));
        assertEquals(3, WarnSchemeService.queryMsgTableCollection(9700L, "hrcs_warnscheme", " ").length);

        // The list names the channels to keep: email and its table lines are removed, and
        // msgcenter stays as it was.
        WarnSchemeService.deleteMsgConfAndTableByChannel(9700L, List.of("msgcenter"));
        assertEquals(List.of("msgcenter"), column(WarnSchemeService.getSchemeMsgConfDys(new Object[]{9700L}), "channel"));
        assertEquals(List.of("#lv.number", "#lv.days"),
                WarnSchemeService.getSchemeMsgTableDyList(9700L).stream().map(r -> r.getString("dataline")).collect(Collectors.toList()));
    }

    @Test
    void aScenesSchemesAreNamedWhenTheyFixABaseConditionOrTheirMessageNamesASceneField() {
        // Scene 9100 is tied to three schemes and scene 9200 to one, named in the order the
        // service returns.
        assertEquals(List.of("H9 digest", "H9 units", "H9 by mail"), WarnSchemeService.getSceneRelSchemeNames(9100L));
        assertEquals(List.of("H9 sick list"), WarnSchemeService.getSceneRelSchemeNames(9200L));
    }

    @Test
    void fieldListsFlattenAnEntitysFieldTreeKeepingOnlyFields() {
        // toMap on alias throws on a duplicate, so every flattened alias has to be unique.
        Map<String, WarnQueryFieldBo> fields = WarnSchemeService.getQueryFieldByEntity("h9_leave").stream()
                .collect(Collectors.toMap(WarnQueryFieldBo::getFieldAlias, f -> f));
        assertEquals("integer", fields.get("h9_leave.days").getValueType());
        assertEquals("h9_staff", fields.get("h9_leave.approver.name").getBaseDataNum());
        // Entity and reference nodes are not listed themselves; only their leaf fields, such as
        // approver.name, are.
        assertTrue(!fields.containsKey("h9_leave.approver") && !fields.containsKey("h9_leave"), fields.keySet().toString());

        WarnJoinEntityBo main = WarnSchemeService.getBizObjJoinEntityBo("h9_leave");
        assertEquals("0", main.getLongNumber());
        // Flattening the tree built from the main join gives as many fields as
        // getQueryFieldByEntity, so both paths agree on the field set.
        List<WarnQueryFieldBo> flat = WarnSchemeService.transFieldTreeNodeToQueryField(new FieldDefineService().getEntityAllFields(List.of(main), null));
        WarnQueryFieldBo unit = flat.stream().filter(f -> f.getFieldAlias().equals("h9_leave.staff.org.id")).findFirst().get();
        // A base-data id field carries its id type, long for the unit's id.
        assertEquals("long", unit.getBaseDataIdType());
        assertEquals(fields.size(), flat.size());
    }
}
