/*
 * Creates new period versions of financial cards. Either it copies initial cards into their asset
 * book's start period, or it splits an open version at a given period. copyFinCards selects the
 * source versions by query; in the initial case, getBookStartPeriods and getExistCopies find each
 * target period and any card already there to overwrite. Each copy takes every field but id from
 * its source, gets the target bizperiod and an optional new real card, and passes through the
 * caller's handler. Copies are saved after any source versions they closed.
 */
package kd.fi.fa.business.dao.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.common.util.Fa;

/**
 * 财务卡片（fa_card_fin）数据访问
 */
public class FaFinCardDaoImpl implements IFaFinCardDao {

    public static final String ENTITY_NAME = "fa_card_fin";
    /** 未结束的财务卡片的结束期间 */
    private static final long OPEN_END_PERIOD = FaConstants.OPEN_END_PERIOD;

    @Override
    public void copyFinCards(long periodId, Long depreUseId, Object[] realCardIds, IBizSetCardDataHandler handler,
                             Map<Object, Object> finCardId2NewId, Map<Object, Object> realCardId2NewId) {
        // A null or empty id list leaves nothing to copy.
        if (realCardIds == null || realCardIds.length == 0) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(5);
        // The ids may be card ids or master ids, so both columns are matched.
        filters.add(new QFilter("realcard", "in", realCardIds).or(new QFilter("realcardmasterid", "in", realCardIds)));
        filters.add(new QFilter("depreuse", "=", depreUseId));
        // Period 0 picks only initial cards. Any other period picks versions that began after
        // initialization, no later than that period, and are still open; for period 5, these are
        // versions with bizperiod 3 or 5 and an open end period.
        if (periodId == 0) {
            filters.add(new QFilter("bizperiod", "=", 0L));
        } else {
            filters.add(new QFilter("bizperiod", "!=", 0L));
            filters.add(new QFilter("bizperiod", "<=", periodId));
            filters.add(new QFilter("endperiod", "=", OPEN_END_PERIOD));
        }
        // Only ids are queried first; the full objects are then loaded by id so they can be
        // changed and saved.
        DynamicObjectCollection sourceIds = QueryServiceHelper.query(ENTITY_NAME, "id", filters.toArray(new QFilter[0]));
        if (sourceIds.isEmpty()) {
            return;
        }
        MainEntityType finCardType = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
        DynamicObject[] sources = BusinessDataServiceHelper.load(sourceIds.stream().map(v -> v.get("id")).toArray(), finCardType);

        // 初始化卡片复制到账簿的启用期间，已有的启用期间卡片被覆盖
        Map<Long, Long> book2StartPeriod = periodId == 0 ? getBookStartPeriods(sources) : new HashMap<>(0);
        // Both lookups serve only the initial case and stay empty otherwise.
        Map<String, DynamicObject> existCopies = periodId == 0 ? getExistCopies(sources, book2StartPeriod) : new HashMap<>(0);

        Set<String> fields = finCardType.getAllFields().keySet();
        List<DynamicObject> copies = new ArrayList<>(sources.length);
        List<DynamicObject> closedSources = new ArrayList<>(sources.length);
        for (DynamicObject source : sources) {
            // By default the copy belongs to the requested period; in the initial case the book's
            // start period replaces it.
            long targetPeriodId = periodId;
            DynamicObject copy = null;
            if (periodId == 0) {
                Long startPeriodId = book2StartPeriod.get(source.getLong(Fa.id("assetbook")));
                // A card whose book is missing from the lookup, or has a start period of 0, is
                // skipped and yields no copy.
                if (startPeriodId == null || startPeriodId == 0) {
                    continue;
                }
                targetPeriodId = startPeriodId;
                // Looked up by real card, depreciation use and start period, so a card already in
                // that period is reused rather than duplicated.
                copy = existCopies.get(copyKey(source, targetPeriodId));
            } else if (source.getLong(Fa.id("bizperiod")) == periodId) {
                // 该期间的版本直接处理
                copy = source;
            }
            if (copy == null) {
                copy = new DynamicObject(finCardType);
            }
            // Fields are copied before the source is closed below, so a new copy keeps the
            // source's real card and its open end period. A version already in the target period
            // is edited in place and skips this step.
            if (copy != source) {
                FaBaseDaoImpl.copyFields(fields, source, copy);
            }
            // Overrides the bizperiod copied from the source; for example, 3 becomes 5.
            copy.set(Fa.id("bizperiod"), targetPeriodId);
            Object newRealCardId = null;
            // The master id is tried first and then the card id, since the map may be keyed by
            // either.
            if (realCardId2NewId != null) {
                newRealCardId = realCardId2NewId.get(source.getLong("realcardmasterid"));
                if (newRealCardId == null) {
                    newRealCardId = realCardId2NewId.get(source.getLong(Fa.id("realcard")));
                }
            }
            // In the initial case only the copy moves to the new real card. In the split case the
            // source, not the copy, ends at this period (bizperiod 3 gets endperiod 5) and moves
            // to the new card. A version edited in place is never closed.
            if (periodId == 0 && newRealCardId != null) {
                copy.set(Fa.id("realcard"), newRealCardId);
            } else if (periodId != 0 && copy != source) {
                // 原版本到该期间结束，随实物卡片的备份留作历史
                source.set("endperiod", periodId);
                if (newRealCardId != null) {
                    source.set(Fa.id("realcard"), newRealCardId);
                }
                closedSources.add(source);
            }
            if (handler != null) {
                handler.setCardData(copy);
            }
            copies.add(copy);
        }
        // Only the initial case can end up here with nothing, when every source was skipped.
        if (copies.isEmpty()) {
            return;
        }
        // Closed originals are saved before the copies.
        if (!closedSources.isEmpty()) {
            SaveServiceHelper.save(closedSources.toArray(new DynamicObject[0]));
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }

    /**
     * Maps each distinct asset book of the cards to its start period; books that are not found are
     * absent, which makes their cards get skipped.
     */
    private Map<Long, Long> getBookStartPeriods(DynamicObject[] finCards) {
        Set<Long> bookIds = new HashSet<>(finCards.length);
        for (DynamicObject finCard : finCards) {
            bookIds.add(finCard.getLong(Fa.id("assetbook")));
        }
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", Fa.comma("id", "startperiod"),
                new QFilter[]{new QFilter("id", "in", bookIds)});
        Map<Long, Long> book2StartPeriod = new HashMap<>(books.size());
        for (DynamicObject book : books) {
            book2StartPeriod.put(book.getLong("id"), book.getLong("startperiod"));
        }
        return book2StartPeriod;
    }

