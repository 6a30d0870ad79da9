/*
 * Keeps asset cards in step with their financial cards. updateAssetCardFinEntry4FinSave takes
 * saved financial cards, points the matching rows of each related asset card's financial entry at
 * them, and saves all loaded asset cards in one call. getFinCardsForOperate builds the set of
 * financial cards an operation acts on. It starts from the cards already on the page and adds the
 * ids passed in the ASSET_CARD_FIN_INFO option.
 */
package kd.fi.fa.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 资产卡片（实物卡片与其财务卡片一起维护）的公共方法
 */
public class FaAssetCardUtils {

    /**
     * 资产卡片操作时随操作传入的财务卡片：变量值为参与本次操作的财务卡片id，逗号分隔
     */
    public static final String ASSET_CARD_FIN_INFO = "assetCardFinInfo";

    /**
     * 财务卡片保存后更新资产卡片（fa_asset_card，按实物卡片）的财务分录：同一折旧用途的分录改为指向保存的财务卡片，
     * 没有该折旧用途的分录时新增一行。没有资产卡片的实物卡片不处理。
     *
     * @param finCards 保存的财务卡片
     */
    public static void updateAssetCardFinEntry4FinSave(DynamicObject[] finCards) {
        // Groups the saved cards by real card, because one real card can carry several financial
        // cards.
        Map<Long, List<DynamicObject>> real2FinCards = new HashMap<>(finCards.length);
        for (DynamicObject finCard : finCards) {
            real2FinCards.computeIfAbsent(finCard.getLong("realcard_id"), k -> new ArrayList<>(2)).add(finCard);
        }
        DynamicObjectCollection assetCardIds = QueryServiceHelper.query("fa_asset_card", "id",
                new QFilter[]{new QFilter("realcard", "in", real2FinCards.keySet())});
        // No asset card for any of these real cards means there is nothing to update and no save.
        if (assetCardIds.isEmpty()) {
            return;
        }
        DynamicObject[] assetCards = BusinessDataServiceHelper.load(assetCardIds.stream().map(v -> v.get("id")).toArray(),
                EntityMetadataCache.getDataEntityType("fa_asset_card"));
        for (DynamicObject assetCard : assetCards) {
            DynamicObjectCollection finEntry = assetCard.getDynamicObjectCollection("finentry");
            for (DynamicObject finCard : real2FinCards.get(assetCard.getLong("realcard_id"))) {
                long depreUseId = finCard.getLong("depreuse_id");
                DynamicObject entryRow = null;
                // Takes the first row that is empty, already points at this card, or points at a
                // card of the same depreciation use. Earlier rows win, so an empty row above a
                // same-use row is the one reused.
                for (DynamicObject row : finEntry) {
                    DynamicObject entryFinCard = row.getDynamicObject("fincard");
                    if (entryFinCard == null || entryFinCard.getLong("id") == finCard.getLong("id")
                            || entryFinCard.getLong("depreuse_id") == depreUseId) {
                        entryRow = row;
                        break;
                    }
                }
                // Example: with one row on use 10, a new card on use 20 gets a new row, while a
                // new card on use 10 replaces the old card in that row.
                if (entryRow == null) {
                    entryRow = finEntry.addNew();
                }
                entryRow.set("fincard", finCard.getLong("id"));
            }
        }
        // Saves every loaded asset card in one call; each one had at least one row set above.
        SaveServiceHelper.save(assetCards);
    }

    /**
     * 取本次操作的财务卡片：资产卡片分录上的财务卡片（按页面上的数据），加上操作参数 assetCardFinInfo 指定、
     * 但不在分录上的财务卡片（从数据库加载）。
     *
     * @param option       操作参数
     * @param selectFields 从数据库加载时的字段，为空时加载全部字段
     * @param finCards     资产卡片分录上的财务卡片
     * @return 本次操作的财务卡片
     */
    public static DynamicObject[] getFinCardsForOperate(OperateOption option, String selectFields, List<DynamicObject> finCards) {
        // Cards from the page come first in the result as passed, so their unsaved edits win over
        // database copies.
        List<DynamicObject> result = new ArrayList<>(finCards);
        Set<Long> entryIds = new LinkedHashSet<>(finCards.size());
        for (DynamicObject finCard : finCards) {
            entryIds.add(finCard.getLong("id"));
        }
        Set<Long> optionIds = new LinkedHashSet<>(4);
        if (option != null && option.containsVariable(ASSET_CARD_FIN_INFO)) {
            String info = option.getVariableValue(ASSET_CARD_FIN_INFO);
            if (StringUtils.isNotEmpty(info)) {
                // Splits on commas and trims each piece. Blank pieces are skipped, but a
                // non-numeric piece makes Long.parseLong throw NumberFormatException.
                for (String id : info.split(",")) {
                    if (StringUtils.isNotEmpty(id.trim())) {
                        optionIds.add(Long.parseLong(id.trim()));
                    }
                }
            }
        }
        // Drops ids already on the page so that no card appears twice. For example, page ids 1 and
        // 2 with option "2, 3,,4" leave 3 and 4 to load.
        optionIds.removeAll(entryIds);
        if (!optionIds.isEmpty()) {
            DynamicObject[] loaded;
            // Without selectFields the full card is loaded by id; otherwise only the listed fields
            // are loaded, through an id filter.
            if (StringUtils.isEmpty(selectFields)) {
                loaded = BusinessDataServiceHelper.load(optionIds.toArray(), EntityMetadataCache.getDataEntityType("fa_card_fin"));
            } else {
                loaded = BusinessDataServiceHelper.load("fa_card_fin", selectFields,
                        new QFilter[]{new QFilter("id", "in", optionIds)});
            }
            for (DynamicObject finCard : loaded) {
                result.add(finCard);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }
}
