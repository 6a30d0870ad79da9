/*
 * Validates the financial cards of an operation batch in two passes. The first pass rejects each
 * card whose physical card points at a merged card, and it collects the remaining cards that carry
 * a non-zero realcardmasterid. Only the collected cards reach the second pass. That pass groups
 * cards by master id, depreciation use and period, and rejects a card when its group already holds
 * a different stored card or an earlier card of the same batch.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 财务卡片公共校验：
 * 实物卡片已合并到其他卡片（realcard.mergedcard）的，不能再操作其财务卡片；
 * 同一实物卡片（realcardmasterid）在同一折旧用途、同一期间只能有一张财务卡片。
 */
public class FaFinCardCommonValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Cards rejected for merging are not collected here, so one card gets at most one of the
        // two errors.
        List<ExtendedDataEntity> masterCards = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finCard = dataEntity.getDataEntity();
            DynamicObject realCard = finCard.getDynamicObject("realcard");
            DynamicObject mergedCard = realCard == null ? null : realCard.getDynamicObject("mergedcard");
            if (mergedCard != null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("实物卡片%1$s已合并到卡片%2$s，不能操作其财务卡片。",
                        "FaFinCardCommonValidator_0", "fi-fa-opplugin", new Object[0]),
                        realCard.getString("number"), mergedCard.getString("number")));
                continue;
            }
            if (finCard.getLong("realcardmasterid") != 0) {
                masterCards.add(dataEntity);
            }
        }
        checkOneCardPerMaster(masterCards);
    }

    /**
     * 同一实物卡片、折旧用途、期间：本批中重复的，和数据库中已有其他卡片的，都报错
     */
    private void checkOneCardPerMaster(List<ExtendedDataEntity> masterCards) {
        if (masterCards.isEmpty()) {
            return;
        }
        // The query also returns stored copies of the batch's own cards, so their ids are gathered
        // here and those copies are not counted as other cards.
        Set<Long> masterIds = new HashSet<>(masterCards.size());
        Set<Long> batchIds = new HashSet<>(masterCards.size());
        for (ExtendedDataEntity dataEntity : masterCards) {
            masterIds.add(dataEntity.getDataEntity().getLong("realcardmasterid"));
            batchIds.add(dataEntity.getDataEntity().getLong("id"));
        }
        Map<String, String> storedKey2Number = new HashMap<>(masterCards.size());
        for (DynamicObject stored : QueryServiceHelper.query("fa_card_fin", Fa.comma("id", "number", "realcardmasterid", "depreuse", "bizperiod"),
                new QFilter[]{new QFilter("realcardmasterid", "in", masterIds)})) {
            if (!batchIds.contains(stored.getLong("id"))) {
                // The key format is masterId_depreuseId_periodId, for example 10_1_5. If several
                // stored cards share a key, the number of the last one read is used in the
                // message.
                storedKey2Number.put(stored.getLong("realcardmasterid") + "_" + stored.getLong("depreuse") + "_" + stored.getLong("bizperiod"),
                        stored.getString("number"));
            }
        }
        Set<String> batchKeys = new HashSet<>(masterCards.size());
        for (ExtendedDataEntity dataEntity : masterCards) {
            DynamicObject finCard = dataEntity.getDataEntity();
            String key = finCard.getLong("realcardmasterid") + "_" + finCard.getLong(Fa.id("depreuse")) + "_" + finCard.getLong(Fa.id("bizperiod"));
            String storedNumber = storedKey2Number.get(key);
            // The stored check runs first. A duplicate inside the batch is caught when Set.add
            // returns false, so the first batch card of a key passes and each later one fails.
            // Example: batch cards A and B are both keyed 10_1_5 and no stored card has that key.
            // A passes, and B is reported with its own number in both places of the message.
            if (storedNumber != null || !batchKeys.add(key)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("财务卡片%1$s的实物卡片在该折旧用途、期间已有财务卡片%2$s。",
                        "FaFinCardCommonValidator_1", "fi-fa-opplugin", new Object[0]), finCard.getString("number"),
                        storedNumber == null ? finCard.getString("number") : storedNumber));
            }
        }
    }
}
