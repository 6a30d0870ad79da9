/*
 * Lists the origins stored as a real card's source flag. getLeaseContractNames builds a new
 * two-element array on each call, holding the two lease-contract names.
 */
package kd.fi.fa.business;

/**
 * 实物卡片来源（fa_card_real.sourceflag 存放常量名）
 */
public enum SourceFlagEnum {
    /** 租赁合同生成 */
    LEASECONTRACT,
    /** 租赁合同初始化生成 */
    INITLEASECONTRACT,
    /** 调拨调入生成 */
    DISPATCH,
    /** 数据资产 */
    DATAASSET;

    /**
     * 租赁合同生成的卡片来源（LEASECONTRACT、INITLEASECONTRACT）的常量名
     */
    public static String[] getLeaseContractNames() {
        return new String[]{LEASECONTRACT.name(), INITLEASECONTRACT.name()};
    }
}
