/*
 * An immutable pair of bill id and entity name, used to test whether a control row is held by a
 * given bill.
 */
package kd.fi.fa.business.utils;

/**
 * 业务控制的持有单据：哪张单据（单据标识 + id）占用着卡片
 */
public class FaBizCtrSource {

    private final long billId;
    private final String entityName;

    public FaBizCtrSource(long billId, String entityName) {
        this.billId = billId;
        this.entityName = entityName;
    }

    /**
     * 是否就是这张单据
     */
    public boolean isBill(long billId, String entityName) {
        // Both parts must match: the id exactly and the entity name case-sensitively.
        return this.billId == billId && this.entityName.equals(entityName);
    }
}
