package kd.fi.fa.business.enums.depre;

/**
 * 操作日志（fa_operation_log.optype）的操作类型，存放常量名
 */
public enum FaOperationOpTypeEnum {
    /** 期间关账 */
    PERIODCLOSE
}
