/*
 * Moves the bizstatus of physical asset cards as the bills that use them are saved, changed or
 * deleted. Each public method builds a map of card id to target status, either from a bill's
 * entries or from the saved version read back from the database. updateCardBizStatus then loads
 * those cards and saves only the ones whose current status is in the allowed source set, so cards
 * busy with other work stay as they are. On save, cards on the stored version are released before
 * cards on the new version are marked.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.common.util.Fa;

/**
 * 修改实物卡片业务状态（fa_card_real.bizstatus）
 */
public class FaModiRealStatsUtils {

    private static final String REAL_CARD = "fa_card_real";
    /**
     * Status is stored as the enum's name and compared as text.
     */
    private static final String BIZSTATUS = "bizstatus";

    /**
     * 清理单保存：单据已保存过的版本上的卡片先由清理中（部分、全部）恢复为就绪，
     * 本次单据上的卡片随后由 update_clearBill_partBizStatus 标为清理中。
     * 这样从单据上删掉的分录，其卡片不再停在清理中。
     *
     * @param e             操作事务参数，单据尚未保存
     * @param entryKey      分录标识
     * @param realCardField 分录上实物卡片字段
     */
    public static void saveUpdate_clearBill_bizStatus(BeginOperationTransactionArgs e, String entryKey, String realCardField) {
        // Read from the database, so these are the cards from before this save; bills never saved
        // add none.
        Set<Long> savedCardIds = getSavedCardIds(e.getDataEntities(), "fa_clearbill", entryKey, realCardField);
        Map<Long, BizStatusEnum> cardId2Status = new HashMap<>(savedCardIds.size());
        for (Long cardId : savedCardIds) {
            // Every saved card goes to READY, including those still on the bill;
            // update_clearBill_partBizStatus later sets them back to a clearing status.
            cardId2Status.put(cardId, BizStatusEnum.READY);
        }
        // Only cards in CLEAR_PART or CLEAR_ALL change; a card taken by another business keeps its
        // status.
        updateCardBizStatus(cardId2Status, EnumSet.of(BizStatusEnum.CLEAR_PART, BizStatusEnum.CLEAR_ALL));
    }

    /**
     * 按分录的清理方式标记卡片：全部清理（isclearall 为 "1"）的卡片为 allStatus，其余为 partStatus。
     * 只改就绪或清理中的卡片，正在做其他业务的卡片不动。同一卡片在多个账簿的分录中时，有一行全部清理即为全部清理。
     *
     * @param clearBill   清理单
     * @param partStatus  部分清理的状态
     * @param allStatus   全部清理的状态
     */
    public static void update_clearBill_partBizStatus(DynamicObject clearBill, BizStatusEnum partStatus, BizStatusEnum allStatus) {
        Map<Long, BizStatusEnum> cardId2Status = new HashMap<>();
        for (DynamicObject entry : clearBill.getDynamicObjectCollection("detail_entry")) {
            DynamicObject realCard = entry.getDynamicObject("realcard");
            if (realCard == null) {
                continue;
            }
            long cardId = realCard.getLong("id");
            // Any value other than "1", null included, means partial clearing.
            BizStatusEnum status = "1".equals(entry.getString("isclearall")) ? allStatus : partStatus;
            // Once a card is mapped to allStatus it keeps it: partial then all gives all, and all
            // then partial still gives all.
            if (cardId2Status.get(cardId) != allStatus) {
                cardId2Status.put(cardId, status);
            }
        }
        updateCardBizStatus(cardId2Status,
                EnumSet.of(BizStatusEnum.READY, BizStatusEnum.CLEAR_PART, BizStatusEnum.CLEAR_ALL));
    }

