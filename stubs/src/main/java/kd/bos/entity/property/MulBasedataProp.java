// Stand-in for the platform (kd.bos): a multi-select reference: a collection of rows, each with
// the referenced row in "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class MulBasedataProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    /** The property of each row that holds the referenced row. */
    public static final String BASEDATA_FIELD = "fbasedataid";

    public MulBasedataProp(String name, String baseEntityId, LocaleString displayName) {
        super(name, DynamicObjectCollection.class, displayName, itemType(name, baseEntityId, displayName));
    }

    private static EntryType itemType(String name, String baseEntityId, LocaleString displayName) {
        EntryType itemType = new EntryType(name);
        itemType.registerProperty(new PKFieldProp("id"));
        itemType.registerProperty(new BasedataProp(BASEDATA_FIELD, baseEntityId, displayName));
        return itemType;
    }
}
