/*
 * Checks asset clear-apply bills before submission, row by row, adding one error message per
 * failing entry line. validate first calls getCheckDataMap once for the whole batch, which gathers
 * every org ID and card ID from all bills, then runs one financial-card query and one main-book
 * lookup. The two resulting maps are shared by every bill in the loop. Each row is tested in a
 * fixed order, and the first failing check reports and skips the rest for that row.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 资产清理申请单提交校验器
 */
public class FaClearApplyBillSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        Map<String, Object> checkDataMap = getCheckDataMap();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataEntityObj = dataEntity.getDataEntity();
            // Both keys are always put by getCheckDataMap, so the empty-map defaults only guard
            // the casts.
            Map<Long, Long> orgId2PeriodTypeMap = (Map<Long, Long>) checkDataMap.getOrDefault("orgId2PeriodTypeMap", new HashMap<>());
            Map<Long, Date> realCardId2FinAccountDateMap = (Map<Long, Date>) checkDataMap.getOrDefault("realCardId2FinAccountDateMap", new HashMap<>());
            Date date = dataEntityObj.getDate("cleardate");
            Long orgId = (Long) dataEntityObj.getDynamicObject("org").getPkValue();
            // An org with no main book gets period type 0, and the period found for that type
            // decides endDate.
            Long periodType = orgId2PeriodTypeMap.getOrDefault(orgId, 0L);
            DynamicObject period = FaUtils.getPeriodByDate(date, periodType);
            // When no period is found, endDate stays null and the future-posting check below is
            // skipped for every row of this bill.
            Date endDate = null;
            if (Objects.nonNull(period)) {
                endDate = period.getDate("enddate");
            }
            int rowIndex = 0;
            for (DynamicObject entry : dataEntityObj.getDynamicObjectCollection("clrapplybill_entry")) {
                // The counter is incremented before any check, so messages use 1-based row numbers
                // even for rows that fail early.
                ++rowIndex;
                DynamicObject card = entry.getDynamicObject("realcard");
                Date finAccountDate = realCardId2FinAccountDateMap.get(card.getPkValue());
                // For example, a clear date in a period ending Mar 31 and a card posted Apr 5
                // gives endDate before finAccountDate, so the row is rejected.
                if (finAccountDate != null && endDate != null && endDate.before(finAccountDate)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行,存在后续业务或者是未来期间入账的卡片，不可做当前业务。", "FaClearApplyBillSubmitValidator_0", "fi-fa-opplugin", new Object[0]), rowIndex));
                    continue;
                }
                BigDecimal assetQty = card.getBigDecimal("assetamount");
                BigDecimal clearQty = entry.getBigDecimal("clearqty");
                // A card whose quantity is exactly one must be cleared with quantity exactly one;
                // for example, asset 1 and clear 0.5 is reported as a changed or split asset
                // rather than as an over-clear.
                if (assetQty.compareTo(BigDecimal.ONE) == 0 && clearQty.compareTo(BigDecimal.ONE) != 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行,资产已做变更或拆分业务，需要重新提交清理申请。", "FaClearApplyBillSubmitValidator_1", "fi-fa-opplugin", new Object[0]), rowIndex));
                    continue;
                }
                if (clearQty.compareTo(BigDecimal.ZERO) <= 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行,清理数量不能小于等于零。", "FaClearApplyBillSubmitValidator_2", "fi-fa-opplugin", new Object[0]), rowIndex));
                    continue;
                }
                // For example, asset 10 and clear 12 fails here; clear 10 passes because only
                // strictly greater is rejected.
                if (clearQty.compareTo(assetQty) > 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行,清理数量不能大于资产数量。", "FaClearApplyBillSubmitValidator_3", "fi-fa-opplugin", new Object[0]), rowIndex));
                }
            }
        }
    }

    /**
     * 根据组织的主账簿获取会计期间类型，根据卡片主表ID获取入账日期
     *
     * @return Map<String, Object>
     */
    private Map<String, Object> getCheckDataMap() {
        // Collected across all bills so the lookups below run once per batch, not per bill.
        Set<Long> orgIdSet = new HashSet<>(16);
        List<Object> realCardIdList = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataEntityObj = dataEntity.getDataEntity();
            /* 获取组织ID集合 */
            Long orgId = (Long) dataEntityObj.getDynamicObject("org").getPkValue();
            orgIdSet.add(orgId);
            DynamicObjectCollection entries = dataEntityObj.getDynamicObjectCollection("clrapplybill_entry");
            for (DynamicObject entry : entries) {
                DynamicObject card = entry.getDynamicObject("realcard");
                // The list keeps duplicate card IDs when several rows reference the same card.
                realCardIdList.add(card.getPkValue());
            }
        }
        Map<Long, Date> realCardId2FinAccountDateMap = getRealCardId2FinAccountDateMap(realCardIdList);
        Map<Long, Long> orgId2PeriodTypeMap = new HashMap<>();
        DynamicObjectCollection mainBookByOrgIds = FaUtils.getMainBookByOrgIds(orgIdSet);
        for (DynamicObject mainBook : mainBookByOrgIds) {
            long orgId = mainBook.getLong("org");
            long periodType = mainBook.getLong("periodtype");
            // If the main-book result holds an org twice, the later row's period type replaces the
            // earlier one.
            orgId2PeriodTypeMap.put(orgId, periodType);
        }


        Map<String, Object> result = new HashMap<>(2);
        result.put("orgId2PeriodTypeMap", orgId2PeriodTypeMap);
        result.put("realCardId2FinAccountDateMap", realCardId2FinAccountDateMap);
        return result;
    }

    /**
     * 根据卡片主表ID获取入账日期
     *
     * @param realCardIdList 卡片主表ID
     * @return Map<Long, Date>
     */
    private Map<Long, Date> getRealCardId2FinAccountDateMap(List<Object> realCardIdList) {
        // Matches financial cards by their real-card master ID, the same ID validate uses to look
        // up entries.
        QFilter[] filters = {new QFilter("realcardmasterid", "in", realCardIdList)};
        String selectFields = Fa.comma(new String[]{"realcardmasterid", "finaccountdate"});
        Map<Long, Date> realCardId2FinAccountDateMap = new HashMap<>();
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectFields, filters);
        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong("realcardmasterid");
            Date finAccountDate = finCard.getDate("finaccountdate");
            // When several financial cards share one master ID, the last row returned wins.
            realCardId2FinAccountDateMap.put(realCardId, finAccountDate);
        }
        return realCardId2FinAccountDateMap;
    }
}
