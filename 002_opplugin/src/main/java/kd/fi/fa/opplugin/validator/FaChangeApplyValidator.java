/*
 * Blocks operations on asset bills and cards when a referenced physical card still appears on a
 * change application with business status A, adding an error to each affected bill. validate uses
 * the entity key to choose where the card ids sit: on the card itself, in a realcard reference on
 * the bill, or in a card field of an entry. Each check first gathers the card ids of the whole
 * batch. It then runs one query on fa_change_apply for status-A rows matching those ids, and walks
 * the batch again to flag the bills whose cards came back. Merge bills run two checks: one on the
 * in-entry, and one on the sub-entry of its first row.
 */
package kd.fi.fa.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaChangeApplyValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 获取实体标识
        String entityKey = this.entityKey;
        // Entities not listed here fall to default and pass without any check.
        switch (entityKey){
            case "fa_card_real":
                // For a physical card, the id checked is the card's own id rather than a
                // reference.
                checkUnauditChangeApplyBillOnRealCard(true);
                break;
            case "fa_clearbill":
                checkUnauditChangeApplyBill("detail_entry", "realcard");
                break;
            case "fa_dispatch":
                checkUnauditChangeApplyBill("dispatchentry", "realcard");
                break;
            case "fa_assetsplitbill":
                checkUnauditChangeApplyBill("assetsplitentry", "realcard");
                break;
            case "fa_mergebill":
                // Merge bills check the in-entry cards and also the out-entry cards nested under
                // the first in-entry row.
                checkUnauditChangeApplyBill("inentryentity", "inrealcard");
                checkUnauditChangeApplyBillOnMerge("outentryentity", "outrealcard");
                break;
            case "fa_asset_drawback":
                checkUnauditChangeApplyBill("assetdrawbackentry", "realcard");
                break;
            case "fa_asset_transfer":
                checkUnauditChangeApplyBill("assettransferentry", "realcard");
                break;
            case "fa_asset_requisition":
                checkUnauditChangeApplyBill("entryentity", "real_card");
                break;
            case "fa_card_fin":
                // With unaudit, the check runs and breaks here. Any other operation falls through
                // into the fa_initcard_fin case, which makes the same call, so financial cards are
                // checked on every operation that reaches this switch.
                if ("unaudit".equals(this.getOperateKey())) {
                    checkUnauditChangeApplyBillOnRealCard(false);
                    break;
                }
            case "fa_initcard_fin":
                checkUnauditChangeApplyBillOnRealCard(false);
                break;
            default:
                break;
        }
    }

    /**
     * 校验资产的数据状态
     *
     * @param isRealCard 实体是否为实物卡片
     */
    private void checkUnauditChangeApplyBillOnRealCard(boolean isRealCard) {
        // 收集实物卡片id
        List<Long> realCardIds = new ArrayList<>(dataEntities.length);
        // Ids are collected in batch order. With isRealCard false, every bill is expected to carry
        // a realcard reference, because getLong is called on it directly.
        for (ExtendedDataEntity entity : dataEntities) {
            if (isRealCard) {
                realCardIds.add(entity.getDataEntity().getLong("id"));
            } else {
                realCardIds.add(entity.getDataEntity().getDynamicObject("realcard").getLong("id"));
            }
        }
        // 查询业务状态为A且关联这些卡片的变更申请单
        QFilter statusFilter = new QFilter("bizstatus", "=", "A");
        // All ids go into a single in-filter, so the whole batch costs one query. The alias
        // realcardid names the selected column that is read back below.
        QFilter realCardFilter = new QFilter("main_changebillentry.realcard.id", "in", realCardIds);
        DynamicObjectCollection existRealCard = QueryServiceHelper.query("fa_change_apply",
                "main_changebillentry.realcard.id realcardid",
                new QFilter[]{statusFilter, realCardFilter});

        // 赋值到列表，作为校验条件
        List<Long> existRealCardIds = new ArrayList<>();
        // A card listed on several pending applications comes back several times; the duplicates
        // do not change the contains test below.
        for (DynamicObject card : existRealCard) {
            existRealCardIds.add(card.getLong("realcardid"));
        }
        for (ExtendedDataEntity entity : dataEntities) {
            Long id;
            if (isRealCard) {
                id = entity.getDataEntity().getLong("id");
            } else {
                id = entity.getDataEntity().getDynamicObject("realcard").getLong("id");
            }
            // The message uses the bill's own number, so for financial cards it names the
            // financial card rather than the physical card it refers to.
            if (existRealCardIds.contains(id)) {
                // 资产：%1$s存在未生成变更单的变更申请单。
                String msg = String.format(
                        ResManager.loadKDString("资产：%1$s存在未生成变更单的变更申请单。", "FaChangeApplyValidator_1", "fi-fa-opplugin"),
                        entity.getDataEntity().getString("number"));
                this.addErrorMessage(entity, msg);
            }
        }
    }

    /**
     * 校验卡片的数据状态
     *
     * @param entryEntityKey 分录key
     * @param realCardField  卡片字段
     */
    private void checkUnauditChangeApplyBill(String entryEntityKey, String realCardField) {
        // 收集分录中的实物卡片id
        List<Long> realCardIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            // Entry rows with an empty card field are skipped here, and again in the second pass.
            DynamicObjectCollection entry = entity.getDataEntity().getDynamicObjectCollection(entryEntityKey);
            for (DynamicObject entryItem : entry) {
                DynamicObject entryRealCard = entryItem.getDynamicObject(realCardField);
                if (entryRealCard == null) {
                    continue;
                }
                realCardIds.add(entryRealCard.getLong("id"));
            }
        }
        // Returning when no card was found avoids both the query and the second pass.
        if (realCardIds.isEmpty()) {
            return;
        }
        // 查询业务状态为A且关联这些卡片的变更申请单
        QFilter statusFilter = new QFilter("bizstatus", "=", "A");
        QFilter realCardFilter = new QFilter("main_changebillentry.realcard.id", "in", realCardIds);
        DynamicObjectCollection existRealCard = QueryServiceHelper.query("fa_change_apply",
                "main_changebillentry.realcard.id realcardid",
                new QFilter[]{statusFilter, realCardFilter});

        // 赋值到列表，作为校验条件
        List<Long> existRealCardIds = new ArrayList<>();
        for (DynamicObject card : existRealCard) {
            existRealCardIds.add(card.getLong("realcardid"));
        }
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObjectCollection entry = entity.getDataEntity().getDynamicObjectCollection(entryEntityKey);
            for (DynamicObject entryItem : entry) {
                DynamicObject entryRealCard = entryItem.getDynamicObject(realCardField);
                // Example: if the entries hold cards 5 and 7 and the query returned 7, row 5
                // passes and row 7 adds an error naming card 7's number.
                if (entryRealCard != null && existRealCardIds.contains(entryRealCard.getLong("id"))) {
                    // 资产：%1$s存在未生成变更单的变更申请单。
                    String msg = String.format(
                            ResManager.loadKDString("资产：%1$s存在未生成变更单的变更申请单。", "FaChangeApplyValidator_1", "fi-fa-opplugin"),
                            entryRealCard.getString("number"));
                    this.addErrorMessage(entity, msg);
                    // The break limits each bill to one message, naming the first matching card in
                    // entry order.
                    break;
                }
            }
        }
    }


    /**
     * 校验卡片的数据状态
     *
     * @param entryEntityKey 分录key
     * @param realCardField  卡片字段
     */
    private void checkUnauditChangeApplyBillOnMerge(String entryEntityKey, String realCardField) {
        // 收集首行调入分录下子分录中的实物卡片id
        List<Long> realCardIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            // Only the sub-entry of the first in-entry row is read, so each merge bill must have
            // at least one in-entry row, and the sub-entries of later rows are never checked.
            DynamicObjectCollection entry = entity.getDataEntity().getDynamicObjectCollection("inentryentity").get(0).getDynamicObjectCollection(entryEntityKey);
            for (DynamicObject entryItem : entry) {
                DynamicObject entryRealCard = entryItem.getDynamicObject(realCardField);
                if (entryRealCard == null) {
                    continue;
                }
                realCardIds.add(entryRealCard.getLong("id"));
            }
        }
        if (realCardIds.isEmpty()) {
            return;
        }
        // 查询业务状态为A且关联这些卡片的变更申请单
        QFilter statusFilter = new QFilter("bizstatus", "=", "A");
        QFilter realCardFilter = new QFilter("main_changebillentry.realcard.id", "in", realCardIds);
        DynamicObjectCollection existRealCard = QueryServiceHelper.query("fa_change_apply",
                "main_changebillentry.realcard.id realcardid",
                new QFilter[]{statusFilter, realCardFilter});

        // 赋值到列表，作为校验条件
        List<Long> existRealCardIds = new ArrayList<>();
        for (DynamicObject card : existRealCard) {
            existRealCardIds.add(card.getLong("realcardid"));
        }
        for (ExtendedDataEntity entity : dataEntities) {
            // The second pass reads the same first-row sub-entry, so it looks at exactly the ids
            // that were queried above.
            DynamicObjectCollection entry = entity.getDataEntity().getDynamicObjectCollection("inentryentity").get(0).getDynamicObjectCollection(entryEntityKey);
            for (DynamicObject entryItem : entry) {
                DynamicObject entryRealCard = entryItem.getDynamicObject(realCardField);
                if (entryRealCard != null && existRealCardIds.contains(entryRealCard.getLong("id"))) {
                    // 资产：%1$s存在未生成变更单的变更申请单。
                    String msg = String.format(
                            ResManager.loadKDString("资产：%1$s存在未生成变更单的变更申请单。", "FaChangeApplyValidator_1", "fi-fa-opplugin"),
                            entryRealCard.getString("number"));
                    this.addErrorMessage(entity, msg);
                    break;
                }
            }
        }
    }

}
