// Stand-in for the platform (kd.bos): the table of an entity, as the bill tracker names it.
package kd.bos.entity;

public class TableDefine {

    private final Long tableId;

    public TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    public Long getTableId() {
        return tableId;
    }
}
