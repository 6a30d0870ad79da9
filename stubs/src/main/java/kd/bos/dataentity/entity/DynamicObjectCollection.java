// Stand-in for the platform (kd.bos): the rows of an entry (or of a query result).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType itemType;
    private DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent instanceof DynamicObject ? (DynamicObject) parent : null;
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

    @Override
    public boolean add(DynamicObject row) {
        if (parent != null && row != null && row.getParent() == null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    /** The object holding this collection, or null. */
    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }
}
