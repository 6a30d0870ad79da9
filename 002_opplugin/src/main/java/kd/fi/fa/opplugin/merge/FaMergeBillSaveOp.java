/*
 * Save operation for asset merge bills. It declares the bill fields that later steps read and
 * registers the save validators. Inside the transaction, it updates the business status of the
 * cards on the stored and on the incoming version of each bill, then fills the merge period and
 * the auxiliary accounting values of incoming and outgoing cards. The submit operation extends
 * this class and reuses all of these steps before its own.
 */
package kd.fi.fa.opplugin.merge;

import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;

/**
 * description: 资产合并保存插件
 */
public class FaMergeBillSaveOp extends AbstractBizCtrOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields added here are loaded onto the bills before the validators and the transaction
        // run; for example, FaMergeBillSaveValidator reads realcard, inoriginalval,
        // inpreresidualval and indepreuse.name.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("type");
        fieldKeys.add("voucherflag");
        fieldKeys.add(Fa.dot("mergeperiod", "enddate"));
        fieldKeys.add(Fa.dot("inentryentity", "inrealcard"));
        fieldKeys.add(Fa.dot("inentryentity", "infincard"));
        fieldKeys.add(Fa.dot("inentryentity", "inoriginalval"));
        fieldKeys.add(Fa.dot("inentryentity", "inpreresidualval"));
        fieldKeys.add(Fa.dot("inentryentity", "indecval"));
        fieldKeys.add(Fa.dot("inentryentity", "incompfieldsv"));
        fieldKeys.add(Fa.dot("inentryentity", "inrealcardmasterid"));
        fieldKeys.add(Fa.dot("inentryentity", "indepreuse"));
        fieldKeys.add(Fa.dot("outentryentity", "outrealcard"));
        fieldKeys.add(Fa.dot("outentryentity", "outfincard"));
        fieldKeys.add(Fa.dot("outentryentity", "OUTREALCARDMASTERID"));
        fieldKeys.add(Fa.dot("outentryentity", "outcompfieldsv"));
        fieldKeys.add("createtime");
        fieldKeys.add("modifytime");
        fieldKeys.add("auditdate");
        fieldKeys.add("realcard");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // This inline validator passes each bill's organization to
        // FaBizUtils.checkOrgBookCurPeriodEqual, and any non-null text returned becomes that
        // bill's error.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject mergeBill = dataEntity.getDataEntity();
                    long orgId = mergeBill.getLong(Fa.id("org"));
                    String msg = FaBizUtils.checkOrgBookCurPeriodEqual(orgId);
                    if (msg != null) {
                        addErrorMessage(dataEntity, msg);
                    }
                }
            }
        });
        // Registered after the inline validator, together with the change-apply check; the submit
        // operation adds its own validators after all of these.
        e.addValidator(new FaMergeBillSaveValidator());
        e.addValidator(new FaChangeApplyValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // 更新已保存单据与当前单据所涉及卡片的业务状态
        Object[] pkArray = Stream.of(bills).map(DataEntityBase::getPkValue).toArray(Object[]::new);
        // Loads the stored versions of the bills by their primary keys, so the cards on the saved
        // entries can be updated separately from the cards on the edited ones.
        DynamicObject[] oldBills = BusinessDataServiceHelper.load(pkArray,
                EntityMetadataCache.getDataEntityType("fa_mergebill"));
        for (DynamicObject oldBill : oldBills) {
            // Stored bills are handled first with READY and MERGING in this order, and the
            // incoming bills second with the order swapped; a card present on both versions ends
            // with the update done by the second loop.
            FaModiRealStatsUtils.updateMergeBillCardBizStatus(oldBill, BizStatusEnum.READY, BizStatusEnum.MERGING);
        }
        for (DynamicObject bill : bills) {
            FaModiRealStatsUtils.updateMergeBillCardBizStatus(bill, BizStatusEnum.MERGING, BizStatusEnum.READY);
        }
        // 更新合并期间
        FaMergeBillUtils.updateMergePeriod(bills);
        // 组装转入卡片/转出卡片保存辅助核算项。
        for (DynamicObject bill : bills) {
            // Runs after the merge period update, on every bill of the batch.
            FaMergeBillUtils.processMergeBillCompField(bill);
        }
    }

}
