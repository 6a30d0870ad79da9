/*
 * Read-only asset queries: existence checks on real and financial cards, the period that contains
 * a date, and main asset books by organization. getRealCardCurFin4Numbers chains these lookups: it
 * goes from the main book to its period type, then to the period of the date, then to the
 * financial cards of the book's depreciation use. The class also has helpers that turn field
 * values into comparable text and that size hash collections.
 */
package kd.fi.fa.business.utils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 资产公共查询
 */
public class FaUtils {

    /** 主账簿的查询字段（基础资料字段为id） */
    private static final String MAIN_BOOK_FIELDS = Fa.comma("id", "org", "depreuse", "periodtype", "curperiod");

    /**
     * 组织下是否存在租赁合同生成的实物卡片
     */
    public static boolean existsLeaseRealCard(long orgId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter sourceFilter = new QFilter("sourceflag", "in", SourceFlagEnum.getLeaseContractNames());
        return QueryServiceHelper.exists("fa_card_real", new QFilter[]{orgFilter, sourceFilter});
    }

    /**
     * 组织下是否存在该折旧用途的财务卡片
     */
    public static boolean existsFincardByOrgAndDepreuse(long orgId, long depreuseId) {
        return QueryServiceHelper.exists("fa_card_fin",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId)});
    }

    /**
     * 日期所在的期间（该期间类型下开始日期不晚于、结束日期不早于该日的期间），没有时为 null。
     * 只比较年月日。
     */
    public static DynamicObject getPeriodByDate(Date date, Object periodTypeId) {
        if (date == null) {
            return null;
        }
        // Cutting the time to midnight makes the inclusive bounds compare whole days. For example,
        // 31 March 14:30 becomes 31 March 00:00, so a period whose enddate is 31 March 00:00 still
        // matches on its last day.
        Date day = DateUtil.getDateFormat(date, Boolean.FALSE);
        return QueryServiceHelper.queryOne("bd_period", Fa.comma("id", "number", "name", "begindate", "enddate"),
                new QFilter[]{new QFilter("periodtype", "=", periodTypeId),
                        new QFilter("begindate", "<=", day),
                        new QFilter("enddate", ">=", day)});
    }

    /**
     * 组织的主账簿：有 id、org、depreuse、periodtype、curperiod（均为id），没有主账簿时为 null
     */
    public static DynamicObject getMainBookByOrg(long orgId) {
        return FaBizUtils.getAsstBookByOrg(orgId, MAIN_BOOK_FIELDS);
    }

    /**
     * 各组织的主账簿：每行有 id、org、depreuse、periodtype、curperiod（均为id）
     */
    public static DynamicObjectCollection getMainBookByOrgIds(Set<Long> orgIds) {
        return QueryServiceHelper.query("fa_assetbook", MAIN_BOOK_FIELDS, FaBizUtils.getMainBookFilters(orgIds));
    }

    /**
     * 在组织主账簿中、于记账日期所在期间有效（bizperiod <= 期间 < endperiod）的财务卡片，返回其中的卡片编码。
     */
    public static Set<String> getRealCardCurFin4Numbers(Date changeDate, Long orgId, Set<String> numbers) {
        // Every early return hands back this empty, mutable set, never null.
        Set<String> result = new HashSet<>(getInitialCapacity43(numbers.size()));
        if (numbers.isEmpty()) {
            return result;
        }
        // Only depreuse and periodtype are read: the period of the date is looked up in the book's
        // period type, and cards are matched on the book's depreciation use.
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(orgId, Fa.comma("depreuse", "periodtype"));
        if (mainBook == null) {
            return result;
        }
        DynamicObject period = getPeriodByDate(changeDate, mainBook.getLong("periodtype"));
        if (period == null) {
            return result;
        }
        long periodId = period.getLong("id");
        // Numbers with no financial card valid in that period are absent from the result, and the
        // caller can report them as missing.
        for (DynamicObject finCard : QueryServiceHelper.query("fa_card_fin", "number", new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", mainBook.getLong("depreuse")),
                new QFilter("number", "in", numbers),
                FaFinCardUtil.getValidInPeriodFilter(periodId)})) {
            result.add(finCard.getString("number"));
        }
        return result;
    }

    /**
     * 实物卡片在记账日期没有财务卡片的提示。
     *
     * @param count   卡片张数
     * @param numbers 以“、”连接的卡片编码
     */
    public static String getErrorRealCardMsg(int count, String numbers) {
        // The count fills %1$s and the joined numbers fill %2$s. A translated text loaded under
        // FaUtils_0 must keep both numbered placeholders.
        return String.format(ResManager.loadKDString("%1$s张实物卡片在记账日期所在期间没有财务卡片：%2$s。",
                "FaUtils_0", "fi-fa-business", new Object[0]), count, numbers);
    }

    /**
     * 放入 n 个元素而不扩容的 HashMap/HashSet 初始容量（负载因子 0.75）。
     */
    public static int getInitialCapacity43(int n) {
        // Integer division truncates, and the +1 covers the remainder. For example, n=3 gives
        // 3*4/3+1 = 5, and 5*0.75 = 3.75 is at least 3, so adding three elements causes no resize.
        // n=0 gives 1.
        return n * 4 / 3 + 1;
    }

    /**
     * 字段值，取成可与变更单上文本值（变更前、后值）比较的形式：基础资料取主键，日期取 yyyy-MM-dd，
     * 其余取原值。对象为空或没有该字段时返回 null。
     */
    public static Object getValueFromDy(DynamicObject dy, String field) {
        if (dy == null || field == null || !dy.containsProperty(field)) {
            return null;
        }
        Object value = dy.get(field);
        // A reference yields its primary key, so a referenced organization compares by its id.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            // A date becomes text such as "2024-03-15", with the time dropped.
            return DateUtil.getShortDate().format((Date) value);
        }
        return value;
    }

    /**
     * 组织的主账簿（完整对象，curperiod 可取到期间的起止日期），没有主账簿时为 null
     */
    public static DynamicObject getMainBookDyByOrg(Long orgId) {
        return FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(orgId);
    }
}
