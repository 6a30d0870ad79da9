// Stand-in for the platform (kd.bos): a property of a dynamic entity type. The entity property
// classes (kd.bos.entity.property) extend it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Values;

public class DynamicProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Class<?> propertyType;
    private LocaleString displayName;
    private final DynamicObjectType collectionItemType;

    /** A property holding values of this class (Object: any value, kept as given). */
    public DynamicProperty(String name, Class<?> propertyType, LocaleString displayName) {
        this(name, propertyType, displayName, null);
    }

    /** A collection property (entry, sub-entry, multi-select) when itemType is not null. */
    protected DynamicProperty(String name, Class<?> propertyType, LocaleString displayName, DynamicObjectType itemType) {
        this.name = name;
        this.propertyType = propertyType == null ? Object.class : propertyType;
        this.displayName = displayName == null ? new LocaleString(name) : displayName;
        this.collectionItemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    /** The value of a new row. */
    public Object getDefaultValue() {
        if (propertyType == String.class) {
            return "";
        }
        if (propertyType == Long.class) {
            return 0L;
        }
        if (propertyType == Integer.class) {
            return 0;
        }
        if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** A value converted to this property's class. */
    public Object convert(Object value) {
        if (value == null || propertyType == Object.class) {
            return value;
        }
        if (propertyType == String.class) {
            return Values.toStr(value);
        }
        if (propertyType == Long.class) {
            return Values.toLong(value);
        }
        if (propertyType == Integer.class) {
            return Values.toInt(value);
        }
        if (propertyType == BigDecimal.class) {
            return Values.toBigDecimal(value);
        }
        if (propertyType == Boolean.class) {
            return Values.toBoolean(value);
        }
        if (propertyType == Date.class) {
            return Values.toDate(value);
        }
        return value;
    }

    /** The entity that a reference property points to; null when this is no reference. */
    public String getRefEntity() {
        return null;
    }

    /** The row type of a collection property (entry, sub-entry, multi-select); null otherwise. */
    public DynamicObjectType getCollectionItemType() {
        return collectionItemType;
    }

    @Override
    public String toString() {
        return name;
    }
}
