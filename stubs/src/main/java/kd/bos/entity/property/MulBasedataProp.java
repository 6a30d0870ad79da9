// Stand-in for the platform (kd.bos): a multi-select reference: a collection of rows, each with
// the referenced row in "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class MulBasedataProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    /** The property of each row that holds the referenced row. */
    public static final String BASEDATA_FIELD = "fbasedataid";

    private final String baseEntityId;
    private final EntryType itemType;

    public MulBasedataProp(String name, String baseEntityId, LocaleString displayName) {
        super(name, DynamicObjectCollection.class, displayName);
        this.baseEntityId = baseEntityId;
        this.itemType = new EntryType(name);
        itemType.registerProperty(new PKFieldProp("id"));
        itemType.registerProperty(new BasedataProp(BASEDATA_FIELD, baseEntityId, displayName));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public DynamicObjectType getCollectionItemType() {
        return itemType;
    }

    @Override
    public Object convert(Object value) {
        return value;
    }
}
