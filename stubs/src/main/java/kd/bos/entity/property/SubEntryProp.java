// Stand-in for the platform (kd.bos): a sub-entry: an entry inside the rows of an entry.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends EntryProp {

    private static final long serialVersionUID = 1L;

    public SubEntryProp(String name, DynamicObjectType itemType, LocaleString displayName) {
        super(name, itemType, displayName);
    }
}
