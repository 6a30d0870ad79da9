// Stand-in for the platform (kd.bos): saves business data to the in-memory store. Rows and entry
// rows without an id get one; the saved objects then count as from the database.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Stores each object (new or changed) under its entity; returns the same objects, ids set. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            Store.save(dataEntity);
        }
        return dataEntities;
    }

    /** Writes each object's values to the store. */
    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            Store.save(dataEntity);
        }
    }
}
