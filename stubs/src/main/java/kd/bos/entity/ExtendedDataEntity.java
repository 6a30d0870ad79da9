// Stand-in for the platform (kd.bos): a bill handed to a validator or plug-in, with its index in the batch.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    /** Values that are not fields of the bill (e.g. "ConvertSource" on a converted bill). */
    private final Map<String, Object> extValues = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    /** An extra value set on this entity, else the bill's field value. */
    public Object getValue(String key) {
        return extValues.containsKey(key) ? extValues.get(key) : dataEntity.get(key);
    }

    /** Sets an extra value if one has this key, else the bill's field. */
    public void setValue(String key, Object value) {
        if (extValues.containsKey(key)) {
            extValues.put(key, value);
        } else {
            dataEntity.set(key, value);
        }
    }

    /** The host puts the values that are not fields of the bill here. */
    public void putExtValue(String key, Object value) {
        extValues.put(key, value);
    }
}
