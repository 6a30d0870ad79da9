/*
 * Finds business change records (fa_busy_chg_record) left by other bills on the given cards, and
 * reports them as sorted "bill type number" text. Card ids are first mapped to master ids. Rows
 * are filtered by master id, not deleted, the optional org and any extra filter, then reduced to
 * one row per bill and card, with the checker's own bill dropped. Change bills are then looked up
 * by chtypedetail and dropped when they touch none of the sides being checked. The public checks
 * differ only in an extra query filter or in the date filter they apply afterwards.
 */
package kd.fi.fa.business.periodclose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 卡片后续业务检查：在业务变动记录（fa_busy_chg_record）中找其他单据在这些卡片上的业务。
 * 变更单只在其变更明细类型（chtypedetail）与所检查的卡片一侧相交时才算：
 * 本次业务的类型决定检查实物、财务或两侧，从财务卡片发起（setFromFin）时只检查财务一侧。
 * 其他单据（清理、拆分、合并、调拨、减值、重启等）总是同时影响实物和财务卡片。
 */
public class FutureBizChecker {

    private static final String CHANGE_BILL = "fa_change_dept";

    /** 业务记录行上卡片的 masterid */
    public static final String MASTER_ID = Fa.dot("entryentity", "realcardmasterid");

    private final Object billPk;
    private final Object orgId;
    private final Set<Object> realCardPks;
    private final Date bizDate;
    private final BusyTypeDetailEnum busyTypeDetail;
    /**
     * Defaults to false. Every query method reads it, so it must be set before the call it should
     * affect.
     */
    private boolean fromFin;

    /**
     * @param billPk         本单据，其自身的记录不算；可为空
     * @param orgId          核算组织，为空时不限
     * @param realCardPks    实物卡片 id（任一版本）或 masterid
     * @param bizDate        check：只算业务日期晚于它的业务；checkWhenun：只算在它之后创建的单据。为空时都算
     * @param busyTypeDetail 本次业务影响的卡片类型
     */
    public FutureBizChecker(Object billPk, Object orgId, Set<Object> realCardPks, Date bizDate,
                            BusyTypeDetailEnum busyTypeDetail) {
        this.billPk = billPk;
        this.orgId = orgId;
        this.realCardPks = realCardPks;
        this.bizDate = bizDate;
        this.busyTypeDetail = busyTypeDetail;
    }

    /**
     * 从财务卡片发起：只影响实物卡片的变更不算后续业务
     */
    public void setFromFin(boolean fromFin) {
        this.fromFin = fromFin;
    }

    /**
     * 业务日期晚于 bizDate 的其他业务，描述为单据类型和编号；没有时为空
     */
    public Optional<String> check() {
        return describe(findLaterRecords());
    }

    /**
     * 业务日期晚于 bizDate（只比较年月日；没有业务日期的记录也算）的其他业务记录。每行是一张单据在一张卡片上的记录：
     * billentityname、billid、billno、busydate、billcreatetime，卡片的 masterid 在 MASTER_ID。
     */
    public List<DynamicObject> findLaterRecords() {
        List<DynamicObject> records = findRecords();
        // Compares the day only: a record on the same day as bizDate is dropped and one on the
        // next day is kept. Records without a busydate are kept, and nothing is dropped when
        // bizDate is null.
        records.removeIf(v -> bizDate != null && v.getDate("busydate") != null
                && DateUtil.compareShortDate(v.getDate("busydate"), bizDate) <= 0);
        return records;
    }

    /**
     * 未完成（单据未审核）的其他业务记录，不论业务日期；每行同 findLaterRecords
     */
    public List<DynamicObject> findUnfinishedRecords() {
        // Adds only the status filter; bizDate is not used here.
        return findRecords(new QFilter("billstatus", "!=", "C"));
    }

