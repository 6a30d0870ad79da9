/*
 * Validates disposal bills on submit. Main books for all orgs on the bills are loaded in one
 * query, and one period helper is built per period type. For each bill, every referenced clear
 * bill must be dated no later than the last day of the period containing the disposal's business
 * date. A final query per bill rejects clear bills whose clear source is MERGE. Each problem adds
 * an error message to the bill rather than stopping validation.
 */
package kd.fi.fa.opplugin;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

public class FaDisposalSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Org ids are gathered from all bills first so that main books come back in a single
        // query. The toMap below needs at most one main book per org, since a duplicate key
        // throws.
        Set<Long> orgIds = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getLong(Fa.id("org"))).collect(Collectors.toSet());
        DynamicObjectCollection mainBookByOrgIds = FaUtils.getMainBookByOrgIds(orgIds);
        Map<Long, Long> orgId2PeriodTypeIdMap = mainBookByOrgIds.stream().collect(Collectors.toMap(v -> v.getLong("org"), v -> v.getLong("periodtype")));
        Map<Long, FaFindPeriodHelper> periodType2PeriodHelper = new HashMap<>(orgId2PeriodTypeIdMap.size());
        // Orgs that share a period type share one helper.
        for (Map.Entry<Long, Long> orgId2PeriodTypeId : orgId2PeriodTypeIdMap.entrySet()) {
            Long periodTypeId = orgId2PeriodTypeId.getValue();
            periodType2PeriodHelper.computeIfAbsent(periodTypeId, v -> new FaFindPeriodHelper(periodTypeId));
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObject org = entity.getDynamicObject("org");
            Long periodType = orgId2PeriodTypeIdMap.get(org.getLong("id"));
            // A bill whose org has no main book gets an error naming the org and is skipped, so
            // its detail rows and clear bill sources are not checked.
            if (periodType == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织【%s】对应的主账簿不存在。", "FaDisposalSubmitValidator_0", "fi-fa-opplugin", new Object[0]), org.getString("name")));
                continue;
            }
            FaFindPeriodHelper findPeriodHelper = periodType2PeriodHelper.get(periodType);

            Date disposalDate = entity.getDate("bizdate");
            // The disposal's business date picks its period, and that period's end date is the
            // latest date allowed for any clear bill on the detail rows.
            DynamicObject periodDy = findPeriodHelper.findPeriodObjByDate(disposalDate);

            Date endDate = periodDy.getDate("enddate");
            DynamicObjectCollection detail = (DynamicObjectCollection) dataEntity.getValue("detail");
            Set<Long> clearBillIdSet = new HashSet<>(detail.size());
            for (DynamicObject detailRow : detail) {
                clearBillIdSet.add(detailRow.getLong(Fa.dot("clearbill", "clearbill", "id")));
                Date clearDate = detailRow.getDate("clearbill.bizdate");
                // Clear bill dates are compared to the period end, not to the disposal date
                // itself. A clear bill dated after the disposal but still inside the same period
                // passes, while one dated in a later period fails. Each failing row adds its own
                // error with its seq.
                if (clearDate.compareTo(endDate) > 0) {
                    int seq = detailRow.getInt("seq");
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("分录第%s行：资产清理业务日期不能大于处置单业务日期对应期间最后一天。", "FaDisposalSubmitValidator_1",
                            "fi-fa-opplugin", new Object[0]), seq));
                }
            }
            // The merge-source check runs even when date errors were already added, so a bill can
            // collect errors of both kinds.
            checkClearBillSource(dataEntity, clearBillIdSet);
        }
    }

    /**
     * 清理单是合并单产生的，不能做处置
     */
    private void checkClearBillSource(ExtendedDataEntity dataEntity, Set<Long> clearBillIdSet) {
        // Runs one query per disposal bill, restricted to its own clear bill ids.
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", clearBillIdSet),
                new QFilter("clearsource", "=", FaClearSourceEnum.MERGE.name()),
        };
        DynamicObjectCollection clearBills = QueryServiceHelper.query("fa_clearbill",
                "billno", filters);
        // All offending clear bills are reported in one error, with their bill numbers joined by
        // ";".
        if (CollectionUtils.isNotEmpty(clearBills)) {
            String billNos = clearBills.stream().map(t -> t.getString("billno")).collect(Collectors.joining(";"));
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("清理单[%s]由合并单产生，不允许做资产处置。", "FaDisposalSubmitValidator_2",
                    "fi-fa-opplugin", new Object[0]), billNos));
        }
    }
}
