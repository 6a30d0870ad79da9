// Stand-in for the platform (kd.bos): a date field.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    public DateProp(String name, LocaleString displayName) {
        super(name, Date.class, displayName);
    }
}
