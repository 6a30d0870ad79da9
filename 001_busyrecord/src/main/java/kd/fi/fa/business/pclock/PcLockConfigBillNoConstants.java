package kd.fi.fa.business.pclock;

/**
 * 并发锁方案编号。操作插件在 setPcLockCofig 中登记所用的方案，登记了方案的操作才加锁。
 */
public class PcLockConfigBillNoConstants {

    /** 资产处置单 */
    public static final String FA_DISPOSAL_CONFIG_01 = "FA_DISPOSAL_CONFIG_01";
}
