/*
 * Finds the bd_period that contains a date within one period type, caching results per calendar
 * day for the life of the instance. Every miss goes to PeriodUtil.getPeriodByDate; later dates on
 * the same day reuse the stored period.
 */
package kd.fi.fa.business.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.fa.common.util.DateUtil;

/**
 * 按日期找一个期间类型下的期间（bd_period）：同一天只查一次库，之后的查找取已找到的期间。
 */
public class FaFindPeriodHelper {

    /**
     * Fixed for the instance; another period type needs another helper.
     */
    private final Long periodTypeId;

    /** 已找到的期间：年月日（yyyy-MM-dd） -> 期间 */
    private final Map<String, DynamicObject> day2Period = new HashMap<>(8);

    public FaFindPeriodHelper(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    /**
     * 包含该日期（只比较年月日）的期间的 id
     *
     * @throws KDBizException 日期为空，或该期间类型下没有期间包含该日期
     */
    public Long findPeriodIdByDate(Date date) {
        return findPeriodObjByDate(date).getLong("id");
    }

    /**
     * 包含该日期（只比较年月日）的期间：开始日期不晚于、结束日期不早于该日；有 id、number、name、begindate、enddate
     *
     * @throws KDBizException 日期为空，或该期间类型下没有期间包含该日期
     */
    public DynamicObject findPeriodObjByDate(Date date) {
        if (date == null) {
            // A null date bypasses the cache and goes straight to PeriodUtil, which by the
            // contract above throws.
            return PeriodUtil.getPeriodByDate(null, periodTypeId);
        }
        // The key is the date formatted by DateUtil.getShortDate, so two times on the same day
        // share one entry. If the lookup throws, computeIfAbsent stores nothing and the next call
        // retries.
        return day2Period.computeIfAbsent(DateUtil.getShortDate().format(date),
                day -> PeriodUtil.getPeriodByDate(date, periodTypeId));
    }
}
