// Stand-in for the platform (kd.bos): the rows of an entry (or of a query result).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType itemType;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** The row type (of the first row when the collection was made without one). */
    public DynamicObjectType getDynamicObjectType() {
        if (itemType == null && !isEmpty()) {
            return get(0).getDynamicObjectType();
        }
        return itemType;
    }

    /** Adds a new row of the row type, with the next seq when the type has one. */
    public DynamicObject addNew() {
        DynamicObjectType type = getDynamicObjectType();
        if (type == null) {
            type = new DynamicObjectType("row");
            type.setDynamic(true);
            itemType = type;
        }
        DynamicObject row = new DynamicObject(type);
        if (type.getProperty("seq") != null) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }
}