    /**
     * 已有的启用期间卡片，key 为 实物卡片id_折旧用途id_期间id
     */
    private Map<String, DynamicObject> getExistCopies(DynamicObject[] finCards, Map<Long, Long> book2StartPeriod) {
        Set<Long> realCardIds = new HashSet<>(finCards.length);
        for (DynamicObject finCard : finCards) {
            realCardIds.add(finCard.getLong(Fa.id("realcard")));
        }
        // Not filtered by depreciation use, but the key built below includes it, so cards of
        // another use never match a lookup; the periods are the start periods of all the cards'
        // books.
        DynamicObjectCollection exists = QueryServiceHelper.query(ENTITY_NAME, "id", new QFilter[]{
                new QFilter("realcard", "in", realCardIds),
                new QFilter("bizperiod", "in", new HashSet<>(book2StartPeriod.values()))});
        Map<String, DynamicObject> copies = new HashMap<>(exists.size());
        if (exists.isEmpty()) {
            return copies;
        }
        DynamicObject[] existCards = BusinessDataServiceHelper.load(exists.stream().map(v -> v.get("id")).toArray(),
                EntityMetadataCache.getDataEntityType(ENTITY_NAME));
        for (DynamicObject existCard : existCards) {
            // Each existing card is keyed by its own bizperiod; if two share a key, the one loaded
            // later wins.
            copies.put(copyKey(existCard, existCard.getLong(Fa.id("bizperiod"))), existCard);
        }
        return copies;
    }

    /**
     * For example, real card 1001, depreciation use 2 and period 5 give the key 1001_2_5.
     */
    private static String copyKey(DynamicObject finCard, long periodId) {
        return finCard.getLong(Fa.id("realcard")) + "_" + finCard.getLong(Fa.id("depreuse")) + "_" + periodId;
    }
}
