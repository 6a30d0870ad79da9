package kd.fi.fa.business;

/**
 * 计提时间：资产政策分录的 depretime 存放常量名。
 * NEW：入账当期开始计提；CLEAR：入账次期开始计提。
 */
public enum DepreTimeEnum {
    NEW,
    CLEAR
}
