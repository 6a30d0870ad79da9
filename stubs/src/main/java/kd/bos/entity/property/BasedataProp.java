// Stand-in for the platform (kd.bos): a reference to a row of another entity (base data). The
// object holds the referenced row; its id is read as "<name>_id" or "<name>.id".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId, LocaleString displayName) {
        super(name, DynamicObject.class, displayName);
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's key. */
    @Override
    public String getRefEntity() {
        return baseEntityId;
    }
}
