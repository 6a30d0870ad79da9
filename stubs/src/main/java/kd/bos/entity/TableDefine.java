// Stand-in for the platform (kd.bos): the table of an entity, as the bill tracker names it.
package kd.bos.entity;

public class TableDefine {

    private final Long tableId;
    private final String entityNumber;
    private final String tableNumber;

    public TableDefine(Long tableId, String entityNumber, String tableNumber) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.tableNumber = tableNumber;
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getTableNumber() {
        return tableNumber;
    }
}
