// Stand-in for the platform (kd.bos): the type of a dynamic object: a name, a display name and
// properties. A type marked dynamic (an entity not declared in fa-entities.txt, or a query
// result) takes on a property for each new value set on its objects.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private LocaleString displayName;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicProperty> byLowerName = new LinkedHashMap<>();
    private boolean dynamic;

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The property with this name (case ignored when there is no exact match), or null. */
    public DynamicProperty getProperty(String name) {
        if (name == null) {
            return null;
        }
        DynamicProperty property = properties.get(name);
        return property != null ? property : byLowerName.get(name.toLowerCase());
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    /** The primary key property ("id"), or null. */
    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    /** Adds a property (a property of that name already there is kept). */
    public DynamicProperty registerProperty(DynamicProperty property) {
        DynamicProperty old = properties.get(property.getName());
        if (old != null) {
            return old;
        }
        properties.put(property.getName(), property);
        byLowerName.putIfAbsent(property.getName().toLowerCase(), property);
        return property;
    }

    /** True for a type that takes on a property for each new value set on its objects. */
    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    @Override
    public String toString() {
        return name;
    }
}
