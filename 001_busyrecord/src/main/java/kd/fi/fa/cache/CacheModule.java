package kd.fi.fa.cache;

/**
 * 固定资产缓存的分区
 */
public enum CacheModule {
    /** 影响折旧的变更项目 */
    haschangeitem,
    /** 结账中心的关账结果 */
    periodclose
}
