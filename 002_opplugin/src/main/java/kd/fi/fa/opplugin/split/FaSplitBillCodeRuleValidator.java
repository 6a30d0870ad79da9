/*
 * Checks that the real-card code rules exist for the bill's organization whenever a split bill's
 * numbers are generated rather than typed in and some of them are still blank. It scans the
 * after-split rows of the first before-split entry for a blank card number or a blank asset
 * number. For each kind of blank it finds, it builds a temporary real-card object that carries
 * only the org and asks CodeRuleForRealCard whether the matching rule exists.
 */
package kd.fi.fa.opplugin.split;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.coderule.CodeRuleForRealCard;

/**
 * 拆分单编码规则校验器
 */
public class FaSplitBillCodeRuleValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject realCard = null;
            DynamicObject splitBill = dataEntity.getDataEntity();
            // 是否手动编码
            boolean isManualCode = splitBill.getBoolean("ismanualcode");
            // 如果不是手动编码
            if (!isManualCode) {
                // 是否需要编码标志
                boolean billNoHasNeedCode = false;
                boolean numberHasNeedCode = false;
                // 前分录卡片集合
                DynamicObjectCollection befSplitEntry = splitBill.getDynamicObjectCollection("assetsplitentry");
                // 如果前分录卡片集合不为空
                if (befSplitEntry != null && !befSplitEntry.isEmpty()) {
                    // 一个被拆分卡片对应多个拆分之后的卡片
                    DynamicObjectCollection aftSplitEntry =
                            befSplitEntry.get(0).getDynamicObjectCollection("subassetsplitentry");
                    // One blank value of each kind is enough to set its flag. For example, if one
                    // row has a blank card number and every asset number is filled, only
                    // billNoHasNeedCode is set and only the card-number rule is checked.
                    for (DynamicObject aftSplit : aftSplitEntry) {
                        // 判断卡片编号是否需要编码
                        if (!billNoHasNeedCode && StringUtils.isEmpty(aftSplit.getString("aft_cardbillno"))) {
                            billNoHasNeedCode = true;
                        }
                        // 判断资产编码是否需要编码
                        if (!numberHasNeedCode && StringUtils.isEmpty(aftSplit.getString("aft_cardnumber"))) {
                            numberHasNeedCode = true;
                        }
                    }
                    if (billNoHasNeedCode) {
                        // 校验卡片编号类编码规则是否已设置
                        realCard = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_card_real"));
                        realCard.set("org", splitBill.getDynamicObject("org"));
                        CodeRuleForRealCard codeRuleForRealCard = new CodeRuleForRealCard(realCard);
                        if (!codeRuleForRealCard.isExistCodeRuleBILLNO()) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("实物卡片卡片编号编码规则不存在，请先维护编码规则。",
                                    "FaSplitBillCodeRuleValidator_0", "fi-fa-opplugin"));
                        }
                    }
                    if (numberHasNeedCode) {
                        // realCard is still null at this point when no card number was blank, so
                        // the same org-only object is built for this check.
                        if (realCard == null) {
                            realCard = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_card_real"));
                            realCard.set("org", splitBill.getDynamicObject("org"));
                        }
                        // 校验资产编码类编码规则是否已设置
                        CodeRuleForRealCard codeRuleForRealCard = new CodeRuleForRealCard(realCard);
                        if (!codeRuleForRealCard.isExistCodeRuleNUMBER()) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("实物卡片资产编码编码规则不存在，请先维护编码规则。",
                                    "FaSplitBillCodeRuleValidator_1", "fi-fa-opplugin"));
                        }
                    }
                }
            }
        }
    }
}
