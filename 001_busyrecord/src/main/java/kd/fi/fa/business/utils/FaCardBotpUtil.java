/*
 * Keeps rows in t_botp_billtracker that link physical asset cards (the source) to financial asset
 * cards (the target). repairBotp reads the given financial cards. It sends cards whose bizperiod
 * is 0 on to the period copies that share their physical card and depreciation use. It then reads
 * which links already exist and batch-inserts only the missing ones. The two delete methods remove
 * tracker rows by target table id and bill id; deleteBotp4InitFinCard first narrows the ids to
 * cards whose bizperiod is 0. All SQL goes through the sys route.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 实物卡片与财务卡片之间的 botp 关联（t_botp_billtracker：来源为实物卡片，目标为财务卡片），
 * 以及按目标单据删除关联
 */
public class FaCardBotpUtil {

    /**
     * Route for the t_botp_billtracker table; every query and batch in this class uses it.
     */
    private static final DBRoute SYS = DBRoute.of("sys");
    private static final String REAL_CARD = "fa_card_real";
    private static final String FIN_CARD = "fa_card_fin";

    /**
     * 为这些财务卡片补上缺少的 实物卡片 -> 财务卡片 关联；初始化财务卡片（bizperiod 为 0）的关联补在其复制出的期间卡片上
     */
    public static void repairBotp(Object[] finCardIds) {
        // Null or empty input returns before any query is made.
        if (finCardIds == null || finCardIds.length == 0) {
            return;
        }
        DynamicObjectCollection finCards = QueryServiceHelper.query(FIN_CARD, Fa.comma("id", "realcard", "depreuse", "bizperiod"),
                new QFilter[]{new QFilter("id", "in", finCardIds)});
        // 目标财务卡片 id -> 实物卡片 id
        Map<Long, Long> fin2Real = new HashMap<>(finCards.size());
        // Keys have the form "realcard_depreuse", so physical card 7 with use 2 gives "7_2"; a
        // copy matches only when both ids agree.
        Set<String> initKeys = new HashSet<>(finCards.size());
        Set<Long> initRealCardIds = new HashSet<>(finCards.size());
        for (DynamicObject finCard : finCards) {
            // A card with bizperiod 0 never gets a link itself; only the copies found below are
            // put into fin2Real in its place.
            if (finCard.getLong("bizperiod") == 0) {
                initKeys.add(finCard.getLong("realcard") + "_" + finCard.getLong("depreuse"));
                initRealCardIds.add(finCard.getLong("realcard"));
            } else {
                fin2Real.put(finCard.getLong("id"), finCard.getLong("realcard"));
            }
        }
        if (!initRealCardIds.isEmpty()) {
            DynamicObjectCollection copies = QueryServiceHelper.query(FIN_CARD, Fa.comma("id", "realcard", "depreuse"),
                    new QFilter[]{new QFilter("realcard", "in", initRealCardIds), new QFilter("bizperiod", "!=", 0L)});
            for (DynamicObject copy : copies) {
                if (initKeys.contains(copy.getLong("realcard") + "_" + copy.getLong("depreuse"))) {
                    fin2Real.put(copy.getLong("id"), copy.getLong("realcard"));
                }
            }
        }
        // With nothing to link, for example only init cards that have no copies, the metadata and
        // tracker queries are skipped.
        if (fin2Real.isEmpty()) {
            return;
        }
        // Table ids stand for the entities in the tracker's fstableid and fttableid columns.
        long realTableId = EntityMetadataCache.loadTableDefine(REAL_CARD, REAL_CARD).getTableId();
        long finTableId = EntityMetadataCache.loadTableDefine(FIN_CARD, FIN_CARD).getTableId();
        SqlBuilder sb = new SqlBuilder();
        sb.append("SELECT ftbillid, fsbillid FROM t_botp_billtracker WHERE fttableid = ? AND fstableid = ?", finTableId, realTableId);
        sb.appendIn(" AND ftbillid", fin2Real.keySet().toArray());
        // Existing links are stored as "target_source" keys so that a pair already present is not
        // inserted again.
        Set<String> linked = new HashSet<>(fin2Real.size());
        try (DataSet links = DB.queryDataSet("FaCardBotpUtil.repairBotp", SYS, sb)) {
            for (Row link : links) {
                linked.add(link.getLong("ftbillid") + "_" + link.getLong("fsbillid"));
            }
        }
        // One timestamp is shared by every row inserted in this call.
        Date now = new Date();
        List<Object[]> params = new ArrayList<>(fin2Real.size());
        for (Map.Entry<Long, Long> entry : fin2Real.entrySet()) {
            // A physical card id of 0 means there is no source, so no link is made. The key
            // includes the source, so a target linked only to another source still gets a new row.
            if (entry.getValue() != 0 && !linked.contains(entry.getKey() + "_" + entry.getValue())) {
                params.add(new Object[]{DB.genGlobalLongId(), entry.getKey(), finTableId, entry.getValue(), realTableId, now});
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(SYS, "INSERT INTO t_botp_billtracker (fid, ftbillid, fttableid, fsbillid, fstableid, fcreatetime) VALUES (?, ?, ?, ?, ?, ?)", params);
        }
    }

    /**
     * 删除以初始化财务卡片（bizperiod 为 0）为目标的关联
     */
    public static void deleteBotp4InitFinCard(Object[] finCardIds) {
        if (finCardIds == null || finCardIds.length == 0) {
            return;
        }
        DynamicObjectCollection initCards = QueryServiceHelper.query(FIN_CARD, "id",
                new QFilter[]{new QFilter("id", "in", finCardIds), new QFilter("bizperiod", "=", 0L)});
        if (initCards.isEmpty()) {
            return;
        }
        long finTableId = EntityMetadataCache.loadTableDefine(FIN_CARD, FIN_CARD).getTableId();
        List<Object> initCardIds = new ArrayList<>(initCards.size());
        for (DynamicObject initCard : initCards) {
            initCardIds.add(initCard.getLong("id"));
        }
        deleteBotpByTarget(finTableId, initCardIds);
    }

    /**
     * 删除以这些单据（表 targetTableId 中的 id）为目标的 botp 关联
     */
    public static void deleteBotpByTarget(long targetTableId, List<Object> targetBillIds) {
        // Each target id becomes one DELETE parameter row. targetBillIds must not be null because
        // size() is called on it.
        List<Object[]> params = new ArrayList<>(targetBillIds.size());
        for (Object targetBillId : targetBillIds) {
            params.add(new Object[]{targetTableId, targetBillId});
        }
        DB.executeBatch(SYS, "DELETE FROM t_botp_billtracker WHERE fttableid = ? AND ftbillid = ?", params);
    }
}
