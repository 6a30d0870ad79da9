/*
 * Refuses a split bill when the card it splits already has a restart bill in the split period of
 * the same organization, and adds an error that names the card's asset number.
 */
package kd.fi.fa.opplugin.split;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.restartrealbill.utils.CommonCheckUtils;

public class FaSplitCardBillAboutReStartRealBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            Long orgId = splitBill.getLong(Fa.dot(new String[]{"org", "id"}));
            long splitPeriod = splitBill.getLong(Fa.id("splitperiod"));
            DynamicObject realCard = splitBill.getDynamicObject("split_realcard");
            // split_realcard is dereferenced directly, so the card must be set before this
            // validator runs.
            Long realCardId = realCard.getLong("id");
            String realCardNumber = realCard.getString("number");
            // The helper receives a one-card set and returns the ids among them that have a
            // restart bill, so a non-empty result means this card has one.
            Set<Long> realCardIdSet = CommonCheckUtils.existsFaReStartRealBill(splitPeriod, orgId,
                    Collections.singleton(realCardId));
            if (!realCardIdSet.isEmpty()) {
                String errorMsg = String.format(
                        ResManager
                                .loadKDString("资产编码：%1$s，拆分当期存在重启单。",
                                        "FaSplitCardBillAboutReStartRealBillValidator_0",
                                        "fi-fa-opplugin", new Object[0]),
                        realCardNumber);
                addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

}
