package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同来源类型（t_fa_lease_contract_new.fsourcetype 存放常量名）。
 * A 类合同的计息明细从初始确认日开始，其它来源从系统切换日开始。
 */
public enum LeaseContractSourceType {
    A
}
