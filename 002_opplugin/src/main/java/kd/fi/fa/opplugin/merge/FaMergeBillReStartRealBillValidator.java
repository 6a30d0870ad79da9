/*
 * Rejects a merge bill when any real card it references has a restart bill in the bill's merge
 * period for the same organization. The card ids come from the bill, and CommonCheckUtils narrows
 * them to the clashing ones. Only those cards' numbers are then queried, giving one error message
 * per bill.
 */
package kd.fi.fa.opplugin.merge;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.restartrealbill.utils.CommonCheckUtils;

/**
 * description: 合并当期重启单禁止校验
 */
public class FaMergeBillReStartRealBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            DynamicObject mergePeriod = mergeBill.getDynamicObject("mergeperiod");
            long orgId = mergeBill.getLong(Fa.id("org"));
            // 合并单中引用的卡片集合
            Set<Long> realCardIds = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
            // 合并期间
            Long mergePeriodId = Long.parseLong(mergePeriod.getPkValue().toString());
            Set<Long> realCardIdSet = CommonCheckUtils.existsFaReStartRealBill(mergePeriodId, orgId, realCardIds);
            if (!realCardIdSet.isEmpty()) {
                String numberField = "number";
                DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", numberField, new QFilter[]{new QFilter("id", "in", realCardIdSet)});
                // The number query can come back empty even when clashing ids were found; in that
                // case no error is added.
                if (!realCards.isEmpty()) {
                    // A set, so a number returned twice is listed only once in the message.
                    Set<String> realCardNumbers = new HashSet<>(16);
                    for (DynamicObject realCard : realCards) {
                        realCardNumbers.add(realCard.getString(numberField));
                    }
                    // All clashing numbers go into a single message, joined by comma and space;
                    // for example, cards A01 and A02 give "A01, A02".
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("资产编码：%1$s，合并当期存在重启单。", "FaMergeBillReStartRealBillValidator_0", "fi-fa-opplugin", new Object[0]), String.join(", ", realCardNumbers)));
                }
            }
        }
    }

}
