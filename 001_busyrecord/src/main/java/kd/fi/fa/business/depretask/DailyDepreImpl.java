/*
 * Estimates depreciation not yet booked for cards being cleared or restarted, spreading it
 * straight-line over the remaining useful periods. clearPrePeriodDepe adds the missing amount to
 * each financial card's accumulated depreciation as of the clear period.
 * depreClearValue2Restartbill computes what the cleared values would have accrued between clearing
 * and restart. Both read financial cards valid in a period, count periods with PeriodUtil, cap
 * them with catchUpPeriods, and round with the book currency from getBookCurrency. An instance
 * keeps only the include-clear-period flag and the caller's entity name for logging.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depreciation.ClearValue;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaFinCardUtil;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;

/**
 * 折旧计算
 */
public class DailyDepreImpl {

    private static final Log log = LogFactory.getLog(DailyDepreImpl.class);

    /** 工作量法的折旧方法类型 */
    private static final String WORKLOAD_METHOD_TYPE = "5";

    /** 是否连同清理期间本期的折旧一起计提 */
    private final boolean includeClearPeriod;

    /** 调用的业务单据，用于日志 */
    private final String entityName;

    /**
     * Leaves the clear period out and logs with a null entity name.
     */
    public DailyDepreImpl() {
        this(Boolean.FALSE, null);
    }

    /**
     * @param includeClearPeriod 清理（调出）期间本期的折旧是否一起计提；FALSE 时只算到清理期间的上一期间
     * @param entityName         调用的业务单据标识，如 fa_dispatch
     */
    public DailyDepreImpl(Boolean includeClearPeriod, String entityName) {
        // A null flag counts as FALSE.
        this.includeClearPeriod = Boolean.TRUE.equals(includeClearPeriod);
        this.entityName = entityName;
    }

