/*
 * Counts periods between dates or period ids, and finds the period that contains a date, either
 * for a period type or for an organization's book. Counting queries the periods whose begin dates
 * fall in a half-open range. The date lookups go through FaUtils.getPeriodByDate, and when nothing
 * matches they either throw (the local getPeriodByDate) or return 0 or null.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 会计期间（bd_period）工具
 */
public class PeriodUtil {

    /**
     * 两个日期所在期间之间相差的期间数：同一期间为 0，相邻期间为 1；结束日期所在期间在前时为负数。
     *
     * @param beginDate    开始日期
     * @param endDate      结束日期
     * @param periodTypeId 期间类型
     */
    public static int getDiffBetweenPeriods(Date beginDate, Date endDate, Object periodTypeId) {
        // Both dates must fall in a period of the type; otherwise getPeriodByDate throws before
        // any counting.
        DynamicObject beginPeriod = getPeriodByDate(beginDate, periodTypeId);
        DynamicObject endPeriod = getPeriodByDate(endDate, periodTypeId);
        return countPeriods(periodTypeId, beginPeriod.getDate("begindate"), endPeriod.getDate("begindate"));
    }

    /**
     * 两个期间之间相差的期间数：同一期间为 0，相邻期间为 1；toPeriodId 在前时为负数。任一期间不存在时为 0。
     * 按 fromPeriodId 的期间类型计数。
     */
    public static int getDiffBetweenPeriodIds(Long fromPeriodId, Long toPeriodId) {
        // If either id is missing the result is 0, the same value as for a single period.
        DynamicObject from = QueryServiceHelper.queryOne("bd_period", Fa.comma("id", "periodtype", "begindate"),
                new QFilter[]{new QFilter("id", "=", fromPeriodId)});
        DynamicObject to = QueryServiceHelper.queryOne("bd_period", Fa.comma("id", "periodtype", "begindate"),
                new QFilter[]{new QFilter("id", "=", toPeriodId)});
        if (from == null || to == null) {
            return 0;
        }
        // Only from's period type is used, so to's begin date is placed on that type's calendar.
        return countPeriods(from.getLong("periodtype"), from.getDate("begindate"), to.getDate("begindate"));
    }

    /**
     * 该期间类型中，开始日期为 from 的期间到开始日期为 to 的期间相差的期间数；to 在前时为负数
     */
    private static int countPeriods(Object periodTypeId, Date from, Date to) {
        int sign = 1;
        // The swap lets one query shape serve both directions, and sign restores the direction.
        if (to.before(from)) {
            Date swap = from;
            from = to;
            to = swap;
            sign = -1;
        }
        // The count covers from < begindate <= to, so the start period is left out and the end
        // period is included. For example, January to March in a monthly type counts February and
        // March, giving 2; equal dates give 0.
        int count = QueryServiceHelper.query("bd_period", "id", new QFilter[]{
                new QFilter("periodtype", "=", periodTypeId),
                new QFilter("begindate", ">", from),
                new QFilter("begindate", "<=", to)}).size();
        return sign * count;
    }

    /**
     * 期间在其会计年度中的期号（bd_period.periodnumber），如 2024 年 3 期为 3
     */
    public static int getPeriodNumberById(Long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", Fa.comma("id", "periodnumber"),
                new QFilter[]{new QFilter("id", "=", periodId)});
        if (period == null) {
            // A missing period throws here, whereas the other lookups in this class return 0 or
            // null.
            throw new KDBizException(String.format(ResManager.loadKDString("期间%s不存在。",
                    "PeriodUtil_1", "fi-fa-business", new Object[0]), periodId));
        }
        return period.getInt("periodnumber");
    }

    /**
     * 该期间类型下包含该日期（只比较年月日）的期间，见 FaUtils.getPeriodByDate
     *
     * @throws KDBizException 日期为空，或没有期间包含该日期
     */
    static DynamicObject getPeriodByDate(Date date, Object periodTypeId) {
        DynamicObject period = FaUtils.getPeriodByDate(date, periodTypeId);
        if (period == null) {
            // When the date is null, the message shows no date.
            String day = date == null ? "" : DateUtil.getShortDate().format(date);
            throw new KDBizException(String.format(ResManager.loadKDString("日期%s不在期间类型的任何期间内。",
                    "PeriodUtil_0", "fi-fa-business", new Object[0]), day));
        }
        return period;
    }

    /**
     * 组织主账簿期间类型下包含该日期的期间id，没有主账簿或期间时为 0
     */
    public static long getMainBookBizPeriodPK(Long orgId, Date date) {
        // The result is 0 rather than null, so callers can compare ids directly; 0 means no book,
        // no date or no period.
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(orgId);
        if (mainBook == null || date == null) {
            return 0L;
        }
        DynamicObject period = FaUtils.getPeriodByDate(date, mainBook.getLong("periodtype"));
        return period == null ? 0L : period.getLong("id");
    }

    /**
     * 按id取期间（完整对象），不存在时为 null
     */
    public static DynamicObject getPeriodDynById(Object pk) {
        // loadSingle fetches the full entity, whereas the query-based lookups return only the
        // listed fields.
        return pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, "bd_period");
    }

    /**
     * 组织在该折旧用途账簿中、日期所在期间的id；没有账簿或没有期间包含该日期时为 0。
     */
    public static long getBizPeriodPK(long orgId, Date date, long depreuseId) {
        DynamicObject book = FaBizUtils.getAsstBookByOrgAndDepreuse(orgId, depreuseId, "periodtype");
        if (book == null || date == null) {
            return 0L;
        }
        DynamicObject period = FaUtils.getPeriodByDate(date, book.getLong("periodtype"));
        return period == null ? 0L : period.getLong("id");
    }

    /**
     * 该期间类型中包含该日期的期间（完整对象，含 id、begindate、enddate），没有时为 null
     */
    public static DynamicObject getPeriodFullObjByDate(Date date, long periodTypeId) {
        DynamicObject period = FaUtils.getPeriodByDate(date, periodTypeId);
        // The first query finds only the id; loadSingle then fetches the full object.
        return period == null ? null : BusinessDataServiceHelper.loadSingle(period.get("id"), "bd_period");
    }
}
