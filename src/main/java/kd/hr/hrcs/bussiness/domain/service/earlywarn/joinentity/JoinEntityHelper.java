/*
 * Converts join-entity configuration rows into WarnJoinEntityBo objects ordered by their tree
 * path. One bos_entityobject query first fetches the names of every referenced entity number, and
 * the aliases of core entities are recorded. Each row then gets a long number, a parent path and a
 * depth. A non-core row whose alias clashes with a core alias is renamed. Its display name is the
 * entity name plus any numeric alias suffix.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.joinentity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;

public class JoinEntityHelper {
    private static final String META_NUMBER_BOS_ENTITY_OBJECT = "bos_entityobject";

    public static List<WarnJoinEntityBo> assembleJoinEntities(List<DynamicObject> joinEntityList) {
        List<WarnJoinEntityBo> joinEntities = Lists.newArrayListWithCapacity(joinEntityList.size());
        Set<String> entityNums = joinEntityList.stream().map((dy) -> {
            return dy.getString("entitynumber");
        }).collect(Collectors.toSet());
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        // Every distinct entity number is looked up in a single query, so later rows read names
        // from memory instead of querying again.
        DynamicObjectCollection entityDys = entityHelper.queryOriginalCollection(String.join(",", "name", "number"), new QFilter[]{new QFilter("number", "in", entityNums)});
        // Keys are entity numbers from the query result, so each number must appear only once
        // there.
        Map<String, String> entityNumMap = entityDys.stream().collect(Collectors.toMap((dy) -> {
            return dy.getString("number");
        }, (dy) -> {
            return dy.getString("name");
        }));
        Map<String, String> coreEntityAliasMap = Maps.newLinkedHashMapWithExpectedSize(joinEntities.size());
        // Maps alias to entity number for core rows only, which lets the loop below detect
        // non-core rows that reuse a core alias.
        joinEntityList.stream().forEach((dy) -> {
            if (dy.getBoolean("iscore")) {
                coreEntityAliasMap.put(dy.getString("entityalias"), dy.getString("entitynumber"));
            }

        });

        for (DynamicObject joinEntityDy : joinEntityList) {
            WarnJoinEntityBo joinEntity = new WarnJoinEntityBo();
            joinEntity.setId(joinEntityDy.getString("id"));
            joinEntity.setSource(joinEntityDy.getString("source"));
            joinEntity.setSourceId(joinEntityDy.getString("sourceid"));
            String type = joinEntityDy.getString("type");
            String longNumber = joinEntityDy.getString("longnumber");
            // Rows without a stored path get a default one: the main entity becomes the root "0",
            // and any other row becomes a child of the root, for example index 3 gives "0!3".
            if (HRStringUtils.isEmpty(longNumber)) {
                if (HRStringUtils.equals(type, "main")) {
                    joinEntity.setLongNumber("0");
                } else {
                    int index = joinEntityDy.getInt("index");
                    joinEntity.setLongNumber("0!" + index);
                }
            } else {
                joinEntity.setLongNumber(joinEntityDy.getString("longnumber"));
            }

            longNumber = joinEntity.getLongNumber();
            // The parent path is everything before the last "!", so "0!2!1" has parent "0!2", and
            // the root "0" has no parent.
            if (longNumber.contains("!")) {
                joinEntity.setParentLongNumber(longNumber.substring(0, longNumber.lastIndexOf("!")));
            } else {
                joinEntity.setParentLongNumber(null);
            }

            if (HRStringUtils.equals(longNumber, "0")) {
                joinEntity.setLevel(0);
            } else {
                // Depth is the number of "!" separators, so "0!2!1" splits into three parts and
                // gets level 2.
                String[] longNumberSp = longNumber.split("!");
                joinEntity.setLevel(longNumberSp.length - 1);
            }

            String entityNumber = joinEntityDy.getString("entitynumber");
            // A non-core entity reusing a core alias gets a new alias numbered after the highest existing one
            if (!joinEntityDy.getBoolean("iscore") && coreEntityAliasMap.containsKey(joinEntityDy.getString("entityalias"))) {
                // Collects the core aliases that point to this same entity number, compared
                // case-insensitively.
                List<String> entityAliasList = coreEntityAliasMap.entrySet().stream().filter((entry) -> {
                    return HRStringUtils.equalsIgnoreCase(entry.getValue(), entityNumber);
                }).map(Map.Entry::getKey).collect(Collectors.toList());
                // The alias suffix after "δ" is parsed as an int, and an alias without a suffix
                // counts as 0. A non-numeric suffix makes parseInt throw.
                int maxAlias = entityAliasList.stream().map((alias) -> {
                    String[] split = alias.split("δ");
                    return split.length > 1 ? Integer.parseInt(split[1]) : 0;
                }).max(Comparator.comparingInt((x) -> {
                    return x;
                })).orElse(0);
                String[] split = joinEntityDy.getString("entityalias").split("δ");
                // Example: core aliases "X" and "Xδ2" give a maximum of 2. A non-core alias "Xδ1"
                // then becomes 2 + 1 + 1 = 4, so the result is "Xδ4".
                ++maxAlias;
                if (split.length > 1) {
                    maxAlias += Integer.parseInt(split[1]);
                }

                joinEntity.setEntityAlias(entityNumber + "δ" + maxAlias);
            } else {
                joinEntity.setEntityAlias(joinEntityDy.getString("entityalias"));
            }

            joinEntity.setEntityNumber(entityNumber);
            joinEntity.setType(joinEntityDy.getString("type"));
            joinEntity.setCore(joinEntityDy.getBoolean("iscore"));
            String entityName = entityNumMap.get(joinEntity.getEntityNumber());
            // The display name appends the alias suffix to the entity name, so name "Employee"
            // with alias "Xδ4" shows as "Employee4".
            String[] split = joinEntity.getEntityAlias().split("δ");
            if (split.length > 1) {
                joinEntity.setDisplayName(entityName + split[1]);
            } else {
                joinEntity.setDisplayName(entityName);
            }

            joinEntities.add(joinEntity);
        }

        // Sorting compares long numbers as strings, so "0!10" comes before "0!2" and each parent
        // path sorts ahead of its children.
        return joinEntities.stream().sorted(Comparator.comparing(JoinEntityCommonBo::getLongNumber)).collect(Collectors.toList());
    }
}
