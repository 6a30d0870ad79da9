/*
 * Builds a clear bill from an audited clearance application and recomputes its clear amounts from
 * current card values. generateClearBillByApply fills the header and its clear period. It then
 * adds one detail row for each current, uncleared financial card of every applied card. Next it
 * runs resetBeforeSave, takes a bill number, updates the real cards' business status, saves the
 * bill and records the business changes. resetBeforeSave derives quantity, rate and prorated
 * amounts row by row. setClearPeriod takes the period from the org's main book.
 */
package kd.fi.fa.business.clear;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busyrecord.utils.BusyChgRecordUtils;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.model.CompFieldsValuesPo;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;

/**
 * 清理单生成：由清理申请单生成清理单，保存前按卡片当前数值重算清理数据
 */
public class ClearBillGenerateFacade {

    private static final String CLEAR_BILL = "fa_clearbill";
    private static final String ENTRY = "detail_entry";
    private static final int RATE_SCALE = 10;

    /**
     * 由已审核的清理申请单生成清理单并保存（暂存状态）：记账日期为申请单的审核日期，
     * 申请单每行卡片在每个账簿的当前财务卡片生成一行清理明细，清理数量取申请数量。
     *
     * @param applyBillPk 清理申请单id
     */
    public void generateClearBillByApply(Object applyBillPk) {
        DynamicObject applyBill = BusinessDataServiceHelper.loadSingle(applyBillPk, "fa_clearapplybill");
        long orgId = applyBill.getLong(Fa.id("org"));
        // With no audit date the current time is used, so the clear date falls back to today.
        Date auditDate = applyBill.getDate("auditdate") != null ? applyBill.getDate("auditdate") : new Date();
        // 记账日期只取审核日期的年月日
        Date clearDate = DateUtil.getDateFormat(auditDate, Boolean.FALSE);

        // The bill is built in memory. If any applied card yields no row, the exception below
        // stops the method before anything is saved.
        DynamicObject clearBill = new DynamicObject(EntityMetadataCache.getDataEntityType(CLEAR_BILL));
        clearBill.set("org", orgId);
        clearBill.set("cleardate", clearDate);
        clearBill.set("clearsource", FaClearSourceEnum.CLEARAPPLY.name());
        clearBill.set("srcbill", applyBill.getLong("id"));
        clearBill.set("billstatus", "A");
        // Must come after org and cleardate are set, because the period is looked up from both.
        setClearPeriod(clearBill);

        DynamicObjectCollection applyEntries = applyBill.getDynamicObjectCollection("clrapplybill_entry");
        // The set removes repeated cards, so the query's in-list holds each master id once.
        Set<Long> masterIds = new HashSet<>(applyEntries.size());
        for (DynamicObject applyEntry : applyEntries) {
            masterIds.add(getMasterId(applyEntry.getDynamicObject("realcard")));
        }
        // 申请单各卡片的财务卡片一次查出
        Map<Long, List<DynamicObject>> masterId2FinCards = new HashMap<>(masterIds.size());
        // Each master id maps to its financial cards of this org across all books and versions.
        // The loop below filters them row by row.
        for (DynamicObject finCard : QueryServiceHelper.query("fa_card_fin",
                Fa.comma("id", "realcardmasterid", "depreuse", "basecurrency", "endperiod", "clearperiod"),
                new QFilter[]{new QFilter("realcardmasterid", "in", masterIds), new QFilter("org", "=", orgId)})) {
            masterId2FinCards.computeIfAbsent(finCard.getLong("realcardmasterid"), k -> new ArrayList<>(2)).add(finCard);
        }

        DynamicObjectCollection clearEntries = clearBill.getDynamicObjectCollection(ENTRY);
        int rowIndex = 0;
        for (DynamicObject applyEntry : applyEntries) {
            rowIndex++;
            DynamicObject realCard = applyEntry.getDynamicObject("realcard");
            long masterId = getMasterId(realCard);
            int added = 0;
            // A card with no financial card gets an empty list, which leads to the exception
            // below.
            for (DynamicObject finCard : masterId2FinCards.getOrDefault(masterId, Collections.emptyList())) {
                // 只取当前版本、未清理的财务卡片
                if (finCard.getLong("endperiod") != FaConstants.OPEN_END_PERIOD || finCard.getLong("clearperiod") != 0L) {
                    continue;
                }
                // One row per book: a card held in two depreciation books gives two clear rows
                // with the same clear quantity.
                DynamicObject clearEntry = clearEntries.addNew();
                clearEntry.set("realcard", realCard.getLong("id"));
                clearEntry.set("realcardmasterid", masterId);
                clearEntry.set("fincard", finCard.getLong("id"));
                clearEntry.set("depreuse", finCard.getLong("depreuse"));
                clearEntry.set("basecurrency", finCard.getLong("basecurrency"));
                clearEntry.set("clearqty", applyEntry.getBigDecimal("clearqty"));
                added++;
            }
            // rowIndex counts from 1, matching the application row the user sees. The first card
            // without a row ends the whole generation.
            if (added == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行，资产编码：%2$s，没有可清理的财务卡片。",
                        "ClearBillGenerateFacade_0", "fi-fa-business", new Object[0]), rowIndex, realCard.getString("number")));
            }
        }

        // fillDefaults is true because these rows have no bizdate or isclearall yet.
        resetBeforeSave(clearBill, true);
        // Requests a single number for this one bill, scoped by the org id.
        clearBill.set("billno", CodeRuleServiceHelper.getBatchNumber(CLEAR_BILL, clearBill, String.valueOf(orgId), 1)[0]);
        // Runs before the save so the cards' business status changes along with the bill. Both the
        // partial and the full clearing status are passed.
        FaModiRealStatsUtils.update_clearBill_partBizStatus(clearBill, BizStatusEnum.CLEAR_PART, BizStatusEnum.CLEAR_ALL);
        SaveServiceHelper.save(new DynamicObject[]{clearBill});
        // 与保存的清理单一样记业务变动记录
        BusyChgRecordUtils.busyChgRecord4SaveUpdate(CLEAR_BILL, new DynamicObject[]{clearBill});
    }

    /**
     * 实物卡片的主数据id；卡片没有 masterid 时为其自身 id
     */
    private static long getMasterId(DynamicObject realCard) {
        // Example: masterid 0 and id 42 give 42.
        long masterId = realCard.getLong("masterid");
        return masterId != 0L ? masterId : realCard.getLong("id");
    }

    /**
     * 清理期间赋值：记账日期在组织主账簿期间类型下所在的期间；
     * 记账日期为空或找不到期间时取主账簿的当前期间。组织没有主账簿时不赋值。
     */
    public static void setClearPeriod(DynamicObject clearBill) {
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(clearBill.getLong(Fa.id("org")));
        if (mainBook == null) {
            return;
        }
        // The date may be null here; the fallback on the next line covers a null period.
        DynamicObject period = FaUtils.getPeriodByDate(clearBill.getDate("cleardate"), mainBook.getLong("periodtype"));
        clearBill.set("clearperiod", period != null ? period.getLong("id") : mainBook.getLong("curperiod"));
    }

    /**
     * 保存前按卡片当前数值重算清理单每行的清理数据：
     * 清理前资产数量（assetqty）、清理比例（clearrate）、清理原值（assetvalue）、清理累计折旧（addupdepre）、
     * 清理减值准备（decval）、清理预计净残值（preresidualval）、清理净额（netamount），
     * 以及对比字段值（compfieldsv，记财务卡片清理前的原值、减值准备、预计净残值）。
     * <p>
     * 清理比例：全部清理（isclearall 为 "1"）为 1；数量大于 1 的卡片按清理数量 / 资产数量；
     * 单件卡片的部分清理按录入的清理原值 / 原值，未录清理原值时取录入的清理比例。
     *
     * @param clearBill    清理单
     * @param fillDefaults 是否补齐缺省值（生成的单据）：业务日期为空时取记账日期，未指定清理方式时按清理数量是否达到资产数量判定
     */
    public void resetBeforeSave(DynamicObject clearBill, boolean fillDefaults) {
        // Used only to fill an empty bizdate when fillDefaults is on.
        Date clearDate = clearBill.getDate("cleardate");
        for (DynamicObject entry : clearBill.getDynamicObjectCollection(ENTRY)) {
            DynamicObject realCard = entry.getDynamicObject("realcard");
            DynamicObject finCard = entry.getDynamicObject("fincard");
            // Rows lacking either card are skipped and keep their old values.
            if (realCard == null || finCard == null) {
                continue;
            }
            // A null quantity counts as 0, so such a card takes the single-piece branch below.
            BigDecimal assetQty = FaCurrencyUtil.zeroIfNull(realCard.getBigDecimal("assetamount"));
            BigDecimal clearQty = FaCurrencyUtil.zeroIfNull(entry.getBigDecimal("clearqty"));
            if (fillDefaults) {
                if (entry.getDate("bizdate") == null) {
                    entry.set("bizdate", clearDate);
                }
                String isClearAll = entry.getString("isclearall");
                if (isClearAll == null || isClearAll.trim().isEmpty()) {
                    // Example: clearing 3 of 3 (or more than 3) gives "1", a full clear. Clearing
                    // 2 of 3 gives "0".
                    entry.set("isclearall", clearQty.compareTo(assetQty) >= 0 ? "1" : "0");
                }
            }
            // The depreciation use and currency come from the financial card only when the row has
            // none.
            if (entry.getLong(Fa.id("depreuse")) == 0L) {
                entry.set("depreuse", finCard.getLong(Fa.id("depreuse")));
            }
            if (entry.getDynamicObject("basecurrency") == null && finCard.getDynamicObject("basecurrency") != null) {
                entry.set("basecurrency", finCard.getLong(Fa.id("basecurrency")));
            }
            // The amounts below are rounded to this currency's amount precision.
            DynamicObject currency = entry.getDynamicObject("basecurrency");

            BigDecimal originalval = FaCurrencyUtil.zeroIfNull(finCard.getBigDecimal("originalval"));
            BigDecimal assetValue = FaCurrencyUtil.zeroIfNull(entry.getBigDecimal("assetvalue"));
            BigDecimal rate;
            boolean keepAssetValue = false;
            // A full clear forces rate 1 and clears the whole quantity, whatever clear quantity
            // was entered.
            if ("1".equals(entry.getString("isclearall"))) {
                rate = BigDecimal.ONE;
                clearQty = assetQty;
            } else if (assetQty.compareTo(BigDecimal.ONE) > 0) {
                rate = clearQty.divide(assetQty, RATE_SCALE, RoundingMode.HALF_UP);
            } else {
                // A card with quantity 1 or less always clears its whole quantity; only its value
                // is split.
                clearQty = assetQty;
                // Example: an entered assetvalue of 400 against an original value of 1000 gives
                // rate 0.4 and keeps the 400. A zero original value or no entered value falls back
                // to the entered rate.
                if (assetValue.signum() > 0 && originalval.signum() != 0) {
                    rate = assetValue.divide(originalval, RATE_SCALE, RoundingMode.HALF_UP);
                    keepAssetValue = true;
                } else {
                    rate = FaCurrencyUtil.zeroIfNull(entry.getBigDecimal("clearrate"));
                }
            }
            // Otherwise the value is recomputed: original value 1000 at rate 0.3 gives 300 before
            // rounding.
            if (!keepAssetValue) {
                assetValue = FaCurrencyUtil.parseByCurAmtPrecision(currency, originalval.multiply(rate));
            }
            // Each amount is prorated and rounded on its own, so the parts may not sum exactly to
            // the rounded total.
            BigDecimal decval = FaCurrencyUtil.parseByCurAmtPrecision(currency,
                    FaCurrencyUtil.zeroIfNull(finCard.getBigDecimal("decval")).multiply(rate));
            BigDecimal preresidualval = FaCurrencyUtil.parseByCurAmtPrecision(currency,
                    FaCurrencyUtil.zeroIfNull(finCard.getBigDecimal("preresidualval")).multiply(rate));
            BigDecimal addupdepre = FaCurrencyUtil.parseByCurAmtPrecision(currency,
                    FaCurrencyUtil.zeroIfNull(finCard.getBigDecimal("accumdepre")).multiply(rate));

            entry.set("realcardmasterid", getMasterId(realCard));
            entry.set("assetqty", assetQty);
            entry.set("clearqty", clearQty);
            entry.set("clearrate", rate);
            entry.set("assetvalue", assetValue);
            entry.set("decval", decval);
            entry.set("preresidualval", preresidualval);
            entry.set("addupdepre", addupdepre);
            // Uses the rounded parts. Example: 300 - 120 - 15 = 165.
            entry.set("netamount", assetValue.subtract(addupdepre).subtract(decval));
            // The comparison values hold the card's full amounts before clearing, not the prorated
            // ones.
            entry.set("compfieldsv", CompFieldsValuesUtils.convert(new CompFieldsValuesPo(CompFieldsValuesPo.STYLE_CLEAR,
                    originalval, FaCurrencyUtil.zeroIfNull(finCard.getBigDecimal("decval")),
                    FaCurrencyUtil.zeroIfNull(finCard.getBigDecimal("preresidualval")))));
        }
    }
}
