package kd.fi.fa.business;

/**
 * 实物卡片业务状态（fa_card_real.bizstatus 存放常量名）
 */
public enum BizStatusEnum {
    /** 就绪：卡片上没有未完成的业务 */
    READY,
    /** 变更中：卡片在一张未审核的变更单上 */
    CHG,
    /** 部分清理中：卡片在一张未审核的部分清理单上 */
    CLEAR_PART,
    /** 全部清理中：卡片在一张未审核的全部清理单上 */
    CLEAR_ALL,
    /** 合并中：卡片在一张未审核的合并单上 */
    MERGING,
    /** 已删除：卡片已全部清理 */
    DELETE,
    /** 重启中：卡片在一张未审核的重启单上 */
    RESTARTING,
    /** 退还中：卡片在一张未完成的资产退还单上 */
    DRAWBACKING
}