    /**
     * 反审核、删除时：在 bizDate 之后创建的其他单据的业务；没有时为空
     */
    public Optional<String> checkWhenun() {
        List<DynamicObject> records = findRecords();
        // Compares full timestamps, so a bill created exactly at bizDate is dropped. A row with no
        // create time is kept.
        records.removeIf(v -> bizDate != null && v.getDate("billcreatetime") != null
                && !v.getDate("billcreatetime").after(bizDate));
        return describe(records);
    }

    /**
     * 这些卡片上其他单据的有效业务记录（每张单据在每张卡片上一条），去掉与所检查的卡片一侧不相交的变更单
     */
    private List<DynamicObject> findRecords(QFilter... extraFilters) {
        List<DynamicObject> records = new ArrayList<>();
        // A null or empty card set returns an empty list without any query.
        if (realCardPks == null || realCardPks.isEmpty()) {
            return records;
        }
        Set<Object> masterIds = getMasterIds();
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter(MASTER_ID, "in", masterIds));
        filters.add(new QFilter("isdelete", "=", Boolean.FALSE));
        if (orgId != null) {
            filters.add(new QFilter("org", "=", orgId));
        }
        filters.addAll(Arrays.asList(extraFilters));
        DynamicObjectCollection rows = QueryServiceHelper.query("fa_busy_chg_record",
                Fa.comma("billentityname", "billid", "billno", "busydate", "billcreatetime", MASTER_ID),
                filters.toArray(new QFilter[0]));
        Map<String, DynamicObject> billCards = new LinkedHashMap<>(rows.size());
        Set<Long> changeBillIds = new HashSet<>();
        for (DynamicObject row : rows) {
            // The own bill is matched by the string form of its pk against billid. Rows whose
            // master id is outside the computed set are skipped as well.
            if (billPk != null && String.valueOf(billPk).equals(row.getString("billid"))
                    || !masterIds.contains(row.getLong(MASTER_ID))) {
                continue;
            }
            // The key joins entity, bill id and master id, so a bill with several records on one
            // card counts once. The LinkedHashMap keeps the query order.
            billCards.putIfAbsent(row.getString("billentityname") + "_" + row.getString("billid") + "_" + row.getLong(MASTER_ID), row);
            if (CHANGE_BILL.equals(row.getString("billentityname"))) {
                changeBillIds.add(row.getLong("billid"));
            }
        }
        // Only change bill ids are passed; when there are none, getBillsOutOfSide returns without
        // a query.
        Set<Long> outOfSide = getBillsOutOfSide(CHANGE_BILL, changeBillIds, busyTypeDetail, fromFin);
        for (DynamicObject row : billCards.values()) {
            // Bills other than change bills always pass. Change bills pass unless they are out of
            // side.
            if (!CHANGE_BILL.equals(row.getString("billentityname")) || !outOfSide.contains(row.getLong("billid"))) {
                records.add(row);
            }
        }
        return records;
    }

    /**
     * 同一实体的这些单据中，与本次业务所检查的卡片一侧不相交的单据：只有变更单（fa_change_dept）会不相交，
     * 即其变更明细类型（chtypedetail）影响的一侧与 busyTypeDetail 影响的一侧没有交集；fromFin 时本次只检查财务一侧。
     * 其他单据总是同时影响实物和财务卡片，结果为空。
     *
     * @param entityName     单据的实体标识
     * @param billIds        单据id
     * @param busyTypeDetail 本次业务影响的卡片类型，为空时按两侧
     * @param fromFin        是否从财务卡片发起
     */
    public static Set<Long> getBillsOutOfSide(String entityName, Set<Long> billIds, BusyTypeDetailEnum busyTypeDetail, boolean fromFin) {
        Set<Long> outOfSide = new HashSet<>();
        // Any entity other than fa_change_dept, or an empty id set, gives an empty result.
        if (!CHANGE_BILL.equals(entityName) || billIds.isEmpty()) {
            return outOfSide;
        }
        Set<BusyTypeDetailEnum> checkedSides = sides(busyTypeDetail);
        // Example: a null busyTypeDetail checks both sides, and fromFin narrows that to FIN_CHG. A
        // change bill with REAL_CHG detail is then out of side, while one with FIN_CHG or an
        // unrecognized detail stays.
        if (fromFin) {
            checkedSides.retainAll(sides(BusyTypeDetailEnum.FIN_CHG));
        }
        Map<Long, String> bill2Detail = new HashMap<>(billIds.size());
        for (DynamicObject bill : QueryServiceHelper.query(CHANGE_BILL, Fa.comma("id", "chtypedetail"),
                new QFilter[]{new QFilter("id", "in", billIds)})) {
            bill2Detail.put(bill.getLong("id"), bill.getString("chtypedetail"));
        }
        for (Long billId : billIds) {
            // A bill missing from the query, or whose chtypedetail matches no enum value, maps to
            // null. sides treats null as both sides, so such a bill is never out of side.
            Set<BusyTypeDetailEnum> billSides = sides(valueOf(bill2Detail.get(billId)));
            billSides.retainAll(checkedSides);
            if (billSides.isEmpty()) {
                outOfSide.add(billId);
            }
        }
        return outOfSide;
    }

    /**
     * 一种类型影响的卡片一侧：REAL_CHG 或 FIN_CHG；类型不明时按两侧
     */
    private static Set<BusyTypeDetailEnum> sides(BusyTypeDetailEnum detail) {
        // Any other value, including null, counts as both sides.
        if (detail == BusyTypeDetailEnum.REAL_CHG || detail == BusyTypeDetailEnum.FIN_CHG) {
            return EnumSet.of(detail);
        }
        return EnumSet.of(BusyTypeDetailEnum.REAL_CHG, BusyTypeDetailEnum.FIN_CHG);
    }

    private static BusyTypeDetailEnum valueOf(String value) {
        for (BusyTypeDetailEnum detail : BusyTypeDetailEnum.values()) {
            // Matches on the enum's stored value; a null or unknown value falls through to null.
            if (detail.getValue().equals(value)) {
                return detail;
            }
        }
        return null;
    }

    /**
     * 卡片的 masterid；不是实物卡片 id 的按 masterid 本身
     */
    private Set<Object> getMasterIds() {
        Set<Object> masterIds = new HashSet<>(realCardPks.size());
        Set<Object> found = new HashSet<>(realCardPks.size());
        for (DynamicObject card : QueryServiceHelper.query("fa_card_real", Fa.comma("id", "masterid"),
                new QFilter[]{new QFilter("id", "in", realCardPks)})) {
            long masterId = card.getLong("masterid");
            // A card with master id 0 uses its own id as its master id.
            masterIds.add(masterId == 0 ? card.getLong("id") : masterId);
            found.add(card.getLong("id"));
        }
        for (Object pk : realCardPks) {
            // Ids that are not found as real cards are taken to be master ids themselves. Each pk
            // goes through its string form into a Long, and null entries are skipped.
            Long id = pk == null ? null : Long.valueOf(String.valueOf(pk));
            if (id != null && !found.contains(id)) {
                masterIds.add(id);
            }
        }
        return masterIds;
    }

    private static Optional<String> describe(List<DynamicObject> records) {
        if (records.isEmpty()) {
            return Optional.empty();
        }
        Set<String> bills = new TreeSet<>();
        for (DynamicObject record : records) {
            String entityName = record.getString("billentityname");
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
            // Falls back to the entity name when the metadata or its display name is missing.
            String billName = type == null || type.getDisplayName() == null ? entityName : type.getDisplayName().getLocaleValue();
            bills.add(billName + " " + record.getString("billno"));
        }
        // The TreeSet sorts and deduplicates, so a bill on several cards is listed once. Entries
        // are joined with a full-width comma.
        return Optional.of(String.join("，", bills));
    }
}
