/*
 * Checks fixed-asset clearing bills on submit, adding an error to the offending bill for each
 * broken rule; only an organisation with no asset book throws. validate first gathers the clearing
 * dates and organisations of every bill in the batch, so that a single query can load the detail
 * cards of stored bills in status C. It then walks each bill in turn: the posting date against the
 * current periods of the organisation's books, the entries and card operability of manually added
 * bills, the asset book state, and finally each detail row's dates, quantities, values and
 * consistency across books. The row checks call the private helpers for split bills, disposal
 * references and per-book period end dates, and they share maps, rebuilt for each bill, that
 * compare rows of the same real card across books. A last check per bill reports cards that have a
 * restart bill in the clearing period.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.depreciation.ChangeBillStrategy;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.restartrealbill.utils.CommonCheckUtils;
import kd.fi.fa.utils.FaOpUtils;

/**
 * Runs as a platform validator: dataEntities holds the bills being submitted, and each error is
 * attached to the bill it belongs to through addErrorMessage or addMessage.
 */
public class FaClearBillSubmitValidator extends AbstractValidator {
    /**
     * Resource project name passed to every ResManager.loadKDString call, so message keys resolve
     * in this plugin's resources.
     */
    private static final String FI_FA_OP_PLUGIN = "fi-fa-opplugin";

    @Override
    public void validate() {
        // Dates and organisations are collected from the whole batch first, so the
        // duplicate-clearing query below runs once rather than once per bill.
        Set<Date> clearDates = new HashSet<>(dataEntities.length);
        Set<Long> clearOrgIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject clearBill = dataEntity.getDataEntity();
            Date clearDate = clearBill.getDate("cleardate");
            long orgId = clearBill.getLong("org_id");
            clearDates.add(clearDate);
            clearOrgIds.add(orgId);
        }
        // Both sets are non-empty whenever the batch holds at least one bill, so an empty batch
        // skips every check.
        if (clearDates.size() >= 1 && clearOrgIds.size() >= 1) {
            QFilter qDate = new QFilter("cleardate", "in", clearDates);
            QFilter qOrg = new QFilter("org", "in", clearOrgIds);
            QFilter qStatus = new QFilter("billstatus", "=", "C");
            // The date and org in-filters are independent, so a stored bill can match one
            // submitted bill's date and another bill's org; the composite key built below narrows
            // matches to exact date-org pairs. Only bills whose billstatus is C are read.
            DynamicObjectCollection clearEntitys = QueryServiceHelper.query("fa_clearbill", "cleardate,org,detail_entry.realcard", new QFilter[]{qDate, qOrg, qStatus});
            Set<String> clearSameCards = new HashSet<>(clearEntitys.size());
            for (DynamicObject clearEntity : clearEntitys) {
                // The key is date millis, org id and real card id concatenated as text. The row check below
                // must build it the same way, or the same-period duplicate check stops matching.
                // The query returns one row per detail entry, so each card on a matching bill gets
                // its own key.
                clearSameCards.add("" + clearEntity.getDate("cleardate").getTime() + clearEntity.getLong("org") + (clearEntity.getLong("detail_entry.realcard")));
            }

            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject clearBill = dataEntity.getDataEntity();
                Date clearDate = clearBill.getDate("cleardate");
                // Milliseconds are kept to rebuild the same-period key for each row of this bill.
                long clearDateTime = clearDate.getTime();
                long orgId = clearBill.getLong("org_id");
                // 判断记账日期是否在多个账簿当前期间内
                List<DynamicObject> assetBooks = FaBizUtils.getAsstBooksByOrg(orgId);
                // A missing book throws rather than adding a message, so the whole batch fails,
                // not only this bill.
                if (assetBooks.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("没有对应账簿,不能操作", "FaClearBillSubmitValidator_0", FI_FA_OP_PLUGIN, new Object[0]));
                }
                // A failed period check only records an error; the later checks still run, so the
                // user sees every problem at once.
                boolean iscurr = FaBizUtils.isCurrentDate(clearDate, assetBooks);

