package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同业务状态（fa_lease_contract.bizstatus 存放常量名）
 */
public enum LeaseContractBizStatus {
    /** 正常：合同在执行中 */
    A
}
