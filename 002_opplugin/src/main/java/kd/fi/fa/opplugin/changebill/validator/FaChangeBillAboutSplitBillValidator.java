/*
 * Rejects change bills whose depreciation-related change entries conflict with recorded asset
 * split bills. Each bill's field entries are first sorted by their adjust-depreciation flag into a
 * map from card to business date and a set of card ids, with a shared map from card master id to
 * asset number for the messages. Flagged cards are then checked one query at a time for a split
 * bill dated after the entry's business date. Unflagged cards are checked with a single query for
 * any split bill that names them as a post-split card. Each check adds at most one error message
 * per bill, listing card numbers joined with 、.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.common.util.Fa;

public class FaChangeBillAboutSplitBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 处理单据数据
            DynamicObject changeBill = dataEntity.getDataEntity();
            DynamicObjectCollection changeFieldEntry = changeBill.getDynamicObjectCollection("fieldentry");

            // 清理模式为“否”的——真实卡片id set
            final Set<Long> isAdjustdepreFalseRealCardIdSet = new HashSet<>(changeFieldEntry.size());
            // Keyed by card master id, so when several qualifying flagged entries name the same
            // card, only the business date of the last one is checked.
            final Map<Long, Date> isAdjustdepreTrueRealCardId2BizDateMap = new HashMap<>(16);
            // Filled for every qualifying entry whatever its flag, but only the flagged-card check
            // reads it, to turn a card id back into an asset number.
            final Map<Long, String> realCardId2AssetNumberMap = new HashMap<>(16);

            for (DynamicObject changeFieldEntryDynObj : changeFieldEntry) {
                // 字段名称
                String field = changeFieldEntryDynObj.getString("field");
                // Entries whose field is not in SYS_INIT_DEPRE_ITEM take part in neither check.
                if (!FaChangeItem.SYS_INIT_DEPRE_ITEM.contains(field)) {
                    continue;
                }

                DynamicObject realCardDynObj = changeFieldEntryDynObj.getDynamicObject("realcard1");
                // The master id, not the card's own id, is the value matched against the
                // split-bill card fields below.
                long realCardId = realCardDynObj.getLong("masterid");
                String assetNumber = realCardDynObj.getString("number");
                realCardId2AssetNumberMap.put(realCardId, assetNumber);

                // 清理模式
                boolean isAdjustdepre = changeFieldEntryDynObj.getBoolean("isadjustdepre1");
                if (isAdjustdepre) {
                    // 业务日期
                    Date bizDate = changeFieldEntryDynObj.getDate("bizdate1");
                    isAdjustdepreTrueRealCardId2BizDateMap.put(realCardId, bizDate);
                } else {
                    // A card can land in both collections when its entries differ in the flag, and
                    // it is then subject to both checks.
                    isAdjustdepreFalseRealCardIdSet.add(realCardId);
                }
            }

            // 清理方式为“是”的——资产编码 set
            final Set<String> errorAssetNumberSet = new HashSet<>(16);

            // 如果，清理方式为“是”，则检查对应的真实卡片是否存在拆分日期 > 变更业务日期的拆分单。如果是，则给出提示，不允许保存。
            if (!isAdjustdepreTrueRealCardId2BizDateMap.isEmpty()) {
                // 资产拆分单表中的，拆后资产卡片的过滤字段
                String aftRealCardField = Fa.dot("assetsplitentry", "subassetsplitentry", "aft_realcard");
                // 资产拆分单表中的，拆前资产卡片的过滤字段
                String splitRealCard = "split_realcard";

                // One exists query per flagged card. A card matches when it is either a post-split
                // card or the split source card of a split bill. The bill's split date must also
                // be strictly later than the business date, so a split dated the same day as the
                // business date does not block the change.
                isAdjustdepreTrueRealCardId2BizDateMap.forEach((realCardId, bizDate) -> {
                    QFilter realFilter = new QFilter(aftRealCardField, "=", realCardId).or(new QFilter(splitRealCard, "=", realCardId));
                    QFilter splitDateAfterBizDateFilter = new QFilter("splitdate", ">", bizDate);
                    boolean exists = QueryServiceHelper.exists("fa_assetsplitbill", new QFilter[]{realFilter, splitDateAfterBizDateFilter});
                    if (exists) {
                        String assetNumber = realCardId2AssetNumberMap.getOrDefault(realCardId, "");
                        // An id with no recorded number falls back to an empty string and is left
                        // out. Such a card therefore raises no error on its own.
                        if (StringUtils.isNotEmpty(assetNumber)) {
                            errorAssetNumberSet.add(assetNumber);
                        }
                    }
                });

                if (!errorAssetNumberSet.isEmpty()) {
                    // The set has already removed repeated numbers. They are joined with 、 in the
                    // set's iteration order.
                    StringBuilder sb = new StringBuilder();
                    for (String number : errorAssetNumberSet) {
                        if (sb.length() > 0) {
                            sb.append("、");
                        }
                        sb.append(number);
                    }
                    if (sb.length() > 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("下列卡片编码：%s 不允许做未来适用到最近的拆分单记账日期之前的变更。", "FaChangeBillAboutSplitBillValidator_0", "fi-fa-opplugin", new Object[0]), sb));
                    }
                }
            }

            // 如果，清理方式为“否”，则判断对应的真实卡片是否做过拆分业务，如果有，则给出提示，不允许保存。
            if (!isAdjustdepreFalseRealCardIdSet.isEmpty()) {
                // The query selects the post-split card number of each matching split sub-entry,
                // which is what the message reports, rather than the number of the changed card.
                String selectFields = Fa.dot("assetsplitentry", "subassetsplitentry", "aft_cardnumber");
                // Only the post-split card field is tested here, unlike the flagged check, which
                // also matches the split source card. No date bound applies, so any split at all
                // blocks the change.
                QFilter realFilter = new QFilter(Fa.dot("assetsplitentry", "subassetsplitentry", "aft_realcard"), "in", isAdjustdepreFalseRealCardIdSet);
                DynamicObjectCollection splitBills = QueryServiceHelper.query("fa_assetsplitbill", selectFields, new QFilter[]{realFilter});

                if (!splitBills.isEmpty()) {
                    // Collecting into a set drops repeated numbers when several split rows share
                    // one.
                    Set<String> numbers = splitBills.stream().map(v -> v.getString(Fa.dot("assetsplitentry", "subassetsplitentry", "aft_cardnumber"))).collect(Collectors.toSet());
                    StringBuilder sb = new StringBuilder();
                    for (String number : numbers) {
                        if (sb.length() > 0) {
                            sb.append("、");
                        }
                        sb.append(number);
                    }
                    if (sb.length() > 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("资产编码：%s做过拆分业务，不允许追溯调整。", "FaChangeBillAboutSplitBillValidator_1", "fi-fa-opplugin", new Object[0]), sb));
                    }
                }
            }
        }
    }
}
