// Stand-in for the platform (kd.bos): an entry: a collection of rows of the entry's own type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    public EntryProp(String name, DynamicObjectType itemType, LocaleString displayName) {
        super(name, DynamicObjectCollection.class, displayName, itemType);
    }

    public DynamicObjectType getItemType() {
        return getCollectionItemType();
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getCollectionItemType();
    }
}
