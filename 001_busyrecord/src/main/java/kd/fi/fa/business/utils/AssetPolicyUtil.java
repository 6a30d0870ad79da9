/*
 * Looks up asset policy entries for asset categories, falling back to the nearest ancestor
 * category when a category has no entry of its own. Policies are loaded as lists of (category long
 * number, entry) pairs. Category ancestry is built by querying fa_assetcategory one level at a
 * time. getNearestEntry then walks each category's chain against a policy's pairs. getByBookAndCat
 * goes through the batch method, while getByAssetPolicyInfoAndCateLongNumber reuses the chain and
 * nearest-entry helpers on pairs the caller has already loaded.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.fa.common.util.Tuple;

/**
 * 资产政策（fa_depresystem 的 assetpolicy_entry，每行一个资产类别）
 */
public class AssetPolicyUtil {

    /**
     * 按资产政策和资产类别批量取资产政策分录。类别没有自己的分录时，取最近的上级类别的分录。
     *
     * @param depreSystemIds 资产政策
     * @param assetCatIds    资产类别
     * @return 资产政策id -> (资产类别id -> 资产政策分录)，每个资产政策都有一个（可能为空的）内层 Map
     */
    public static Map<Long, Map<Long, DynamicObject>> getByDepreSystemAndCatBatch(Set<Long> depreSystemIds, Set<Long> assetCatIds) {
        // Every requested policy id gets an inner map up front, so callers can chain
        // get(policy).get(cat) even when a policy has no entries or does not load.
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(depreSystemIds.size());
        for (Long depreSystemId : depreSystemIds) {
            result.put(depreSystemId, new HashMap<>(assetCatIds.size()));
        }
        // With no categories, the caller still gets the pre-filled empty inner maps rather than an
        // empty outer map.
        if (depreSystemIds.isEmpty() || assetCatIds.isEmpty()) {
            return result;
        }
        // Chains are built once and shared across all policies.
        Map<Long, List<Long>> catChains = getCatChains(assetCatIds);
        for (Map.Entry<Object, List<Tuple<String, DynamicObject>>> policyInfo
                : getAssetPolicyInfoByDepreSystemIds(depreSystemIds.toArray()).entrySet()) {
            // Keys come from the loaded policies' ids as Long, so they match the pre-filled keys.
            Map<Long, DynamicObject> catPolicy = result.get(policyInfo.getKey());
            for (Map.Entry<Long, List<Long>> catChain : catChains.entrySet()) {
                // Example: category 30 has parent 20 and grandparent 10, and the policy holds
                // entries only for 10 and 20; this yields the entry for 20. A category with no
                // match anywhere in its chain is left out of the inner map.
                DynamicObject entry = getNearestEntry(catChain.getValue(), policyInfo.getValue());
                if (entry != null) {
                    catPolicy.put(catChain.getKey(), entry);
                }
            }
        }
        return result;
    }

