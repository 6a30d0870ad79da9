package kd.fi.fa.business.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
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
        DynamicObject beginPeriod = getPeriodByDate(beginDate, periodTypeId);
        DynamicObject endPeriod = getPeriodByDate(endDate, periodTypeId);
        Date from = beginPeriod.getDate("begindate");
        Date to = endPeriod.getDate("begindate");
        int sign = 1;
        if (to.before(from)) {
            Date swap = from;
            from = to;
            to = swap;
            sign = -1;
        }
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
            throw new KDBizException(String.format(ResManager.loadKDString("期间%s不存在。",
                    "PeriodUtil_1", "fi-fa-business", new Object[0]), periodId));
        }
        return period.getInt("periodnumber");
    }

    private static DynamicObject getPeriodByDate(Date date, Object periodTypeId) {
        DynamicObject period = date == null ? null : QueryServiceHelper.queryOne("bd_period", Fa.comma("id", "begindate"),
                new QFilter[]{new QFilter("periodtype", "=", periodTypeId),
                        new QFilter("begindate", "<=", date),
                        new QFilter("enddate", ">=", date)});
        if (period == null) {
            String day = date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
            throw new KDBizException(String.format(ResManager.loadKDString("日期%s不在期间类型的任何期间内。",
                    "PeriodUtil_0", "fi-fa-business", new Object[0]), day));
        }
        return period;
    }

    /**
     * 组织主账簿期间类型下包含该日期的期间id，没有主账簿或期间时为 0
     */
    public static long getMainBookBizPeriodPK(Long orgId, Date date) {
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
        return pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, "bd_period");
    }

    /**
     * 组织在该折旧用途账簿中、日期所在期间的id；没有账簿或没有期间包含该日期时为 0。
     */
    public static long getBizPeriodPK(long orgId, Date date, long depreuseId) {
        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "periodtype",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId)});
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
        DynamicObject period = date == null ? null : QueryServiceHelper.queryOne("bd_period", "id",
                new QFilter[]{new QFilter("periodtype", "=", periodTypeId),
                        new QFilter("begindate", "<=", date),
                        new QFilter("enddate", ">=", date)});
        return period == null ? null : BusinessDataServiceHelper.loadSingle(period.get("id"), "bd_period");
    }
}