                if (!iscurr) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("记账日期不在多个账簿当前期间的日期范围内。", "FaClearBillSubmitValidator_1", FI_FA_OP_PLUGIN, new Object[0]));
                }

                // The clearing period comes from the first book returned; it drives both the
                // first-period partial-clearing rule and the restart-bill lookup below.
                long clearPeriod = assetBooks.get(0).getLong("curperiod");

                // 手工新增的清理单：校验分录非空及卡片是否可操作
                if (clearBill != null && FaClearSourceEnum.ADDNEW.toString().equalsIgnoreCase(clearBill.getString("clearsource"))) {
                    int entrySize = clearBill.getDynamicObjectCollection("detail_entry").size();
                    // An empty entry list skips every later check for this bill, since the row
                    // checks would have nothing to test.
                    if (entrySize == 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("清理单的分录为空。", "FaClearBillSubmitValidator_2", FI_FA_OP_PLUGIN, new Object[0]));
                        continue;
                    }
                    try {
                        FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "detail_entry", "realcard_Id", "fa_clearbill");
                    } catch (Exception e) {
                        // Any exception from the operability check becomes an error message on
                        // this bill, and validation of the bill goes on.
                        this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
                    }

                }

                // 校验组织的资产账簿状态
                DynamicObject org = (DynamicObject) dataEntity.getValue("org");
                String msg = FaOpUtils.checkAssetBookStruts(org.getLong("id"));
                // A non-null message from the book state check is reported, and all row-level
                // checks for this bill are skipped.
                if (msg != null) {
                    this.addMessage(dataEntity, msg, ErrorLevel.Error);
                } else {

                    // 对于无效财务卡片，给报错信息
                    DynamicObject bill = dataEntity.getDataEntity();
                    DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");
                    List<DynamicObject> finCards = clearEntries.stream().map(v -> v.getDynamicObject("fincard")).collect(Collectors.toList());
                    boolean finCardIsNull = false;
                    // Each missing finance card adds its own message; one is enough to skip all
                    // row checks, which read values from the finance card on every row.
                    for (DynamicObject finCard : finCards) {
                        if (finCard == null) {
                            this.addMessage(dataEntity, ResManager.loadKDString("财务卡片数据已发生变化，请重新制单", "FaClearBillSubmitValidator_3", FI_FA_OP_PLUGIN, new Object[0]));
                            finCardIsNull = true;
                        }
                    }
                    // 后续的校验需要根据finCardIsNull的值来决定是否继续
                    if (!finCardIsNull) {
                        Set<Object> realIdSet = (clearBill.getDynamicObjectCollection("detail_entry"))
                                .stream().map(v -> v.get("realcard_id")).collect(Collectors.toSet());
                        // Card id to asset number, filled for every row before any check can skip
                        // it, so the restart-bill report can name each card.
                        Map<Long, String> realCardId2NameMap = new HashMap<>();
                        // Row number for messages, raised before the checks so skipped rows still
                        // count; the first row is reported as 1.
                        int rowIndex = 0;
                        // 记录已清理的实物卡片的是否完全清理
                        Map<Long, Boolean> realCardId2IsAllClearMap = new HashMap<>();
                        // End dates keyed by depreciation use id; each row picks the end date of
                        // its own book.
                        Map<Long, Date> endDates =  getEndDateAssbookByOrg(orgId);
                        // Holds the first clear quantity seen for each real card; later rows of
                        // the same card, from other books, must match it.
                        Map<Long, BigDecimal> realCardId2ClearQty = new HashMap<>();
                        // 校验 assetvalue 与qty字段合理性
                        for (DynamicObject everyRow : clearBill.getDynamicObjectCollection("detail_entry")) {
                            DynamicObject realCardObj = everyRow.getDynamicObject("realcard");
                            Long realPk = (Long) realCardObj.getPkValue();
                            Date realAccountDate = realCardObj.getDate("realaccountdate");
                            Date bizDate = everyRow.getDate("bizdate");
                            DynamicObject finCardObj = everyRow.getDynamicObject("fincard");
                            BigDecimal originalval = finCardObj.getBigDecimal("originalval");
                            BigDecimal rowAssetValue = everyRow.getBigDecimal("assetvalue");
                            BigDecimal rowAssetQty = realCardObj.getBigDecimal("assetamount");
                            BigDecimal rowClearValue = everyRow.getBigDecimal("clearqty");
                            String number = realCardObj.getString("number");
                            DynamicObject depreuse = everyRow.getDynamicObject("depreuse");
                            String depreuseName = depreuse.getString("name");
                            long depreuseId = depreuse.getLong("id");
                            Date finaccountdate = finCardObj.getDate("finaccountdate");
                            realCardId2NameMap.put(realPk, number);
                            rowIndex++;
                            long addPeriod = finCardObj.getLong("period_id");
                            long cardBizPeriod = finCardObj.getLong("bizperiod_id");
                            // 是否完全清理
                            boolean clearAll = "1".equals(everyRow.getString("isclearall"));
                            // 是否启用本期拆分
                            boolean enableCurPeriodBiz = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);
                            // Example: card period 5, business period 5, clearing period 5,
                            // isclearall not 1 and split disabled, so the row is rejected and its
                            // other checks are skipped. If any of the four conditions fails, the
                            // row goes on.
                            if (addPeriod == cardBizPeriod && clearPeriod == addPeriod && !clearAll && !enableCurPeriodBiz) { // 当期新增不能做部分清理
                                this.addMessage(dataEntity, String.format( ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，卡片新增当期不能做部分清理。",
                                    "FaClearBillSubmitValidator_4", FI_FA_OP_PLUGIN), rowIndex, number, depreuseName));
                                continue;
                            }


                            // 当分录已经被处置时，不允许操作
                            Long entrysid = everyRow.getLong("id");
                            // A row already referenced by a disposal bill is reported, but unlike
                            // most checks here it does not skip the rest of the row.
                            if (isDisposed(entrysid)) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，分录已被处置。",
                                    "FaClearBillSubmitValidator_5", FI_FA_OP_PLUGIN), rowIndex, number, depreuseName));
                            }

                            // A null business date ends the row here, because every date check
                            // below needs it.
                            if (bizDate == null) {
                                this.addErrorMessage(dataEntity, String.format( ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，业务日期不能为空。",
                                    "FaClearBillSubmitValidator_6", FI_FA_OP_PLUGIN), rowIndex, number, depreuseName));
                                continue;
                            }
                            // 校验 业务日期不能小于启用日期，不能小于财务卡片的财务入账日期
                            if (DateUtil.compareShortDate(bizDate, realAccountDate) < 0) {
                                this.addErrorMessage(dataEntity, String.format( ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，业务日期不能小于启用日期。",
                                    "FaClearBillSubmitValidator_7", FI_FA_OP_PLUGIN), rowIndex, number, depreuseName));
                                continue;
                            }
                            if (DateUtil.compareShortDate(bizDate, finaccountdate) < 0) {
                                this.addErrorMessage(dataEntity, String.format( ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，业务日期不能小于财务入账日期。",
                                    "FaClearBillSubmitValidator_8", FI_FA_OP_PLUGIN), rowIndex, number, depreuseName));
                                continue;
                            }
                            // 卡片业务发生日期范围限制
                            Date endDate = endDates.get(depreuseId);
                            if (DateUtil.compareShortDate(bizDate, endDate) > 0) {
                                this.addErrorMessage(dataEntity, String.format( ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，业务日期不能大于当前期间结束日期。",
                                        "FaClearBillSubmitValidator_9", FI_FA_OP_PLUGIN), rowIndex, number, depreuseName));
                                continue;
                            }
                            // Runs one split-bill query per row that reaches this point.
                            boolean isBizDateBeforeSplitBill = bizDateBeforeSplitBill(realPk, bizDate);
                            if (isBizDateBeforeSplitBill) {
                                this.addErrorMessage(dataEntity, String.format( ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，业务日期不能早于该卡片最近一次拆分单记账日期。",
                                        "FaClearBillSubmitValidator_10", FI_FA_OP_PLUGIN), rowIndex, number, depreuseName));
                                continue;
                            }

                            // 校验清理数量
                            if (rowAssetQty.compareTo(BigDecimal.ZERO) > 0) {
                                if (rowClearValue.compareTo(BigDecimal.ZERO) <= 0) {
                                    this.addErrorMessage(dataEntity, String.format( ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，清理数量需大于零。",
                                            "FaClearBillSubmitValidator_11", FI_FA_OP_PLUGIN), rowIndex, number, depreuseName));
                                    continue;
                                }
                                if (rowClearValue.compareTo(rowAssetQty) > 0) {
                                    this.addErrorMessage(dataEntity, String.format( ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，清理数量不能大于资产数量。",
                                            "FaClearBillSubmitValidator_12", FI_FA_OP_PLUGIN), rowIndex, number, depreuseName));
                                    continue;
                                }
                            }
                            // 清理原值校验
                            if (rowAssetValue.compareTo(originalval) > 0) {
                                this.addErrorMessage(dataEntity, String.format( ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，清理原值应该小于等于财务卡片资产原值。",
                                        "FaClearBillSubmitValidator_13", FI_FA_OP_PLUGIN), rowIndex, number, depreuseName));
                                continue;
                            }
                            // Example: clearing date millis 1700000000000, org 10 and card 5 give
                            // the key 1700000000000105, which is looked up among the keys built
                            // from stored bills.
                            if (clearSameCards.contains("" + clearDateTime + orgId + realPk)) {
                                this.addErrorMessage(dataEntity, String.format( ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，该卡片已经在当期做过清理，同期限制做多次清理。",
                                        "FaClearBillSubmitValidator_14", FI_FA_OP_PLUGIN), rowIndex, number, depreuseName));
                                continue;
                            }
                            // 同一个资产在不同账簿的清理数量须一致
                            if (realCardId2ClearQty.get(realPk) != null) {
                                BigDecimal oneAmount = realCardId2ClearQty.get(realPk);
                                if (oneAmount.compareTo(rowClearValue) != 0) {
                                    this.addErrorMessage(dataEntity, String.format( ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，清理数量与另一个账簿对应卡片清理数量不一致。",
                                            "FaClearBillSubmitValidator_15", FI_FA_OP_PLUGIN), rowIndex, number, depreuseName));
                                    continue;
                                }
                            } else {
                                realCardId2ClearQty.put(realPk, rowClearValue);
                            }

                            // 校验多个账簿的清理方式是否一致
                            if (rowClearValue.compareTo(BigDecimal.ONE) == 0 && rowAssetValue.compareTo(BigDecimal.ZERO) > 0) {
                                BigDecimal rate = rowAssetValue.divide(originalval, 10, RoundingMode.HALF_UP);
                                this.checkMultipleAssetBooksClearMethod(realCardId2IsAllClearMap, realPk, rate, dataEntity, rowIndex, number, depreuseName);
                            }
                        }
                        // 实物卡片重启中的不能做清理
                        if (realCardId2NameMap.size() > 0) {
                            // 待重启实物卡片校验
                            Set<Long> realCardIdSet = realCardId2NameMap.keySet();
                            Set<Long> existsFaReStartRealBillRealCardId = CommonCheckUtils.existsFaReStartRealBill(clearPeriod, orgId, realCardIdSet);
                            if (existsFaReStartRealBillRealCardId.size() > 0) {
                                Set<String> numberSet = new HashSet<>(existsFaReStartRealBillRealCardId.size());
                                for (Long realCardId : existsFaReStartRealBillRealCardId) {
                                    String number = realCardId2NameMap.get(realCardId);
                                    numberSet.add(number);
                                }
                                String errorMsg = String.format(ResManager.loadKDString("资产编码：%1$s，清理当期存在重启单。", "FaClearBillSubmitValidator_18", FI_FA_OP_PLUGIN, new Object[0]), String.join("，", numberSet));
                                this.addErrorMessage(dataEntity, errorMsg);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 当多个账簿时，校验清理方式，多个账簿分录只能存在完全清理或部分清理
     */
    private void checkMultipleAssetBooksClearMethod(Map<Long, Boolean> realCardId2IsAllClearMap, Long realPk, BigDecimal rate
            , ExtendedDataEntity dataEntity, int rowIndex, String number, String depreuseName) {
        // 同一实物卡片在各账簿中的清理方式须一致
        Boolean isAllClear = rate.compareTo(BigDecimal.ONE) == 0;
        Boolean preIsAllClearFlag = realCardId2IsAllClearMap.get(realPk);
        // The first row of a card stores its flag. Each later row of that card in another book is
        // compared with it, and a mismatch adds an error naming that later row.
        if (Objects.isNull(preIsAllClearFlag)) {
            realCardId2IsAllClearMap.put(realPk, isAllClear);
        } else {
            if (!isAllClear.equals(preIsAllClearFlag)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，不允许有的账簿完全清理，有的账簿部分清理。",
                        "FaClearBillSubmitValidator_17", FI_FA_OP_PLUGIN, new Object[0]), rowIndex, number, depreuseName));
            }
        }
    }

    // 业务日期是否早于卡片所在拆分单的记账日期
    private boolean bizDateBeforeSplitBill(Long realCardId, Date bizDate) {
        // Fa.dot joins the path to the post-split real card field inside the nested split entries.
        String aftRealCardField = Fa.dot(new String[]{"assetsplitentry", "subassetsplitentry", "aft_realcard"});
        String splitRealCard = "split_realcard";
        // A split bill matches if the card is either the card being split or one of the cards it
        // produced.
        QFilter realFilter = new QFilter(aftRealCardField, "=", realCardId)
                .or(new QFilter(splitRealCard, "=", realCardId));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fa_assetsplitbill"
                , "splitdate", new QFilter[]{realFilter});
        if (dynamicObjectCollection.isEmpty()) {
            return false;
        }
        // Returns true as soon as any matching split bill has a split date after the business
        // date; an equal date passes. Example: split on the 10th with business date the 9th gives
        // true, and with business date the 10th gives false.
        for (DynamicObject dynObj : dynamicObjectCollection) {
            Date splitDate = dynObj.getDate("splitdate");
            // 业务日期，小于拆分变动单的记账日期(splitdate)
            if (DateUtil.compareShortDate(splitDate, bizDate) > 0) {
                return true;
            }
        }
        return false;
    }

    /*
     * 存在手工调整计提基础的变动单在使用，无法清理资产
     */
    private Set<String> existChangeEffectBeginDepre(Set<Object> realIdSet, List<DynamicObject> assetBooks) {
        // Organisation and period range are taken from the first book only.
        DynamicObject book = assetBooks.get(0);
        Object orgId = book.get("org");
        Date beginDate = book.getDate("begindate");
        Date endDate = book.getDate("enddate");
        // Selects change bills dated within that book's period whose field rows adjust
        // depreciation, refer to one of the given cards, change a field from
        // ChangeBillStrategy.getDepreFieldSet, and carry a business date before the period start.
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", orgId), new QFilter("changedate", ">=", beginDate), new QFilter("changedate", "<=", endDate),
                new QFilter(Fa.dot(new String[] { "fieldentry", "isadjustdepre1" }), "=", true), new QFilter(Fa.dot(new String[] { "fieldentry", "bizdate1" }), "<", beginDate),
            new QFilter(Fa.dot(new String[] { "fieldentry", "realcard1" }), "in", realIdSet), new QFilter(Fa.dot(new String[] { "fieldentry", "field" }), "in", ChangeBillStrategy.getDepreFieldSet())};
        DynamicObjectCollection changeBills = QueryServiceHelper.query("fa_change_dept", "fieldentry.realcard1", filters);
        if (changeBills.isEmpty()) {
            // Returns an empty set rather than null, so callers can test the result with isEmpty.
            return new HashSet<>(0);
        }
        // A second query turns the card ids into asset numbers, and duplicates collapse in the
        // returned set.
        List<Long> realCardIds = changeBills.stream().map(v -> v.getLong("fieldentry.realcard1")).collect(Collectors.toList());
        QFilter[] realCardFilter = new QFilter("id", "in", realCardIds).toArray();
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "number", realCardFilter);
        return  realCards.stream().map(v->v.getString("number")).collect(Collectors.toSet());
    }

    /*
     * 查询当期变动单中调整计提且业务日期晚于当前期间结束日期的卡片编码
     */
    private Set<String> queryNextPeriodChangeCard(Set<Object> realIdSet, List<DynamicObject> assetBooks) {
        // Uses the first book's period range like the method above, but selects
        // depreciation-adjusting rows whose business date is after the period end, with no limit
        // on which field changes.
        DynamicObject book = assetBooks.get(0);
        Object orgId = book.get("org");
        Date beginDate = book.getDate("begindate");
        Date endDate = book.getDate("enddate");
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", orgId), new QFilter("changedate", ">=", beginDate), new QFilter("changedate", "<=", endDate),
                new QFilter(Fa.dot(new String[] { "fieldentry", "isadjustdepre1" }), "=", true), new QFilter(Fa.dot(new String[] { "fieldentry", "bizdate1" }), ">", endDate),
                new QFilter(Fa.dot(new String[] { "fieldentry", "realcard1" }), "in", realIdSet)};
        DynamicObjectCollection changeBills = QueryServiceHelper.query("fa_change_dept", "fieldentry.realcard1", filters);
        if (changeBills.isEmpty()) {
            return new HashSet<>(0);
        }
        // Card ids are resolved to asset numbers in the same way as above.
        List<Long> realCardIds = changeBills.stream().map(v -> v.getLong("fieldentry.realcard1")).collect(Collectors.toList());
        QFilter[] realCardFilter = new QFilter("id", "in", realCardIds).toArray();
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "number", realCardFilter);
        return realCards.stream().map(v -> v.getString("number")).collect(Collectors.toSet());
    }

    private Map<Long, Date> getEndDateAssbookByOrg(long orgId){
        // Maps each book's depreciation use id to its period end date. If two books share a use,
        // the later one in the collection wins.
        Map<Long, Date> result = new HashMap<>();
        DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);
        for (DynamicObject assetbook : assetBooks) {
            Date endDate = assetbook.getDate("enddate");
            result.put(assetbook.getLong("depreuse"), endDate);
        }
        return result;
    }

    /**
     * 清理单分录是否已被处置单引用
     */
    private Boolean isDisposed(Long entrysid) {
        // 当前传来的参数都是清理单的分录id，这里要到处置单的detail分录查询是否存在，才可以得到处置单id
        DynamicObject disposal = QueryServiceHelper.queryOne("fa_disposal", "id,detail.clearbill", new QFilter[]{
                new QFilter("detail.clearbill.entrysid", "=", entrysid)
        });
        // Any row found by queryOne counts as disposed, and no row gives false.
        Boolean result = false;
        if (disposal != null) {
            result = true;
        }
        return result;
    }

}
