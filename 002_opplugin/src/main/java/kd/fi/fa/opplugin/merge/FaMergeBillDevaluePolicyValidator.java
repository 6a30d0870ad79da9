/*
 * Checks each in-entry of a merge bill that carries an impairment amount. The check uses the asset
 * policy of the book for that entry's depreciation use together with the in-card's asset category.
 * The org's books are loaded once per bill and mapped by depreciation use, and then the policy of
 * each qualifying entry is looked up. Both a no-impairment policy and a failed lookup add an error
 * to the bill.
 */
package kd.fi.fa.opplugin.merge;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

/**
 * description: 合并减值政策校验：转入卡片的资产类别在某折旧用途账簿的资产政策为不减值时，
 * 该折旧用途的转入分录不能有减值准备
 */
public class FaMergeBillDevaluePolicyValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            long orgId = mergeBill.getLong(Fa.id("org"));
            // 折旧用途 -> 账簿
            Map<Long, Long> depreUse2BookId = new HashMap<>(4);
            for (DynamicObject book : FaBizUtils.getAllBookByOrg(orgId)) {
                // If two books share a depreciation use, the book read last wins.
                depreUse2BookId.put(book.getLong("depreuse"), book.getLong("id"));
            }
            for (DynamicObject inEntry : mergeBill.getDynamicObjectCollection("inentryentity")) {
                BigDecimal inDecVal = inEntry.getBigDecimal("indecval");
                DynamicObject inRealCard = inEntry.getDynamicObject("inrealcard");
                DynamicObject depreUse = inEntry.getDynamicObject("indepreuse");
                if (inDecVal == null || inDecVal.compareTo(BigDecimal.ZERO) == 0 || inRealCard == null || depreUse == null) {
                    continue;
                }
                Long bookId = depreUse2BookId.get(depreUse.getLong("id"));
                // An entry whose depreciation use has no book in this org is skipped without an
                // error.
                if (bookId == null) {
                    continue;
                }
                String depreUseName = depreUse.getString("name");
                try {
                    DynamicObject policyEntry = AssetPolicyUtil.getByBookAndCat(bookId, inRealCard.getLong(Fa.id("assetcat")));
                    if ("1".equals(policyEntry.getString("decpolicy"))) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("折旧用途为[%1$s]的转入分录，资产政策是不减值，转入减值准备不能有值。",
                                "FaMergeBillDevaluePolicyValidator_0", "fi-fa-opplugin", new Object[0]), depreUseName));
                    }
                } catch (KDBizException e) {
                    // A failed policy lookup becomes an error on this bill, prefixed with the
                    // depreciation use name, instead of stopping the validation. Later entries are
                    // still checked.
                    addErrorMessage(dataEntity, String.format("%s：%s", depreUseName, e.getMessage()));
                }
            }
        }
    }
}
