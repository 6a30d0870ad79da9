// Stand-in for the platform (kd.bos): entity metadata by entity key, read from fa-entities.txt.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.type(entityNumber);
    }

    /** The table of an entity (or of one of its entries): a stable id per entity and table key. */
    public static TableDefine loadTableDefine(String entityNumber, String tableKey) {
        return new TableDefine(Metadata.tableId(entityNumber, tableKey));
    }
}
