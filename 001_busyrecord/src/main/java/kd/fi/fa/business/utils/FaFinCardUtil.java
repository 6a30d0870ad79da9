/*
 * Financial card helpers that read one system parameter and build the filter that picks the card
 * version valid in a period.
 */
package kd.fi.fa.business.utils;

import kd.bos.orm.query.QFilter;

/**
 * 财务卡片公共方法
 */
public class FaFinCardUtil {

    /** 系统级参数（组织为 0）：工作量法的财务卡片是否必须录入工作量单位 */
    private static final String MUST_INPUT_WORKLOAD_UNIT = "fincard_mustinput_workloadunit";

    /**
     * 工作量法的财务卡片是否必须录入工作量单位，缺省为否
     */
    public static boolean isMustInputWorkLoadUnit() {
        // Reads at org 0, the system level, passing false as the default value.
        return SystemParamHelper.getBooleanParam(MUST_INPUT_WORKLOAD_UNIT, 0L, false);
    }

    /**
     * 在该期间有效的财务卡片版本：bizperiod 不晚于该期间，endperiod 晚于该期间
     */
    public static QFilter getValidInPeriodFilter(long periodId) {
        // The range is half-open: a version with bizperiod 5 and endperiod 8 is valid for period
        // ids 5, 6 and 7 but not 8.
        return new QFilter("bizperiod", "<=", periodId).and(new QFilter("endperiod", ">", periodId));
    }
}
