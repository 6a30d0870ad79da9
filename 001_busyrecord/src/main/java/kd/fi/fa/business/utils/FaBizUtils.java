/*
 * Shared helpers for asset books and periods, plus a before/after change test. Book queries use
 * BOOK_FIELDS, so each row carries its current period id and, under the aliases begindate and
 * enddate, that period's dates, which isCurrentDate reads. The book lookups differ only in their
 * filters. Neighbor periods are found by ordering bd_period rows of the same period type around a
 * begin date. checkChangeStatus decides whether a value really changed, relying on
 * FaChangeBillUtil.checkEmptyField to detect emptiness.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 资产业务公共方法
 */
public class FaBizUtils {

    /**
     * 新客户：还没有任何财务卡片，即没有需要升级的历史数据。
     */
    public static boolean isNewCustomer() {
        // An empty filter array makes the exists check true whenever fa_card_fin has any row at
        // all.
        return !QueryServiceHelper.exists("fa_card_fin", new QFilter[0]);
    }

    /**
     * 账簿查询字段：当前期间的起止日期以别名 begindate、enddate 取出
     */
    private static final String BOOK_FIELDS = Fa.comma("id", "name", "org", "depreuse", "periodtype", "curperiod",
            "ismainbook", "status", "curperiod.begindate begindate", "curperiod.enddate enddate");

    /**
     * 组织的主账簿（含当前期间起止日期 begindate、enddate），没有主账簿时为 null
     */
    public static DynamicObject getAsstBookByOrg(Long orgId) {
        return getAsstBookByOrg(orgId, BOOK_FIELDS);
    }

    /**
     * 主账簿的查询条件：组织的（orgIds 为一个组织id，或组织id的集合）、ismainbook 为是的账簿
     */
    public static QFilter[] getMainBookFilters(Object orgIds) {
        // A collection of org ids switches the operator to "in", so one filter serves either a
        // single org or many.
        return new QFilter[]{new QFilter("org", orgIds instanceof Collection ? "in" : "=", orgIds),
                new QFilter("ismainbook", "=", Boolean.TRUE)};
    }