    /**
     * 清理（调出）前未计提期间的折旧预提：财务卡片在清理期间有效的版本记的是其业务期间开始时的数值，
     * 从该版本的业务期间到清理期间的上一期间（includeClearPeriod 时到清理期间）还没有计提折旧，按直线法补上，
     * 得到清理时的累计折旧。
     * <p>
     * 可折旧额 = 原值 - 累计折旧 - 减值准备 - 预计净残值，剩余期间数 = 预计使用期间数 - 已折旧期间数，
     * 预提 = 可折旧额 × min(期间数, 剩余期间数) / 剩余期间数（按账簿本位币金额精度四舍五入）。
     * 工作量法没有各期工作量，不预提；没有剩余期间或可折旧额不为正时不预提。
     * 财务卡片取该组织、折旧用途下编码在 cardNumbers 中、实物卡片在 realCardIds 中、在该期间有效
     * （bizperiod 不晚于该期间，endperiod 晚于该期间）的版本；找不到财务卡片的卡片不在结果中。
     *
     * @param orgId       核算组织
     * @param depreUseId  折旧用途
     * @param period      清理日期所在期间（bd_period）
     * @param cardNumbers 卡片编码
     * @param realCardIds 实物卡片id（或主数据id）
     * @return 卡片编码 -> {accumdepre：清理时的累计折旧}
     */
    public Map<String, Map<String, Object>> clearPrePeriodDepe(Long orgId, long depreUseId, DynamicObject period,
                                                               Set<String> cardNumbers, Set<Long> realCardIds) {
        // cardNumbers and realCardIds must be non-null; if either is empty, or the period is null,
        // the result is an empty map.
        Map<String, Map<String, Object>> result = new HashMap<>(cardNumbers.size());
        if (cardNumbers.isEmpty() || realCardIds.isEmpty() || period == null) {
            return result;
        }
        long periodId = period.getLong("id");
        // Reads the fields the formula needs, plus the depreciation method's type under the alias
        // methodtype.
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
                Fa.comma("number", "bizperiod", "originalval", "accumdepre", "decval", "preresidualval",
                        "preusingamount", "depredamount", "depremethod.type methodtype"),
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                        new QFilter("number", "in", cardNumbers),
                        new QFilter("realcard", "in", realCardIds).or(new QFilter("realcardmasterid", "in", realCardIds)),
                        FaFinCardUtil.getValidInPeriodFilter(periodId)});
        DynamicObject currency = getBookCurrency(orgId, depreUseId);
        // 同一业务期间的卡片，期间数只数一次
        Map<Long, Integer> bizPeriod2Periods = new HashMap<>(4);
        for (DynamicObject finCard : finCards) {
            BigDecimal accumDepre = FaCurrencyUtil.zeroIfNull(finCard.getBigDecimal("accumdepre"));
            // The cached count leaves out the clear period; the optional extra period is added per
            // card afterwards, so a difference of 3 becomes 4 when includeClearPeriod is set.
            int periods = bizPeriod2Periods.computeIfAbsent(finCard.getLong("bizperiod"), v -> countPeriodsBetween(v, periodId))
                    + (includeClearPeriod ? 1 : 0);
            // intValue drops any fraction of the remaining count.
            int remainPeriods = FaCurrencyUtil.zeroIfNull(finCard.getBigDecimal("preusingamount"))
                    .subtract(FaCurrencyUtil.zeroIfNull(finCard.getBigDecimal("depredamount"))).intValue();
            // Example: original 12000, accumulated 2000, impairment 0 and residual 400 give 9600.
            // With 60 planned and 12 depreciated periods, 48 remain, so 3 periods add 9600 × 3 /
            // 48 = 600 and the result is 2600.
            BigDecimal depreciable = FaCurrencyUtil.zeroIfNull(finCard.getBigDecimal("originalval")).subtract(accumDepre)
                    .subtract(FaCurrencyUtil.zeroIfNull(finCard.getBigDecimal("decval")))
                    .subtract(FaCurrencyUtil.zeroIfNull(finCard.getBigDecimal("preresidualval")));
            // Workload-method cards keep their stored accumulated depreciation unchanged but are
            // still returned.
            if (!WORKLOAD_METHOD_TYPE.equals(finCard.getString("methodtype"))) {
                accumDepre = accumDepre.add(straightLineDepre(depreciable, catchUpPeriods(periods, remainPeriods),
                        remainPeriods, currency));
            }
            log.info("{}：卡片{}在期间{}的累计折旧预提为{}", entityName, finCard.getString("number"), periodId, accumDepre);
            Map<String, Object> amounts = new HashMap<>(2);
            amounts.put("accumdepre", accumDepre);
            // Keyed by card number, so if two matching versions share a number, only the later one
            // is kept.
            result.put(finCard.getString("number"), amounts);
        }
        return result;
    }

    /**
     * 重启单的补提折旧：资产清理后到重启前，即清理期间之后、到重启期间的上一期间为止的各期间，清理掉的部分本应计提的折旧。
     * <p>
     * 按清理时的数值在剩余使用期间内平均计提：可折旧额 = 清理原值 - 清理累计折旧 - 清理减值准备 - 清理预计净残值，
     * 剩余期间数 = 财务卡片的预计使用期间数 - 清理时的已折旧期间数，补提期间数 = min(期间数, 剩余期间数)，
     * 补提累计折旧 = 可折旧额 × 补提期间数 / 剩余期间数（按账簿本位币金额精度四舍五入；补提到剩余期间用完时为全部可折旧额）。
     * 工作量法的折旧取决于各期的工作量，清理后没有工作量，补提为 0。
     * 财务卡片取该组织、折旧用途下在清理期间有效的版本；找不到财务卡片的卡片不在结果中。
     *
     * @param orgId                核算组织
     * @param depreUseId           折旧用途
     * @param clearBizPeriodId     清理日期所在期间
     * @param restartPrevPeriodId  重启期间的上一期间
     * @param masterId2ClearValue  实物卡片主数据id -> 清理数值
     * @return 实物卡片主数据id -> {addedAccumDepre：补提累计折旧，reStartAddedDepredAmount：补提的已折旧期间数}
     */
    public Map<Long, Map<String, BigDecimal>> depreClearValue2Restartbill(long orgId, long depreUseId, Long clearBizPeriodId,
                                                                         Long restartPrevPeriodId, Map<Long, ClearValue> masterId2ClearValue) {
        // masterId2ClearValue must be non-null; an empty map or a null clear period gives an empty
        // result.
        Map<Long, Map<String, BigDecimal>> result = new HashMap<>(masterId2ClearValue.size());
        if (masterId2ClearValue.isEmpty() || clearBizPeriodId == null) {
            return result;
        }
        // Counted once for all cards; a null restart period yields 0, so nothing is caught up.
        int periodCount = countPeriodsBetween(clearBizPeriodId, restartPrevPeriodId);
        Map<Long, DynamicObject> masterId2FinCard = getFinCardsInPeriod(orgId, depreUseId, clearBizPeriodId,
                masterId2ClearValue.keySet());
        DynamicObject currency = getBookCurrency(orgId, depreUseId);
        for (Map.Entry<Long, ClearValue> entry : masterId2ClearValue.entrySet()) {
            DynamicObject finCard = masterId2FinCard.get(entry.getKey());
            if (finCard == null) {
                log.info("重启补提：卡片{}在折旧用途{}下没有清理期间的财务卡片", entry.getKey(), depreUseId);
                continue;
            }
            ClearValue clearValue = entry.getValue();
            // Prefers the count recorded at clearing, falling back to the financial card's current
            // count when that is null.
            BigDecimal depredAmount = clearValue.getClearDepredAmount() == null
                    ? FaCurrencyUtil.zeroIfNull(finCard.getBigDecimal("depredamount")) : clearValue.getClearDepredAmount();
            int remainPeriods = FaCurrencyUtil.zeroIfNull(finCard.getBigDecimal("preusingamount")).subtract(depredAmount).intValue();
            // Example: 60 planned and 36 depreciated leave 24 remaining. Six periods between
            // clearing and restart add 6, while 30 would be capped at 24.
            int addedPeriods = catchUpPeriods(periodCount, remainPeriods);
            BigDecimal addedAccumDepre = BigDecimal.ZERO;
            // Workload-method cards report zero periods as well as zero depreciation.
            if (WORKLOAD_METHOD_TYPE.equals(finCard.getString("methodtype"))) {
                addedPeriods = 0;
            } else {
                BigDecimal depreciable = FaCurrencyUtil.zeroIfNull(clearValue.getClearAssetvalue())
                        .subtract(FaCurrencyUtil.zeroIfNull(clearValue.getClearAddupdepre()))
                        .subtract(FaCurrencyUtil.zeroIfNull(clearValue.getClearDecval()))
                        .subtract(FaCurrencyUtil.zeroIfNull(clearValue.getClearPreresidualval()));
                // Example: 10000 − 4000 − 0 − 0 = 6000 over 24 remaining periods gives 1500 for 6
                // periods and the full 6000 for 24. If the depreciable amount is not positive the
                // result is 0, yet the period count is still reported.
                addedAccumDepre = straightLineDepre(depreciable, addedPeriods, remainPeriods, currency);
            }
            Map<String, BigDecimal> amounts = new HashMap<>(2);
            amounts.put("addedAccumDepre", addedAccumDepre);
            amounts.put("reStartAddedDepredAmount", BigDecimal.valueOf(addedPeriods));
            result.put(entry.getKey(), amounts);
        }
        return result;
    }

    /**
     * 补提的期间数：期间数与剩余期间数中较小的一个，不小于 0
     */
    private static int catchUpPeriods(int periods, int remainPeriods) {
        // A negative remaining count clamps to 0, so a positive result always means remainPeriods
        // is positive too.
        return Math.max(0, Math.min(periods, remainPeriods));
    }

    /**
     * 直线法补提 addedPeriods 个期间的折旧：可折旧额 × 补提期间数 / 剩余期间数，补提到剩余期间用完时为全部可折旧额，
     * 按本位币金额精度四舍五入。没有补提期间或可折旧额不为正时为 0。
     */
    private static BigDecimal straightLineDepre(BigDecimal depreciable, int addedPeriods, int remainPeriods, DynamicObject currency) {
        // Callers take addedPeriods from catchUpPeriods, so past this check remainPeriods is
        // positive and the division below never divides by zero.
        if (addedPeriods <= 0 || depreciable.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        // Taking the whole amount at the last period leaves no rounding remainder. Otherwise the
        // quotient keeps 10 decimals, such as 600.0000000000, before it is rounded to currency
        // precision.
        BigDecimal added = addedPeriods == remainPeriods ? depreciable
                : depreciable.multiply(BigDecimal.valueOf(addedPeriods))
                .divide(BigDecimal.valueOf(remainPeriods), 10, RoundingMode.HALF_UP);
        return FaCurrencyUtil.parseByCurAmtPrecision(currency, added);
    }

    /**
     * 两个期间之间的期间数：晚于 fromPeriodId、不晚于 toPeriodId 的同类型期间个数；任一期间不存在或 toPeriodId 不在后时为 0
     */
    private int countPeriodsBetween(Long fromPeriodId, Long toPeriodId) {
        // A negative difference, when toPeriodId comes earlier, becomes 0.
        return toPeriodId == null ? 0 : Math.max(0, PeriodUtil.getDiffBetweenPeriodIds(fromPeriodId, toPeriodId));
    }

    /**
     * 各卡片在该期间有效的财务卡片（bizperiod 不晚于该期间，endperiod 晚于该期间，取 bizperiod 最大的版本）
     */
    private Map<Long, DynamicObject> getFinCardsInPeriod(long orgId, long depreUseId, long periodId, Set<Long> masterIds) {
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
                Fa.comma("realcard", "realcardmasterid", "bizperiod", "preusingamount", "depredamount", "depremethod.type methodtype"),
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                        new QFilter("realcardmasterid", "in", masterIds).or(new QFilter("realcard", "in", masterIds)),
                        FaFinCardUtil.getValidInPeriodFilter(periodId)});
        Map<Long, DynamicObject> masterId2FinCard = new HashMap<>(finCards.size());
        for (DynamicObject finCard : finCards) {
            // Each card is keyed by whichever of its two ids was asked for, trying the master id
            // first, to match the or filter in the query.
            long masterId = finCard.getLong("realcardmasterid");
            if (!masterIds.contains(masterId)) {
                masterId = finCard.getLong("realcard");
            }
            DynamicObject found = masterId2FinCard.get(masterId);
            // For example, if versions with bizperiod 3 and 5 both match, 5 replaces 3 whatever
            // order the rows arrive in.
            if (found == null || finCard.getLong("bizperiod") > found.getLong("bizperiod")) {
                masterId2FinCard.put(masterId, finCard);
            }
        }
        return masterId2FinCard;
    }

    /**
     * 组织在该折旧用途的账簿的本位币；没有时为 null（按缺省精度）
     */
    private DynamicObject getBookCurrency(long orgId, long depreUseId) {
        DynamicObject book = FaBizUtils.getAsstBookByOrgAndDepreuse(orgId, depreUseId, "basecurrency");
        // If there is no book, or its base currency id is 0, the result is null, and
        // straightLineDepre passes that null on to the currency rounding.
        if (book == null || book.getLong("basecurrency") == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(book.getLong("basecurrency"), "bd_currency");
    }
}
