/*
 * Submit operation for asset merge bills, built on the save operation. It first runs every
 * save-time validator and step, then adds validators for merge date, devalue, change, depreciation
 * adjustment, split cards, devalue policy, clearing and restart bills. Inside the transaction,
 * after the save steps, it sets a voucher flag on each bill from the asset categories of its
 * cards.
 */
package kd.fi.fa.opplugin.merge;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.common.util.Fa;

/**
 * description: 资产合并提交插件
 */
public class FaMergeBillSubmitOp extends FaMergeBillSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Calling super first keeps the save validators registered ahead of the submit-only ones.
        super.onAddValidators(e);
        e.addValidator(new FaMergeBillMergeDateValidator());
        e.addValidator(new FaMergeBillDevalueValidator());
        e.addValidator(new FaMergeBillChangeValidator());
        e.addValidator(new FaMergeBillDepreAdjustValidator());
        e.addValidator(new FaMergeBillSplitCardValidator());
        e.addValidator(new FaMergeBillDevaluePolicyValidator());
        e.addValidator(new FaMergeBillClearValidator());
        e.addValidator(new FaMergeBillReStartRealBillValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // Runs after the save steps, so each bill already has its merge period and auxiliary
        // values filled when the flag is set.
        updateVoucherFlag(bills);
    }

    // 资产合并凭证标识 A/B
    private void updateVoucherFlag(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject inRealCard = bill.getDynamicObject("realcard");
            long inAssetCatId = inRealCard.getLong(Fa.id("assetcat"));
            DynamicObjectCollection inEntryEntity = bill.getDynamicObjectCollection("inentryentity");
            // 一张转入卡片 多份转出卡片
            DynamicObject inEntry = inEntryEntity.get(0);

            // Only the first incoming entry is read, and the outgoing entries are nested under it;
            // get(0) requires at least one incoming entry.
            DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
            // Flag A means every outgoing card shares the head realcard's asset category. The
            // first differing category sets B and stops the scan; for example, head category 10
            // against outgoing 10 and 12 gives B.
            String voucherFlag = "A";
            for (DynamicObject outEntry : outEntryEntity) {
                long outAssetCatId = outEntry.getDynamicObject("outrealcard").getLong(Fa.id("assetcat"));
                if (inAssetCatId != outAssetCatId) {
                    voucherFlag = "B";
                    break;
                }
            }
            bill.set("voucherflag", voucherFlag);
        }
    }

}
