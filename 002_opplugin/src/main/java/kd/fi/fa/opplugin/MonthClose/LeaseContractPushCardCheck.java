/*
 * Period-close check that counts lease contracts for an org and period as still pending card
 * generation, and fails if any are found. The check passes at once when the org has a lease-init
 * record starting after the checked period. Otherwise it queries matching contracts and sorts
 * them. Contracts whose status is not BillStatus.C are pending. Status-C contracts are pending if
 * assetqtycreate is not 1; with a value of 1, they are pending only if no financial card's real
 * card references them. The result starts as success and switches to failure with a count and an
 * online filter over the pending contract ids.
 */
package kd.fi.fa.opplugin.MonthClose;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.BillStatus;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.common.util.Fa;

public class LeaseContractPushCardCheck implements IClosePeriodCheckPlugin {

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        // The success message and flag are set first, so the early return and the no-pending path
        // both report success without further work.
        CheckResult checkResult = new CheckResult();
        checkResult.setMessages(Collections.singletonList(buildSuccessMsg()));
        checkResult.setIsSuccess(Boolean.TRUE);
        Long orgId = context.getOrgId();
        Long assetBookPeriodId = context.getPeriodId();
        // Period ids are compared with ">". A lease-init start period later than the checked one
        // ends the check with success.
        if (QueryServiceHelper.exists("fa_lease_init",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("startperiod", ">", assetBookPeriodId)})) {
            return checkResult;
        }
        // 如果正式的才检查
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", orgId),
                new QFilter("isexempt", "=", Boolean.FALSE),
                new QFilter("bizstatus", "=", LeaseContractBizStatus.A.name()),
                new QFilter("isbak", "=", Boolean.FALSE),
                new QFilter("sourcetype", "=", "A"),
                new QFilter("leasetermstartdate", "<=", context.getPeriodEndDate())};
        // Only these three columns are needed to sort the contracts.
        String field = Fa.comma("id", "status", "assetqtycreate");
        DynamicObjectCollection contracts = QueryServiceHelper.query("fa_lease_contract", field, filters);
        Set<Long> ids = new HashSet<>(contracts.size());
        Set<Long> trackIds = new HashSet<>(contracts.size());
        for (DynamicObject lease : contracts) {
            long id = lease.getLong("id");
            String status = lease.getString("status");
            // Any status other than BillStatus.C counts as pending immediately, whatever
            // assetqtycreate holds.
            if (!BillStatus.C.name().equals(status)) {
                ids.add(id);
                continue;
            }
            int createQty = lease.getInt("assetqtycreate");
            // Audited contracts count as pending directly unless assetqtycreate is 1. Those with 1
            // are pending only if no financial card's real card points back to them via srcbillid.
            if (createQty != 1) {
                ids.add(id);
            } else {
                trackIds.add(id);
            }
        }

        if (!trackIds.isEmpty()) {
            // One query covers every tracked id; a contract referenced by any card at all is
            // dropped from the pending set.
            DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", Fa.dot("realcard", "srcbillid"), new QFilter[] {
                    new QFilter(Fa.dot("realcard", "srcbillid"), "in", trackIds)});
            Set<Long> leaseIds = finCards.stream().map(v -> v.getLong(Fa.dot("realcard", "srcbillid"))).collect(Collectors.toSet());
            // Example: with trackIds {1,2,3} and cards referencing only 2, contracts 1 and 3 are
            // added to ids.
            trackIds.removeAll(leaseIds);
            ids.addAll(trackIds);
        }

        if (!ids.isEmpty()) {
            // The online view opens the contract list filtered by the serialized id filter, so the
            // user sees exactly the pending contracts.
            checkResult.setOnlineViewId("fa_lease_contract");
            QFilter idFilter = new QFilter("id", "in", ids);
            checkResult.setOnlineQueryParams(idFilter.toSerializedString());
            // ids is a set, so each contract is counted once in the message.
            checkResult.setMessages(Collections.singletonList(buildFailMsg(ids.size())));
            checkResult.setIsSuccess(Boolean.FALSE);
        }
        return checkResult;
    }

    private static String buildSuccessMsg() {
        return ResManager.loadKDString("合同全部下推完成。", "LeaseContractPushCardCheck_0","bos-ext-fi",new Object[] {});
    }

    private static String buildFailMsg(int count) {
        // The count fills the %s placeholder.
        return ResManager.loadKDString("存在%s张合同还未生成审核财务卡片。", "LeaseContractPushCardCheck_1","bos-ext-fi",new Object[] {count});
    }
}
