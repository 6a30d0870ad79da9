// Stand-in for the platform (kd.bos): the primary key property ("id", a long).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Values;

public class PKFieldProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    public PKFieldProp(String name) {
        super(name, Long.class, new LocaleString(name));
    }

    /** Compares a value with the key's empty value: compareValue is true for a key not yet given (null or 0). */
    public ValueComparator getValueComparator() {
        return value -> Values.toLong(value) == 0L;
    }

    /** Tells whether a value equals the empty value of a property. */
    public interface ValueComparator {
        boolean compareValue(Object value);
    }
}