    /**
     * 组织下已启用（status 为 C）的账簿，主账簿排在最前；每行有 curperiod（期间id）、begindate、enddate
     */
    public static List<DynamicObject> getAsstBooksByOrg(long orgId) {
        List<DynamicObject> books = new ArrayList<>(QueryServiceHelper.query("fa_assetbook", BOOK_FIELDS,
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("status", "=", "C")}));
        // Sorting by "not main" puts the main book (false) before the others (true); List.sort is
        // stable, so the other books keep their query order.
        books.sort(Comparator.comparing((DynamicObject book) -> !book.getBoolean("ismainbook")));
        return books;
    }

    /**
     * 日期是否在每个账簿的当前期间内（只比较年月日）
     */
    public static boolean isCurrentDate(Date date, List<DynamicObject> books) {
        // A null date is never current, and an empty book list gives true for any non-null date.
        if (date == null) {
            return false;
        }
        for (DynamicObject book : books) {
            if (!isCurrentDate(date, book)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 日期是否在账簿的当前期间内（只比较年月日）；账簿带有当前期间的起止日期 begindate、enddate（见 BOOK_FIELDS）
     */
    public static boolean isCurrentDate(Date date, DynamicObject book) {
        Date begin = book.getDate("begindate");
        Date end = book.getDate("enddate");
        // A book missing either period date never counts as current. Both bounds are inclusive at
        // day level, so any time on the period's last day is still current.
        return date != null && begin != null && end != null
                && DateUtil.compareShortDate(date, begin) >= 0 && DateUtil.compareShortDate(date, end) <= 0;
    }

    /**
     * 账簿的当前期间（curperiod，期间id）是否一致；没有账簿时为一致
     */
    public static boolean isSameCurPeriod(Collection<DynamicObject> books) {
        // Compares period ids, not dates. For example, ids 5, 5 and 6 give two distinct values, so
        // the result is false.
        return books.stream().map(book -> book.getLong("curperiod")).distinct().count() <= 1;
    }

    /**
     * 组织下的全部账簿（不论是否启用）；每行有 depreuse（折旧用途id）、curperiod、begindate、enddate
     */
    public static DynamicObjectCollection getAllBookByOrg(long orgId) {
        return QueryServiceHelper.query("fa_assetbook", BOOK_FIELDS, new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /**
     * 组织各账簿的当前期间是否一致：不一致时返回提示，一致（或没有账簿）时返回 null
     */
    public static String checkOrgBookCurPeriodEqual(long orgId) {
        if (isSameCurPeriod(getAllBookByOrg(orgId))) {
            return null;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", Fa.comma("id", "name"),
                new QFilter[]{new QFilter("id", "=", orgId)});
        // Falls back to the org id as text when the org row is missing.
        return String.format(ResManager.loadKDString("核算组织【%s】多账簿当前期间不一致。",
                "FaBizUtils_0", "fi-fa-business", new Object[0]), org == null ? String.valueOf(orgId) : org.getString("name"));
    }

    /**
     * 组织下各账簿的当前期间一致时返回该期间（bd_period，含 begindate、enddate），不一致或没有账簿时返回 null。
     */
    public static DynamicObject checkAllBooksCurPeriod(Long orgId) {
        DynamicObjectCollection books = getAllBookByOrg(orgId);
        if (books.isEmpty() || !isSameCurPeriod(books)) {
            return null;
        }
        // Once all books are known to share one period, the first book's period stands for all of
        // them.
        return BusinessDataServiceHelper.loadSingle(books.get(0).getLong("curperiod"), "bd_period");
    }

    /**
     * 同一期间类型中与给定期间相隔 offset 期的期间（正数向后，负数向前），不存在时为 null。
     */
    public static DynamicObject queryNeighborPeriodByDo(DynamicObject period, int offset) {
        // An offset of 0 returns the given period unchanged, and a null period stays null.
        if (period == null || offset == 0) {
            return period;
        }
        Object periodType = period.get("periodtype");
        // periodtype may be loaded as an object or held as a raw id; both are reduced to the id.
        Object periodTypeId = periodType instanceof DynamicObject ? ((DynamicObject) periodType).getPkValue() : periodType;
        Long neighborId = queryNeighborPeriodId(periodTypeId, period.getDate("begindate"), offset);
        return neighborId == null ? null : BusinessDataServiceHelper.loadSingle(neighborId, "bd_period");
    }

    /**
     * 该期间类型中，与开始日期为 beginDate 的期间相隔 offset 期的期间id（正数向后，负数向前），不存在时为 null。
     */
    static Long queryNeighborPeriodId(Object periodTypeId, Date beginDate, int offset) {
        // Only periods strictly after (offset > 0) or strictly before (offset < 0) the begin date
        // are fetched, so the given period itself is never counted.
        List<DynamicObject> periods = new ArrayList<>(QueryServiceHelper.query("bd_period", Fa.comma("id", "begindate"),
                new QFilter[]{new QFilter("periodtype", "=", periodTypeId),
                        new QFilter("begindate", offset > 0 ? ">" : "<", beginDate)}));
        // Too few periods in that direction means the neighbor does not exist.
        if (periods.size() < Math.abs(offset)) {
            return null;
        }
        Comparator<DynamicObject> byBegin = Comparator.comparing(v -> v.getDate("begindate"));
        // Sorted nearest-first in the chosen direction. For example, offset -2 sorts earlier
        // periods by descending begin date and takes the second one.
        periods.sort(offset > 0 ? byBegin : byBegin.reversed());
        return periods.get(Math.abs(offset) - 1).getLong("id");
    }

    /**
     * 变更前后的值是否不同。变更后值为空（null、空文本、空的基础资料 0）时，只有允许变更为空
     * （changeEmptyParam）且变更前值不为空才算变化。数值按大小比较，其余按文本比较。
     */
    public static boolean checkChangeStatus(Object before, Object after, boolean changeEmptyParam) {
        // An empty after-value counts as a change only when clearing is allowed and there was
        // something to clear.
        boolean beforeEmpty = FaChangeBillUtil.checkEmptyField(before);
        if (FaChangeBillUtil.checkEmptyField(after)) {
            return changeEmptyParam && !beforeEmpty;
        }
        // Going from empty to a non-empty value is always a change.
        if (beforeEmpty) {
            return true;
        }
        // Base data objects are compared by primary key, so two loaded copies of the same record
        // count as equal.
        Object beforeValue = before instanceof DynamicObject ? ((DynamicObject) before).getPkValue() : before;
        Object afterValue = after instanceof DynamicObject ? ((DynamicObject) after).getPkValue() : after;
        // Numbers compare by value, so 1.0 and 1.00 count as unchanged; if either side is not
        // numeric, the text comparison decides.
        if (beforeValue instanceof BigDecimal || afterValue instanceof BigDecimal) {
            try {
                return new BigDecimal(beforeValue.toString()).compareTo(new BigDecimal(afterValue.toString())) != 0;
            } catch (NumberFormatException e) {
                return !Objects.equals(beforeValue.toString(), afterValue.toString());
            }
        }
        return !Objects.equals(beforeValue.toString(), afterValue.toString());
    }

    /**
     * 组织的主账簿，只带出 selectFields 中的字段（基础资料字段为id）；没有主账簿时为 null
     */
    public static DynamicObject getAsstBookByOrg(Long orgId, String selectFields) {
        // Uses the same main-book filters as getMainBookFilters with a single id.
        return QueryServiceHelper.queryOne("fa_assetbook", selectFields, getMainBookFilters(orgId));
    }

    /**
     * 组织在该折旧用途下的账簿，只带出 selectFields 中的字段（基础资料字段为id）；没有时为 null
     */
    public static DynamicObject getAsstBookByOrgAndDepreuse(Long orgId, long depreUseId, String selectFields) {
        // Applies no main-book or status filter; only the org and depreciation use are matched.
        return QueryServiceHelper.queryOne("fa_assetbook", selectFields,
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});
    }
}
