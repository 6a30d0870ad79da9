/*
 * Checks restart bills at audit, adding an error to each failing bill rather than stopping, so one
 * run can report several problems per bill. A bill needs a book from FaBizUtils.getAsstBookByOrg.
 * That book's depreciation use then decides which type "2" restart entries count, and each card on
 * such entries needs at least one of them.
 */
package kd.fi.fa.opplugin.restartrealbill.validators;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 重启单审核校验：组织要有主账簿；审核在各账簿的当前期间生成卡片版本，重启日期须在各账簿的当前期间内；
 * 部分清理重启的卡片按主账簿折旧用途的分录恢复实物卡片数量，每张这样的卡片都要有主账簿折旧用途的分录。
 */
public class FaReStartRealBillAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(org.getLong("id"), Fa.comma("id", "depreuse"));
            if (mainBook == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s未设置主账簿。",
                        "FaReStartRealBillAuditValidator_0", "fi-fa-opplugin", new Object[0]), org.getString("name")));
                // Skips the other checks, since they need this book's depreciation use.
                continue;
            }
            String bookNames = FaOpUtils.checkAssetBookDate(bill, "org", "restartdate");
            // The date error does not skip the entry check below, so both errors can be reported
            // for one bill.
            if (!bookNames.isEmpty()) {
                addErrorMessage(dataEntity, String.format("%s:%s。", ResManager.loadKDString("重启日期不在账簿当前期间",
                        "FaReStartRealBillAuditValidator_1", "fi-fa-opplugin", new Object[0]), bookNames));
            }
            long mainDepreUseId = mainBook.getLong("depreuse");
            // Insertion order fixes the order of card numbers in the message, and putIfAbsent
            // keeps the first number seen for a repeated card.
            Map<Long, String> partCards = new LinkedHashMap<>();
            for (DynamicObject entry : bill.getDynamicObjectCollection("restartentity")) {
                DynamicObject realCard = entry.getDynamicObject("realcard");
                if ("2".equals(entry.getString("restarttype")) && realCard != null) {
                    partCards.putIfAbsent(realCard.getLong("id"), realCard.getString("number"));
                }
            }
            // Example: with the book on use 10, a card with entries on uses 10 and 20 is removed,
            // while a card with only use 20 stays and is reported.
            for (DynamicObject entry : bill.getDynamicObjectCollection("restartentity")) {
                if ("2".equals(entry.getString("restarttype")) && entry.getLong(Fa.id("entitydepreuse")) == mainDepreUseId) {
                    partCards.remove(entry.getLong(Fa.id("realcard")));
                }
            }
            if (!partCards.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("部分清理重启的资产[%s]没有主账簿折旧用途的重启明细，无法恢复实物卡片数量。",
                        "FaReStartRealBillAuditValidator_2", "fi-fa-opplugin", new Object[0]), String.join("、", partCards.values())));
            }
        }
    }
}
