package kd.fi.fa.business.enums.depre;

/**
 * 操作日志（fa_operation_log.status）的执行结果，存放常量名
 */
public enum FaOperationStatusEnum {
    /** 成功 */
    SUCCESS,
    /** 失败 */
    FAILED
}
