/*
 * Checks clearing bills before audit and then hands each audited bill to the shared operation
 * routine for entity "fa_clearbill". Fields listed in onPreparePropertys are loaded for the two
 * validators that run in order and for the transaction step. The first validator, defined inline,
 * checks each bill's clear date against the org's asset books. If that passes, it looks for
 * depreciation summaries of the org whose period is at or after the clearing period and checks
 * whether any has a voucher. The org's cross-period voucher setting decides whether the clearing
 * period itself counts, and that setting is cached per org within one validate call.
 */
package kd.fi.fa.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

public class FaClearBillAuditOp extends AbstractBizCtrOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key added here asks the platform to load that property on the bills handed to the
        // validators and to doOp.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("detail_entry");
        fieldKeys.add("fincard");
        fieldKeys.add("depreuse");
        fieldKeys.add("realcard");
        fieldKeys.add("cleardate");
        fieldKeys.add("clearqty");
        fieldKeys.add("isclearall");
        fieldKeys.add("clearperiod");
        fieldKeys.add("detail_entry.assetqty");
        fieldKeys.add("detail_entry.clearqty");
        fieldKeys.add("detail_entry.assetvalue");
        fieldKeys.add("detail_entry.decval");
        fieldKeys.add("detail_entry.preresidualval");
        fieldKeys.add("detail_entry.netamount");
        fieldKeys.add("detail_entry.compfieldsv");
        fieldKeys.add("detail_entry.realcardmasterid");
        fieldKeys.add("org");
        fieldKeys.add(Fa.dot("detail_entry", "realcard"));
        fieldKeys.add("changemode");
        fieldKeys.add("basecurrency");
        fieldKeys.add("addupdepre");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The cache lives only for this validate call, so the system parameter is read
                // once per org per batch; two bills of the same org trigger one parameter read.
                Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // A non-empty result names the books whose current period does not contain the
                    // clear date; such a bill gets an error and skips the voucher check below.
                    String bookNames = FaOpUtils.checkAssetBookDate(dataEntity.getDataEntity(), "org", "cleardate");
                    if (!bookNames.isEmpty()) {
                        String msgCaption = ResManager.loadKDString("记账日期不在账簿当前期间", "FaClearBillAuditOp_0", "fi-fa-opplugin", new Object[0]);
                        addErrorMessage(dataEntity, String.format("%s:%s",msgCaption, bookNames));
                    } else {
                        // 是否启用跨期间汇总
                        boolean enableSumMutilVoucher = false;
                        Long orgId = dataEntity.getDataEntity().getDynamicObject("org").getLong("id");
                        // Checking for null is enough because only autoboxed booleans are ever
                        // put, never null.
                        if (orgId2SumMutilVou.get(orgId) != null) {
                            enableSumMutilVoucher = orgId2SumMutilVou.get(orgId).booleanValue();
                        } else {
                            enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                            orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
                        }
                        // 检查清理日期所在期间后面期间折旧是否生成凭证
                        QFilter q1 = new QFilter("org.id", "=", orgId);
                        // With cross-period summarizing on, only summaries with a period id
                        // greater than the clearing period are considered; for clearing period id
                        // 5 that means 6 and up.
                        QFilter q2 = new QFilter("period.id", ">", dataEntity.getDataEntity().getDynamicObject("clearperiod").getLong("id"));
                        if (!enableSumMutilVoucher) {
                            // 未启用跨期间汇总
                            q2 = new QFilter("period.id", ">=", dataEntity.getDataEntity().getDynamicObject("clearperiod").getLong("id"));
                        }
                        // Only the ids are queried, since the voucher check needs nothing else.
                        DynamicObjectCollection depreSumList = QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[]{q1, q2});
                        Set<Object> depreSumIdSet = new HashSet<>(16);
                        for (DynamicObject depreSum : depreSumList) {
                            depreSumIdSet.add(depreSum.get("id"));
                        }
                        // 检查后续期间是否生成凭证
                        if (depreSumIdSet.size() > 0 && FaDepreUtil.hashVouncher(depreSumIdSet)) {
                            if (!enableSumMutilVoucher) {
                                // 未启用跨期间汇总
                                addMessage(dataEntity, ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "FaClearBillAuditOp_1", "fi-fa-opplugin", new Object[0]));
                            } else {
                                addMessage(dataEntity, ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "FaClearBillAuditOp_2", "fi-fa-opplugin", new Object[0]));
                            }
                        }
                    }
                }
            }
        });
        // Registered after the inline validator, so it runs second.
        e.addValidator(new FaClearBillAuditCompFieldValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The entity key tells the shared routine which bill type is being audited.
        FaOpUtils.doOp(e, "fa_clearbill");
    }
}