    /**
     * 账簿的资产政策（折旧体系）中适用于该资产类别的分录：类别没有自己的分录时，取最近的上级类别的分录。
     * 分录带出 assetcat、decpolicy（"1" 为不减值）、nodepre（不折旧）。
     *
     * @throws KDBizException 账簿不存在，或类别及其上级都没有分录
     */
    public static DynamicObject getByBookAndCat(Object assetBookId, Object assetCatId) {
        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", Fa.comma("id", "depresystem"),
                new QFilter[]{new QFilter("id", "=", assetBookId)});
        // A null category becomes 0, which skips the lookup and ends in the exception below. The
        // id is parsed from its text, so Long, Integer or numeric String ids all work.
        Long catId = assetCatId == null ? 0L : Long.valueOf(String.valueOf(assetCatId));
        if (book != null && catId != 0) {
            Long depreSystemId = book.getLong("depresystem");
            // Reuses the batch path with single-element sets. The pre-filled inner map makes the
            // chained get safe once the book has been found.
            DynamicObject entry = getByDepreSystemAndCatBatch(Collections.singleton(depreSystemId), Collections.singleton(catId))
                    .get(depreSystemId).get(catId);
            if (entry != null) {
                return entry;
            }
        }
        // Reached for a missing book, a null or zero category, or a category chain with no entry.
        throw new KDBizException(ResManager.loadKDString("资产类别在资产账簿的资产政策中未维护。",
                "AssetPolicyUtil_0", "fi-fa-business", new Object[0]));
    }

    /**
     * 政策分录中适用于该类别的分录：类别链（类别自身及其上级，由近到远）中第一个有分录的类别的分录；都没有时为 null
     */
    private static DynamicObject getNearestEntry(List<Long> catChain, List<Tuple<String, DynamicObject>> policyInfo) {
        // The outer loop runs over the chain, so the nearest category wins even when a farther
        // ancestor's entry comes first in the list.
        for (Long catId : catChain) {
            for (Tuple<String, DynamicObject> tuple : policyInfo) {
                if (tuple.item2.getLong(Fa.id("assetcat")) == catId) {
                    return tuple.item2;
                }
            }
        }
        return null;
    }

    /**
     * 每个类别自身及其上级类别（parent），由近到远
     */
    private static Map<Long, List<Long>> getCatChains(Set<Long> assetCatIds) {
        // Maps every loaded category, ancestors included, to its parent id, with 0 for a root.
        Map<Long, Long> parents = new HashMap<>(assetCatIds.size());
        Set<Long> toLoad = new HashSet<>(assetCatIds);
        // Loads one level per query: first the requested ids, then any parents not yet seen, until
        // a level brings no new parents. A deep category therefore costs one query per level.
        while (!toLoad.isEmpty()) {
            DynamicObjectCollection cats = QueryServiceHelper.query("fa_assetcategory", Fa.comma("id", "parent"),
                    new QFilter[]{new QFilter("id", "in", toLoad)});
            toLoad = new HashSet<>(cats.size());
            for (DynamicObject cat : cats) {
                long parentId = cat.getLong("parent");
                parents.put(cat.getLong("id"), parentId);
                // The containsKey check stops ids that are already mapped from being loaded again,
                // which also ends the loop if parents form a cycle.
                if (parentId != 0 && !parents.containsKey(parentId)) {
                    toLoad.add(parentId);
                }
            }
        }
        Map<Long, List<Long>> chains = new HashMap<>(assetCatIds.size());
        for (Long catId : assetCatIds) {
            List<Long> chain = new ArrayList<>(4);
            Long id = catId;
            // The walk stops at a root (0), at an id that never loaded (null from the map), or
            // when an id repeats. For example, 30→20→10→0 gives [30, 20, 10].
            while (id != null && id != 0 && !chain.contains(id)) {
                chain.add(id);
                id = parents.get(id);
            }
            chains.put(catId, chain);
        }
        return chains;
    }

    /**
     * 各资产政策的政策分录：资产政策id -> [(资产类别长编码, 政策分录)]
     */
    public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByDepreSystemIds(Object[] depreSystemIds) {
        // Keyed by each loaded policy's id as Long; a requested id that does not load simply has
        // no key.
        Map<Object, List<Tuple<String, DynamicObject>>> result = new HashMap<>(depreSystemIds.length * 2);
        if (depreSystemIds.length == 0) {
            return result;
        }
        DynamicObject[] depreSystems = BusinessDataServiceHelper.load(depreSystemIds,
                EntityMetadataCache.getDataEntityType("fa_depresystem"));
        for (DynamicObject depreSystem : depreSystems) {
            List<Tuple<String, DynamicObject>> tuples = new ArrayList<>();
            for (DynamicObject entry : depreSystem.getDynamicObjectCollection("assetpolicy_entry")) {
                DynamicObject assetCat = entry.getDynamicObject("assetcat");
                // Entries without a category are skipped, so they can never be matched.
                if (assetCat != null) {
                    tuples.add(new Tuple<>(assetCat.getString("longnumber"), entry));
                }
            }
            result.put(depreSystem.getLong("id"), tuples);
        }
        return result;
    }

    /**
     * 账簿所用资产政策的政策分录，按资产政策id分组：资产政策id -> [(资产类别长编码, 政策分录)]
     */
    public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByBookIds(List<Long> bookIds) {
        if (bookIds.isEmpty()) {
            return new HashMap<>(0);
        }
        // A set, so books that share a policy load it only once.
        Set<Object> depreSystemIds = new HashSet<>(bookIds.size());
        for (DynamicObject book : QueryServiceHelper.query("fa_assetbook", "depresystem",
                new QFilter[]{new QFilter("id", "in", bookIds)})) {
            depreSystemIds.add(book.getLong("depresystem"));
        }
        return getAssetPolicyInfoByDepreSystemIds(depreSystemIds.toArray());
    }

    /**
     * 长编码为 catLongNumber 的资产类别适用的政策分录：类别自己的分录，没有时取最近的上级类别的分录
     * （同 getByDepreSystemAndCatBatch）；类别不存在或都没有分录时为 null。
     */
    public static DynamicObject getByAssetPolicyInfoAndCateLongNumber(String catLongNumber, List<Tuple<String, DynamicObject>> assetPolicyInfo) {
        if (catLongNumber == null || assetPolicyInfo == null) {
            return null;
        }
        // An unknown long number returns null rather than throwing, unlike getByBookAndCat.
        DynamicObject cat = QueryServiceHelper.queryOne("fa_assetcategory", "id",
                new QFilter[]{new QFilter("longnumber", "=", catLongNumber)});
        if (cat == null) {
            return null;
        }
        long catId = cat.getLong("id");
        // The pairs' long numbers are not used for matching here; the category id chain is matched
        // against each entry's assetcat.
        return getNearestEntry(getCatChains(Collections.singleton(catId)).get(catId), assetPolicyInfo);
    }
}
