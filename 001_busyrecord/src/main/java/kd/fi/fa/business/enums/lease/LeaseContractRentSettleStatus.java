package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同租金结算状态（t_fa_lease_contract_new.frentsettlestatus 存放常量名）
 */
public enum LeaseContractRentSettleStatus {
    /** 需要做租金结算流水，尚无流水 */
    A,
    /** 不需要做租金结算流水 */
    B,
    /** 需要做租金结算流水，已有流水 */
    C
}
