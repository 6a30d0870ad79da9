/*
 * Fills the values on each dispatch bill entry during submit: original value, impairment value,
 * residual value, accumulated depreciation, net worth and net amount. They are read from the
 * financial asset card that is valid in the bill's period. beginOperationTransaction groups the
 * bills by org and period, resolving each org's main book and period type along the way.
 * queryFinDataAndProcessData then runs one card query per group. Accumulated depreciation is taken
 * from this period's audited depreciation adjustments (getAdjustData) when a card has one.
 * Otherwise it comes from DailyDepreImpl.clearPrePeriodDepe, and failing that from the card
 * itself. The save operation's own preparation and transaction work runs first through the super
 * calls.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

public class FaDispatchBillSubmitOp extends FaDispatchBillSaveOp {
    /**
     * Adds the entry amount fields written in queryFinDataAndProcessData, plus auditdate, so they
     * are loaded on the data entities alongside the fields the save operation prepares.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("originalval");
        e.getFieldKeys().add("totaldepre");
        e.getFieldKeys().add("networth");
        e.getFieldKeys().add("netamount");
        e.getFieldKeys().add("decval");
        e.getFieldKeys().add("preresidualval");
    }

    /**
     * Validation and the pre-transaction step are inherited unchanged from the save operation.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    /**
     * The super call runs the save operation's transaction work before any entry amounts are
     * filled in here.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The three maps act as per-call caches and as the grouping result: main book by org,
        // period helper by period type, and bills by "orgId_periodId".
        Map<Long, DynamicObject> org2MainBook = new HashMap<>(4);
        Map<String, List<DynamicObject>> orgAndBizPeriod2DisPatchBills = new HashMap<>(4);
        Map<Long, FaFindPeriodHelper> periodType2PeriodHelper = new HashMap<>(4);
        for (DynamicObject dataEntity : dataEntities) {
            long orgId = dataEntity.getLong(Fa.id("org"));
            // Each org's main book is looked up once, however many bills share that org; the
            // cached book is reused later for its depreuse.
            DynamicObject mainBook = org2MainBook.computeIfAbsent(orgId, v -> FaUtils.getMainBookByOrg(orgId));
            long periodType = mainBook.getLong("periodtype");
            // One FaFindPeriodHelper is built per period type, so orgs whose main books share a
            // period type also share a helper.
            FaFindPeriodHelper findPeriodHelper = periodType2PeriodHelper.computeIfAbsent(periodType,
                    v -> new FaFindPeriodHelper(periodType));
            Date dispatchDate = dataEntity.getDate("dispatchdate");
            Long periodIdByDate = findPeriodHelper.findPeriodIdByDate(dispatchDate);
            // For example, org 10 with a dispatch date in period 205 gives "10_205". A null period
            // id would put the text "null" in the key, which Long.parseLong rejects when the key
            // is split later.
            String key = orgId + "_" + periodIdByDate;
            List<DynamicObject> dispatchBillList = orgAndBizPeriod2DisPatchBills.computeIfAbsent(key,
                    k -> new ArrayList<>(4));
            dispatchBillList.add(dataEntity);
        }
        queryFinDataAndProcessData(org2MainBook, orgAndBizPeriod2DisPatchBills);
    }

    private void queryFinDataAndProcessData(Map<Long, DynamicObject> org2MainBook,
                                            Map<String, List<DynamicObject>> orgAndBizPeriod2DisPatchBills) {
        for (Map.Entry<String, List<DynamicObject>> billGroup : orgAndBizPeriod2DisPatchBills.entrySet()) {
            List<DynamicObject> dispatchBillList = billGroup.getValue();
            // Ids and numbers of every card on every entry in the group are collected so that each
            // group needs only one card query and one adjustment query.
            Set<Long> realCardIdSet = new HashSet<>(dispatchBillList.size());
            Set<String> numberSet = new HashSet<>(dispatchBillList.size());
            for (DynamicObject dispatchBill : dispatchBillList) {
                DynamicObjectCollection dispatchEntry = dispatchBill.getDynamicObjectCollection("dispatchentry");
                for (DynamicObject row : dispatchEntry) {
                    realCardIdSet.add(row.getLong(Fa.dot("realcard", "id")));
                    numberSet.add(row.getString(Fa.dot("realcard", "number")));
                }
            }
            // Splitting on "_" undoes the key built in beginOperationTransaction; a key such as
            // "10_205" yields org 10 and period 205.
            String[] orgIdAndPeriodId = billGroup.getKey().split("_");
            Long orgId = Long.valueOf(orgIdAndPeriodId[0]);
            long periodId = Long.parseLong(orgIdAndPeriodId[1]);
            QFilter orgFilter = new QFilter("org", "=", orgId);
            // Together these two filters select the card version whose life covers the period. For
            // period 205, a row with bizperiod 200 and endperiod 210 matches, while one that ended
            // at 205 does not.
            QFilter bizPeriodFilter = new QFilter("bizperiod", "<=", periodId);
            QFilter endPeriodFilter = new QFilter("endperiod", ">", periodId);
            // Cards are read for the depreciation use of the org's main book only, taken from the
            // cache filled while grouping.
            long depreUseId = org2MainBook.get(orgId).getLong("depreuse");
            QFilter depreUseFilter = new QFilter("depreuse", "=", depreUseId);
            QFilter numberFilter = new QFilter("number", "in", numberSet);

            QFilter[] filters = new QFilter[]{orgFilter, bizPeriodFilter, endPeriodFilter, depreUseFilter, numberFilter};
            DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
                    Fa.comma("number", "preresidualval",
                            "decval", "originalval",
                            "realcard", "accumdepre"), filters);
            // Each card number must appear at most once in the result, since Collectors.toMap
            // throws IllegalStateException on a duplicate key.
            Map<String, DynamicObject> numberToCard = finCards.stream()
                    .collect(Collectors.toMap(v -> v.getString("number"), v -> v));
            // Besides returning adjusted accumulated depreciation by number, getAdjustData removes
            // those cards from numberSet and realCardIdSet. The sets passed on to
            // clearPrePeriodDepe below therefore hold only cards without an adjustment, so this
            // call must come before it.
            Map<String, Object> finInfo = getAdjustData(orgId, depreUseId, periodId, realCardIdSet, numberSet);
            Map<String, Map<String, Object>> clearPredictResult;
            // When the number of adjusted cards equals the number of cards found, the depreciation
            // calculation is skipped and an empty result is used instead.
            if (finInfo.size() == finCards.size()) {
                clearPredictResult = new HashMap<>(0);
            } else {
                DailyDepreImpl dailyDepreImpl = new DailyDepreImpl(Boolean.FALSE, "fa_dispatch");
                DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
                // The result is keyed by card number, and each value map is read below only for
                // its "accumdepre" entry.
                clearPredictResult = dailyDepreImpl.clearPrePeriodDepe(orgId, depreUseId, period, numberSet, realCardIdSet);
            }

            for (DynamicObject dispatchBill : dispatchBillList) {
                DynamicObjectCollection dispatchEntry = dispatchBill.getDynamicObjectCollection("dispatchentry");
                for (DynamicObject entry : dispatchEntry) {
                    String number = entry.getString(Fa.dot("realcard", "number"));
                    DynamicObject card = numberToCard.get(number);
                    // Entries whose card has no valid financial card in the period are skipped and
                    // keep their current amounts.
                    if (card == null) {
                        continue;
                    }
                    BigDecimal originalVal = card.getBigDecimal("originalval");
                    entry.set("originalval", originalVal);
                    BigDecimal decVal = card.getBigDecimal("decval");
                    entry.set("decval", decVal);
                    BigDecimal preResidualVal = card.getBigDecimal("preresidualval");
                    entry.set("preresidualval", preResidualVal);
                    // Priority for accumulated depreciation: the adjustment value, then the
                    // calculated "accumdepre", then the card's own accumdepre. A null at the
                    // second or third step counts as zero.
                    Object finAccum = finInfo.get(number);
                    BigDecimal totalDepre;
                    if (finAccum != null) {
                        totalDepre = (BigDecimal) finAccum;
                    } else if (clearPredictResult.get(number) != null) {
                        Map<String, Object> amountMap = clearPredictResult.get(number);
                        Object accumDepreObj = amountMap.get("accumdepre");
                        totalDepre = accumDepreObj == null ? BigDecimal.ZERO : (BigDecimal) accumDepreObj;
                    } else {
                        Object finCardAccumDepreObj = card.get("accumdepre");
                        totalDepre = finCardAccumDepreObj == null ? BigDecimal.ZERO :
                                (BigDecimal) finCardAccumDepreObj;
                    }
                    entry.set("totaldepre", totalDepre);
                    // For example, original 1000, total depreciation 300 and impairment 50 give
                    // net worth 700 and net amount 650.
                    entry.set("networth", originalVal.subtract(totalDepre));
                    entry.set("netamount",
                            originalVal.subtract(totalDepre).subtract(decVal));
                }
            }
        }
    }

    private Map<String, Object> getAdjustData(Long orgId, Long depreUseId, Long periodId,
                                              Set<Long> realCardIds, Set<String> numberSet) {
        // Maps card number to accumulated depreciation for cards with an audited adjustment in
        // this period; empty when there are no card ids or no such adjustments.
        Map<String, Object> finCardInfo = new HashMap<>(16);
        if (realCardIds.size() == 0) {
            return finCardInfo;
        }
        //获取已审核的折旧调整单涉及的卡片
        SqlBuilder sbSqlAdjust = new SqlBuilder();
        // Joins adjustment header and entry on fid and keeps rows for this org, depreciation use
        // and exact period, with bill status "C", whose card is among the given ids.
        sbSqlAdjust
                .append(
                        "SELECT d.frealcardid realcardid  FROM t_fa_depreadjustbill m,t_fa_depreadjustentry d where m.fid = d.fid ")
                .append(" and m.forgid = ? ", new Object[]{orgId})
                .append(" and m.fdepreuseid = ? ", new Object[]{depreUseId})
                .append(" and m.fperiodid  = ? ", new Object[]{periodId})
                .append(" and m.fbillstatus  = ? ", new Object[]{"C"})
                .appendIn(" and d.frealcardid ", realCardIds.toArray());
        Set<Long> adjustRealSet = new HashSet<>(realCardIds.size());
        // The DataSet is closed by try-with-resources once the card ids have been copied out.
        try (DataSet adjustDS = DB.queryDataSet("resetBeforeSaveQueryAdjustRealIds", FaConstants.faDBRoute, sbSqlAdjust)) {
            for (Row row : adjustDS) {
                adjustRealSet.add(row.getLong("realcardid"));
            }
        }
        if (adjustRealSet.size() == 0) {
            return finCardInfo;
        }
        // Unlike the card query in queryFinDataAndProcessData, bizperiod must equal the period, so
        // only card versions created in that period are read.
        QFilter[] finAjustFilters = new QFilter[]{
                new QFilter("realcard", "in", adjustRealSet.toArray()),
                new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreUseId),
                new QFilter("bizperiod", "=", periodId)
        };
        String selectFields = Fa.comma("number",
                "accumdepre", "realcardmasterid");
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin",
                selectFields, finAjustFilters);
        // Only cards whose realcardmasterid is among the adjusted ids are used. Removing each such
        // card's number and id from the caller's sets keeps it out of the later depreciation
        // calculation.
        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong("realcardmasterid");
            if (adjustRealSet.contains(realCardId)) {
                finCardInfo.put(finCard.getString("number"),
                        finCard.get("accumdepre"));
                numberSet.remove(finCard.getString("number"));
                realCardIds.remove(realCardId);
            }
        }
        return finCardInfo;
    }
}
