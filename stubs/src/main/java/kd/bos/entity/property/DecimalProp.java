// Stand-in for the platform (kd.bos): a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    public DecimalProp(String name, LocaleString displayName) {
        super(name, BigDecimal.class, displayName);
    }
}
