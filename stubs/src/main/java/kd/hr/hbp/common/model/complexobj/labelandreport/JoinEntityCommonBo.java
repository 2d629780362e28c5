/* Stand-in of the platform: one entity of a complex object (the main entity or a joined one). */
package kd.hr.hbp.common.model.complexobj.labelandreport;

/** longNumber places the entity in the join tree: "0" is the main entity, "0!2" a child of it. */
public class JoinEntityCommonBo {
    private String entityNumber;
    private String entityAlias;
    private String displayName;
    private String type;
    private String longNumber;
    private String parentLongNumber;
    private int level;
    private int index;
    private boolean core;
    private boolean virtualEntity;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public void setParentLongNumber(String parentLongNumber) {
        this.parentLongNumber = parentLongNumber;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCore(boolean core) {
        this.core = core;
    }

    public void setVirtualEntity(boolean virtualEntity) {
        this.virtualEntity = virtualEntity;
    }
}
