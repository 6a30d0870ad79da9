// Stand-in for the platform (kd.bos): the state of a data object: whether it was loaded from the
// store, and which of its properties were changed since.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject owner;
    private boolean fromDatabase;
    private final Set<String> changed = new LinkedHashSet<>();

    public DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    /** True for an object loaded from the store (or saved to it). */
    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /**
     * The properties whose value was changed since the object came from the store, in the order
     * they were first changed. Each call gives a new list that the caller may change.
     */
    public List<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> properties = new ArrayList<>(changed.size());
        for (String name : changed) {
            DynamicProperty property = owner.getDynamicObjectType().getProperty(name);
            properties.add(property != null ? property : new DynamicProperty(name, Object.class, null));
        }
        return properties;
    }

    /** Records a change of this property (only for an object from the store). */
    public void markChanged(String name) {
        if (fromDatabase) {
            changed.add(name);
        }
    }

    /** Forgets the changes (after a save or load). */
    public void clearChanges() {
        changed.clear();
    }
}
