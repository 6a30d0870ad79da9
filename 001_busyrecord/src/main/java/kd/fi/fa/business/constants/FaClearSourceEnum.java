package kd.fi.fa.business.constants;

/**
 * 清理单来源（fa_clearbill.clearsource 存放常量名）
 */
public enum FaClearSourceEnum {
    /** 手工新增 */
    ADDNEW,
    /** 清理申请单审核生成 */
    CLEARAPPLY,
    /** 调拨生成 */
    DISPATCH,
    /** 租赁终止生成 */
    LEASE_TERMINATION,
    /** 资产合并生成 */
    MERGE,
    /** 资产拆分生成 */
    SPLIT
}
