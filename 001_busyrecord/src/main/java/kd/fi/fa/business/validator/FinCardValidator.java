/*
 * Checks financial cards before they are deleted or overwritten. For each card it asks whether
 * depreciation summaries from the card's business period onward already have vouchers. It caches
 * the answer per organization, depreciation use and period, and reports errors keyed by the card's
 * position in the list. The instance keeps the list it was given and reads it on each call.
 */
package kd.fi.fa.business.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 财务卡片校验
 */
public class FinCardValidator {

    private final List<DynamicObject> finCards;

    private FinCardValidator(List<DynamicObject> finCards) {
        this.finCards = finCards;
    }

    /**
     * 校验单独的财务卡片（初始化录入或由拆分等业务新生成的卡片）
     */
    public static FinCardValidator getInstanceForSeparateCard(List<DynamicObject> finCards) {
        return new FinCardValidator(finCards);
    }

    /**
     * 删除（或覆盖）初始化财务卡片前的校验：卡片所在组织、折旧用途在卡片业务期间及以后的折旧汇总已生成凭证的，不能删除。
     *
     * @return finCards 中的下标 -> 该卡片的错误信息；没有错误的卡片不在其中
     */
    public Map<Integer, List<String>> validateInitFinCardForDelete() {
        Map<Integer, List<String>> errInfo = new HashMap<>(finCards.size());
        // 同一组织、折旧用途、期间只查一次
        Map<String, Boolean> vouchered = new HashMap<>(finCards.size());
        for (int i = 0; i < finCards.size(); i++) {
            DynamicObject finCard = finCards.get(i);
            long orgId = finCard.getLong(Fa.id("org"));
            long depreUseId = finCard.getLong(Fa.id("depreuse"));
            long periodId = finCard.getLong(Fa.id("bizperiod"));
            // Keys look like "1001_5_88". Cards that share a key reuse the first answer, so
            // hasVoucher runs once for each distinct triple.
            boolean hasVoucher = vouchered.computeIfAbsent(orgId + "_" + depreUseId + "_" + periodId,
                    k -> FaDepreUtil.hasVoucher(orgId, depreUseId, periodId, Boolean.FALSE));
            if (hasVoucher) {
                // Keying by index lets a caller map each error back to its position in finCards.
                errInfo.computeIfAbsent(i, k -> new ArrayList<>(1)).add(String.format(
                        ResManager.loadKDString("财务卡片%s所在期间或以后期间的折旧汇总已生成凭证，不能删除或修改。",
                                "FinCardValidator_0", "fi-fa-business", new Object[0]), finCard.getString("number")));
            }
        }
        return errInfo;
    }
}
