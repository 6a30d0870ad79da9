/*
 * Checks, for each merge bill, that its merge date falls inside the current period of its
 * accounting organization's main asset book. Main books are looked up through FaUtils and kept in
 * a map that lives for the whole loop. A batch of bills from one organization therefore needs only
 * one lookup.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * description: 合并日期校验器
 */
public class FaMergeBillMergeDateValidator extends AbstractValidator {
    @Override
    public void validate() {
        // A null result is not stored by computeIfAbsent, so an organization without a main book
        // is looked up again for each of its bills.
        Map<Long, DynamicObject> org2AssetBook = new HashMap<>(4);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            Long orgId = mergeBill.getLong(Fa.id("org"));
            Date mergeDate = mergeBill.getDate("mergedate");
            DynamicObject mainBook = org2AssetBook.computeIfAbsent(orgId, FaUtils::getMainBookDyByOrg);
            if (mainBook == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织【%s】未设置主账簿。",
                        "FaMergeBillMergeDateValidator_2", "fi-fa-opplugin",
                        new Object[0]), mergeBill.getString(Fa.dot(new String[]{"org", "number"}))));
                continue;
            }
            DynamicObject curPeriod = mainBook.getDynamicObject("curperiod");
            // A missing current period ends the whole validation with an exception instead of
            // flagging only this bill as the missing-book case does.
            if (curPeriod == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("核算组织【%s】主账簿当前期间为空",
                        "FaMergeBillMergeDateValidator_0", "fi-fa-opplugin",
                        new Object[0]), mergeBill.getString(Fa.dot(new String[]{"org", "number"}))));
            }
            Date beginDate = curPeriod.getDate("begindate");
            Date endDate = curPeriod.getDate("enddate");
            // Both ends are inclusive: a merge date equal to the period's begin date or to its end
            // date passes, while one instant before begin or after end is flagged.
            if (mergeDate.compareTo(beginDate) < 0 || mergeDate.compareTo(endDate) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("记账日期不在主账簿当前期间范围内。",
                        "FaMergeBillMergeDateValidator_1", "fi-fa-opplugin",
                        new Object[0]));
            }
        }
    }
}
