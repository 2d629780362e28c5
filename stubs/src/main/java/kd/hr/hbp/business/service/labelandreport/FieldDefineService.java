/*
 * Stand-in of the platform: the field trees of HR analysis objects (entities, their fields, referenced base data),
 * built from the entity metadata (host.Meta).
 *
 * The tree of one entity under an alias (getEntityFiledBo: the entity number; getEntityAllFields: each joined entity's
 * alias): the root node (not a field) is the entity; under it one node per property of
 * the entity's own table (entries are not offered):
 * - the id and every plain or multi-language property: a field "alias.prop", path "entitynumber.prop";
 * - a reference: a group node "alias.ref" (not a field, complex type basedata) whose children are the target's fields,
 *   one level deep: "alias.ref.id" and "alias.ref.prop" for each property of the target; a reference of the target
 *   gives only its id, "alias.ref.ref2.id". Every node under a reference carries the reference's complex type
 *   (basedata), base data number (the target) and id type.
 * The entity's own id carries the entity itself as base data number. Every node names the tree's entity as its
 * entityNumber/entityName. selected is set only when the caller passes selected fields (matched by alias).
 */
package kd.hr.hbp.business.service.labelandreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class FieldDefineService {
    private boolean showHRPersonQuery;

    /** Whether the trees also offer the HR person query fields (the stand-in has none to add). */
    public void setShowHRPersonQuery(boolean showHRPersonQuery) {
        this.showHRPersonQuery = showHRPersonQuery;
    }

    /**
     * The field tree of one entity, its fields aliased under the entity number (entityAlias, the entity's table alias,
     * names no field); selectedFields marks the chosen ones.
     */
    public FieldTreeNode getEntityFiledBo(String entityNumber, String entityAlias, boolean withChildren,
                                          List<? extends QueryFieldCommonBo> selectedFields) {
        return tree(entityNumber, entityNumber, withChildren, selectedFields);
    }

    /** The field tree of one entity, its fields aliased under entityAlias. */
    private FieldTreeNode tree(String entityNumber, String entityAlias, boolean withChildren,
                               List<? extends QueryFieldCommonBo> selectedFields) {
        MainEntityType type = host.Meta.get(entityNumber);
        Set<String> selected = selectedAliases(selectedFields);
        FieldTreeNode root = new FieldTreeNode();
        root.setField(false);
        root.setName(type.getDisplayName());
        root.setEntityNumber(type.getName());
        root.setEntityName(localeValue(type.getDisplayName()));
        root.setFieldAlias(entityAlias);
        root.setFieldPath(type.getName());
        if (withChildren) {
            root.setChildren(fields(type, type, entityAlias, type.getName(), null, null, selected, true));
        }
        return root;
    }

    /** The field trees of the joined entities; the fields passed are marked selected. */
    public List<FieldTreeNode> getEntityAllFields(List<? extends JoinEntityCommonBo> joinEntities,
                                                  List<? extends QueryFieldCommonBo> selectedFields) {
        return getEntityAllFields(joinEntities, selectedFields, false);
    }

    /** One tree per joined entity, under the entity's alias; onlySelected keeps just the selected fields. */
    public List<FieldTreeNode> getEntityAllFields(List<? extends JoinEntityCommonBo> joinEntities,
                                                  List<? extends QueryFieldCommonBo> selectedFields, boolean onlySelected) {
        List<FieldTreeNode> trees = new ArrayList<>();
        if (joinEntities == null) {
            return trees;
        }
        for (JoinEntityCommonBo joinEntity : joinEntities) {
            FieldTreeNode tree = tree(joinEntity.getEntityNumber(), joinEntity.getEntityAlias(), true, selectedFields);
            if (onlySelected) {
                keepSelected(tree);
            }
            trees.add(tree);
        }
        return trees;
    }

    private List<FieldTreeNode> fields(MainEntityType root, DynamicObjectType type, String alias, String path,
                                       BasedataProp via, LocaleString viaName, Set<String> selected, boolean expand) {
        List<FieldTreeNode> nodes = new ArrayList<>();
        for (DynamicProperty p : type.propertyMap().values()) {
            if (p instanceof EntryProp) {
                continue;
            }
            LocaleString name = viaName == null ? p.getDisplayName()
                    : new LocaleString(localeValue(viaName) + "." + localeValue(p.getDisplayName()));
            String a = alias + "." + p.getName();
            String fp = path + "." + p.getName();
            if (p instanceof BasedataProp) {
                BasedataProp ref = (BasedataProp) p;
                DynamicObjectType target = ref.getComplexType();
                if (expand) {
                    FieldTreeNode group = node(root, false, name, a, fp, null, ref, selected);
                    group.setChildren(target == null ? new ArrayList<>(List.of(idNode(root, ref, name, a, fp, selected)))
                            : fields(root, target, a, fp, ref, name, selected, false));
                    nodes.add(group);
                } else {
                    nodes.add(idNode(root, ref, name, a, fp, selected));
                }
                continue;
            }
            DataTypeEnum valueType = p.isLocalized() ? DataTypeEnum.LOCALESTRING : dataType(p.getPropertyType());
            FieldTreeNode field = node(root, true, name, a, fp, valueType, via, selected);
            if (via == null && p == type.getPrimaryKey()) {
                field.setBaseDataNum(type.getName());
                field.setBaseDataIdType(dataType(p.getPropertyType()).getDataTypeKey());
            }
            nodes.add(field);
        }
        return nodes;
    }

    /** The id field of a reference that is not expanded further. */
    private FieldTreeNode idNode(MainEntityType root, BasedataProp ref, LocaleString refName, String alias, String path,
                                 Set<String> selected) {
        LocaleString name = new LocaleString(localeValue(refName) + ".id");
        return node(root, true, name, alias + ".id", path + ".id", dataType(ref.getIdType()), ref, selected);
    }

    private FieldTreeNode node(MainEntityType root, boolean field, LocaleString name, String alias, String path,
                               DataTypeEnum valueType, BasedataProp via, Set<String> selected) {
        FieldTreeNode node = new FieldTreeNode();
        node.setField(field);
        node.setName(name);
        node.setEntityNumber(root.getName());
        node.setEntityName(localeValue(root.getDisplayName()));
        node.setFieldAlias(alias);
        node.setFieldPath(path);
        node.setValueType(valueType == null ? null : valueType.getDataTypeKey());
        if (via != null) {
            node.setComplexType(FieldComplexType.BASE_DATA.getValue());
            node.setBaseDataNum(via.getBaseEntityId());
            node.setBaseDataIdType(dataType(via.getIdType()).getDataTypeKey());
        }
        if (selected != null && field) {
            node.setSelected(selected.contains(alias));
        }
        return node;
    }

    /** Drops the fields not selected and the groups left empty; whether the node itself stays. */
    private static boolean keepSelected(FieldTreeNode node) {
        if (node.getChildren() != null) {
            node.getChildren().removeIf(child -> !keepSelected(child));
        }
        if (node.getField()) {
            return Boolean.TRUE.equals(node.getSelected());
        }
        return node.getChildren() != null && !node.getChildren().isEmpty();
    }

    private static Set<String> selectedAliases(List<? extends QueryFieldCommonBo> selectedFields) {
        if (selectedFields == null) {
            return null;
        }
        Set<String> aliases = new HashSet<>();
        for (QueryFieldCommonBo f : selectedFields) {
            aliases.add(f.getFieldAlias());
        }
        return aliases;
    }

    private static DataTypeEnum dataType(Class<?> type) {
        if (type == Long.class) {
            return DataTypeEnum.LONG;
        }
        if (type == Integer.class) {
            return DataTypeEnum.INTEGER;
        }
        if (type == BigDecimal.class) {
            return DataTypeEnum.BIGDECIMAL;
        }
        if (type == Boolean.class) {
            return DataTypeEnum.BOOLEAN;
        }
        if (type != null && Date.class.isAssignableFrom(type)) {
            return DataTypeEnum.DATETIME;
        }
        return DataTypeEnum.STRING;
    }

    private static String localeValue(LocaleString s) {
        return s == null ? null : s.getLocaleValue();
    }
}