    /**
     * 单据已保存版本（库中）各分录上的实物卡片id；还没有保存过的单据没有
     */
    private static Set<Long> getSavedCardIds(DynamicObject[] bills, String entityName, String entryKey, String cardField) {
        Set<Object> billIds = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            Object pk = bill.getPkValue();
            // A null pk or a Long 0 pk means a new bill with nothing stored yet.
            if (pk != null && !Long.valueOf(0L).equals(pk)) {
                billIds.add(pk);
            }
        }
        Set<Long> savedCardIds = new HashSet<>();
        if (billIds.isEmpty()) {
            return savedCardIds;
        }
        String cardPath = Fa.dot(entryKey, cardField);
        // Reads the stored version, not the in-memory bill, and returns one row per entry row.
        for (DynamicObject row : QueryServiceHelper.query(entityName, cardPath, new QFilter[]{new QFilter("id", "in", billIds)})) {
            long cardId = row.getLong(cardPath);
            // 0 means an entry row without a card.
            if (cardId != 0L) {
                savedCardIds.add(cardId);
            }
        }
        return savedCardIds;
    }

    /**
     * 把卡片的业务状态改为给定的新状态，只改当前状态在 fromStatuses 中的卡片，并保存。
     */
    private static void updateCardBizStatus(Map<Long, BizStatusEnum> cardId2Status, Set<BizStatusEnum> fromStatuses) {
        if (cardId2Status.isEmpty()) {
            return;
        }
        DynamicObject[] cards = BusinessDataServiceHelper.load(cardId2Status.keySet().toArray(),
                EntityMetadataCache.getDataEntityType(REAL_CARD));
        List<DynamicObject> changed = new ArrayList<>(cards.length);
        for (DynamicObject card : cards) {
            String current = card.getString(BIZSTATUS);
            BizStatusEnum target = cardId2Status.get(card.getLong("id"));
            // Matches enum names against the stored text, so a status stored in any other form
            // never moves.
            boolean movable = fromStatuses.stream().anyMatch(v -> v.name().equals(current));
            // Unmapped ids and cards already at their target are skipped and not saved again.
            if (target != null && movable && !target.name().equals(current)) {
                card.set(BIZSTATUS, target.name());
                changed.add(card);
            }
        }
        if (!changed.isEmpty()) {
            // All changed cards are saved in one call.
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 单据保存：已保存版本上、本次单据不再引用的卡片由 toStatus 恢复为 fromStatus；
     * 本次单据上的卡片由 fromStatus 改为 toStatus。正在做其他业务的卡片不动。
     *
     * @param e             操作事务参数，单据尚未保存
     * @param entryKey      分录标识
     * @param realCardField 分录上实物卡片字段
     * @param toStatus      单据占用卡片时的状态
     * @param fromStatus    卡片未被占用时的状态
     */
    public static void saveUpdate_allBill_bizStatus(BeginOperationTransactionArgs e, String entryKey, String realCardField, BizStatusEnum toStatus, BizStatusEnum fromStatus) {
        // Wraps the single status in a list for the multi-status overload.
        saveUpdate_allBill_bizStatus(e, entryKey, realCardField, toStatus, Collections.singletonList(fromStatus));
    }

    /**
     * 合并单上的卡片（转入卡片及各转出卡片）由 from 状态改为 to 状态，其他状态的卡片不动。
     */
    public static void updateMergeBillCardBizStatus(DynamicObject mergeBill, BizStatusEnum to, BizStatusEnum from) {
        Map<Long, BizStatusEnum> cardId2Status = new HashMap<>();
        for (DynamicObject inEntry : mergeBill.getDynamicObjectCollection("inentryentity")) {
            DynamicObject inRealCard = inEntry.getDynamicObject("inrealcard");
            if (inRealCard != null) {
                // Incoming and outgoing cards get the same target; a card that appears twice is
                // mapped once.
                cardId2Status.put(inRealCard.getLong("id"), to);
            }
            for (DynamicObject outEntry : inEntry.getDynamicObjectCollection("outentryentity")) {
                DynamicObject outRealCard = outEntry.getDynamicObject("outrealcard");
                if (outRealCard != null) {
                    cardId2Status.put(outRealCard.getLong("id"), to);
                }
            }
        }
        // Only cards whose status is exactly from change.
        updateCardBizStatus(cardId2Status, EnumSet.of(from));
    }

    /**
     * 单据各分录上的卡片由 fromStatus 改为 toStatus，其他状态的卡片不动。
     *
     * @param bill       单据
     * @param entryKey   分录标识
     * @param cardField  分录上实物卡片字段
     * @param toStatus   新状态
     * @param fromStatus 只改处于该状态的卡片
     */
    public static void update_oneBill_bizStatus(DynamicObject bill, String entryKey, String cardField, BizStatusEnum toStatus, BizStatusEnum fromStatus) {
        Map<Long, BizStatusEnum> cardId2Status = new HashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            DynamicObject realCard = row.getDynamicObject(cardField);
            if (realCard != null) {
                cardId2Status.put(realCard.getLong("id"), toStatus);
            }
        }
        // Only cards whose status is exactly fromStatus change; rows without a card are skipped.
        updateCardBizStatus(cardId2Status, EnumSet.of(fromStatus));
    }

    /**
     * 单据保存，卡片可来自多个状态：本次单据上的卡片由 fromStatuses 中任一状态改为 toStatus；
     * 已保存版本上、本次单据不再引用的卡片由 toStatus 恢复：来源状态含 DELETE 且卡片已全部清理
     * （其未结束的财务卡片都有清理期间）的恢复为 DELETE，其余恢复为 fromStatuses 中第一个非 DELETE 的状态。
     *
     * @param e            操作事务参数，单据尚未保存
     * @param entryKey     分录标识
     * @param cardField    分录上实物卡片字段
     * @param toStatus     单据占用卡片时的状态
     * @param fromStatuses 卡片未被占用时可能的状态
     */
    public static void saveUpdate_allBill_bizStatus(BeginOperationTransactionArgs e, String entryKey, String cardField, BizStatusEnum toStatus, List<BizStatusEnum> fromStatuses) {
        DynamicObject[] bills = e.getDataEntities();
        // With no bills or no source statuses nothing changes; this also keeps EnumSet.copyOf
        // below from getting an empty list, which it rejects.
        if (bills == null || bills.length == 0 || fromStatuses.isEmpty()) {
            return;
        }
        Map<Long, BizStatusEnum> takenCards = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                DynamicObject realCard = row.getDynamicObject(cardField);
                if (realCard != null) {
                    // Cards on the in-memory bills, which is what this save will store.
                    takenCards.put(realCard.getLong("id"), toStatus);
                }
            }
        }
        // The entity name is taken from the first bill and used to query all bill ids.
        Set<Long> releasedCardIds = getSavedCardIds(bills, bills[0].getDynamicObjectType().getName(), entryKey, cardField);
        // A card on both versions counts only as taken, so it is not released and then taken
        // again.
        releasedCardIds.removeAll(takenCards.keySet());
        // [DELETE, READY] gives READY, while [DELETE] alone gives DELETE.
        BizStatusEnum freeStatus = fromStatuses.stream().filter(v -> v != BizStatusEnum.DELETE).findFirst().orElse(BizStatusEnum.DELETE);
        // The clearance check runs only when DELETE is a possible source; otherwise every released
        // card goes to freeStatus.
        Set<Long> clearedCardIds = fromStatuses.contains(BizStatusEnum.DELETE) ? getFullyClearedCardIds(releasedCardIds) : new HashSet<>(0);
        Map<Long, BizStatusEnum> releasedCards = new HashMap<>(releasedCardIds.size());
        for (Long cardId : releasedCardIds) {
            // A fully cleared card returns to DELETE; any other card returns to freeStatus.
            releasedCards.put(cardId, clearedCardIds.contains(cardId) ? BizStatusEnum.DELETE : freeStatus);
        }
        // Releasing runs first and moves only cards still in toStatus; taking then moves cards
        // from any source status.
        updateCardBizStatus(releasedCards, EnumSet.of(toStatus));
        updateCardBizStatus(takenCards, EnumSet.copyOf(fromStatuses));
    }

    /**
     * 重启单删除后，全部清理重启（restarttype 为 "1"）的分录上的卡片回到清理单留下的状态：由 fromStatus 改为 toStatus
     * （已删除）。部分清理重启的卡片清理后本就是就绪，不动。
     *
     * @param restartBill 重启单，分录 restartentity，卡片字段 realcard
     * @param toStatus    清理单留下的状态
     * @param fromStatus  只改处于该状态的卡片
     */
    public static void update_clearRestartBill_DeleteBizStatus(DynamicObject restartBill, BizStatusEnum toStatus, BizStatusEnum fromStatus) {
        Map<Long, BizStatusEnum> cardId2Status = new HashMap<>();
        for (DynamicObject row : restartBill.getDynamicObjectCollection("restartentity")) {
            DynamicObject realCard = row.getDynamicObject("realcard");
            // Only full-clearing restarts ("1") are mapped; other rows and rows without a card are
            // skipped.
            if (realCard != null && "1".equals(row.getString("restarttype"))) {
                cardId2Status.put(realCard.getLong("id"), toStatus);
            }
        }
        updateCardBizStatus(cardId2Status, EnumSet.of(fromStatus));
    }

    /**
     * 已全部清理的卡片：有未结束的财务卡片，且它们都有清理期间
     */
    private static Set<Long> getFullyClearedCardIds(Set<Long> cardIds) {
        Set<Long> cleared = new HashSet<>();
        if (cardIds.isEmpty()) {
            return cleared;
        }
        Set<Long> notCleared = new HashSet<>();
        // Only open versions count, those whose endperiod is OPEN_END_PERIOD.
        for (DynamicObject finCard : QueryServiceHelper.query("fa_card_fin", Fa.comma("realcard", "clearperiod"),
                new QFilter[]{new QFilter("realcard", "in", cardIds), new QFilter("endperiod", "=", FaConstants.OPEN_END_PERIOD)})) {
            long cardId = finCard.getLong("realcard");
            // A clearperiod of 0 means that version has not been cleared.
            if (finCard.getLong("clearperiod") == 0L) {
                notCleared.add(cardId);
            } else {
                cleared.add(cardId);
            }
        }
        // A card with one cleared and one uncleared open version is not fully cleared. A card with
        // no open versions never enters the set.
        cleared.removeAll(notCleared);
        return cleared;
    }
}
