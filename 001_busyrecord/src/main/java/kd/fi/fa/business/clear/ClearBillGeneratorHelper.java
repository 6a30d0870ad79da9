/*
 * Backs a clear-bill check that blocks cards whose value was adjusted after the current period's
 * depreciation ran. getCardDepReAdjust collects, per book and card, the latest audit date of
 * audited change bills and impairment bills. checkDepAdjustAfterFinCardClear compares those dates
 * with the modify time of each book's depreciation summary and lists the failing asset numbers.
 * The first method's result is the second's input, and both build keys as depreUseId_masterId.
 */
package kd.fi.fa.business.clear;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 清理单生成、保存时的公共检查
 */
public class ClearBillGeneratorHelper {

    /**
     * 调整后须重新折旧的变更项目：原值、累计折旧、减值准备
     */
    private static final Set<String> VALUE_ADJUST_FIELDS = new HashSet<>(java.util.Arrays.asList(
            "fa_card_fin.originalval", "fa_card_fin.accumdepre", "fa_card_fin.decval"));

    /**
     * 清理单上的卡片在账簿当前期间做过的原值、累计折旧、减值准备调整（已审核的变更单、减值单）。
     *
     * @param clearBill 清理单
     * @return key 为"折旧用途id_实物卡片主id"，value 为最近一次调整的审核日期
     */
    public static Map<String, Date> getCardDepReAdjust(DynamicObject clearBill) {
        Map<String, Date> result = new HashMap<>(16);
        long orgId = clearBill.getLong(Fa.id("org"));
        Set<Long> masterIds = new HashSet<>(16);
        for (DynamicObject entry : clearBill.getDynamicObjectCollection("detail_entry")) {
            DynamicObject realCard = entry.getDynamicObject("realcard");
            if (realCard != null) {
                masterIds.add(realCard.getLong("masterid"));
            }
        }
        if (masterIds.isEmpty()) {
            return result;
        }
        // One pass per book of the org; each query is bounded by that book's dates or current
        // period.
        for (DynamicObject book : FaBizUtils.getAsstBooksByOrg(orgId)) {
            long depreUseId = book.getLong("depreuse");
            Date begin = book.getDate("begindate");
            Date end = book.getDate("enddate");
            // 变更单：本期变更日期，改了原值、累计折旧或减值准备
            String cardPath = Fa.dot("fieldentry", "realcard1", "masterid");
            // Matches only audited change bills (status C) dated within the book's
            // begindate..enddate, for the listed cards and this use, whose field row changes one
            // of the three value items.
            QFilter[] changeFilters = {new QFilter("org", "=", orgId), new QFilter("billstatus", "=", "C"),
                    new QFilter("changedate", ">=", begin), new QFilter("changedate", "<=", end),
                    new QFilter(cardPath, "in", masterIds),
                    new QFilter(Fa.dot("fieldentry", "depreuse1"), "=", depreUseId),
                    new QFilter(Fa.dot("fieldentry", "field"), "in", VALUE_ADJUST_FIELDS)};
            // Each result is one matching entry row, so a bill that changes several cards adds
            // several keys.
            for (DynamicObject row : QueryServiceHelper.query("fa_change_dept", Fa.comma("auditdate", cardPath), changeFilters)) {
                putLatest(result, depreUseId + "_" + row.getLong(cardPath), row.getDate("auditdate"));
            }
            // 减值单：本期减值
            String devalueCardPath = Fa.dot("changebillentry", "realcardmasterid");
            // Impairment bills match on the book's current period id instead of a date range.
            QFilter[] devalueFilters = {new QFilter("org", "=", orgId), new QFilter("billstatus", "=", "C"),
                    new QFilter("depreuse", "=", depreUseId), new QFilter("devalueperiod", "=", book.getLong("curperiod")),
                    new QFilter(devalueCardPath, "in", masterIds)};
            for (DynamicObject row : QueryServiceHelper.query("fa_asset_devalue", Fa.comma("auditdate", devalueCardPath), devalueFilters)) {
                putLatest(result, depreUseId + "_" + row.getLong(devalueCardPath), row.getDate("auditdate"));
            }
        }
        return result;
    }

    /**
     * 卡片在本期折旧之后又调整了原值、累计折旧或减值准备、但还没有重新折旧时，不能清理：
     * 本期折旧汇总（fa_depre_sum）的最后计提时间（modifytime）早于调整的审核日期即为此情形。
     * 本期还没有计提折旧的，清理时会一并计算，不受限制。
     *
     * @param clearBill 清理单
     * @param cardAdjust getCardDepReAdjust 的结果
     * @return 提示信息，没有问题时为空串
     */
    public static String checkDepAdjustAfterFinCardClear(DynamicObject clearBill, Map<String, Date> cardAdjust) {
        long orgId = clearBill.getLong(Fa.id("org"));
        // Books without a summary or modify time are left out of the map, so their cards never
        // fail the check.
        Map<Long, Date> depreUseId2DepreTime = new HashMap<>(4);
        List<DynamicObject> books = FaBizUtils.getAsstBooksByOrg(orgId);
        for (DynamicObject book : books) {
            DynamicObject depreSum = QueryServiceHelper.queryOne("fa_depre_sum", Fa.comma("id", "modifytime"),
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", book.getLong("depreuse")),
                            new QFilter("period", "=", book.getLong("curperiod"))});
            if (depreSum != null && depreSum.getDate("modifytime") != null) {
                depreUseId2DepreTime.put(book.getLong("depreuse"), depreSum.getDate("modifytime"));
            }
        }
        // Keeps bill order and lists each asset number once, even when several books flag it.
        Set<String> numbers = new LinkedHashSet<>(4);
        for (DynamicObject entry : clearBill.getDynamicObjectCollection("detail_entry")) {
            DynamicObject realCard = entry.getDynamicObject("realcard");
            if (realCard == null) {
                continue;
            }
            long depreUseId = entry.getLong(Fa.id("depreuse"));
            Date adjustDate = cardAdjust.get(depreUseId + "_" + realCard.getLong("masterid"));
            Date depreTime = depreUseId2DepreTime.get(depreUseId);
            // Example: depreciation run at 10:00 and change audited at 11:00 fails; audited at
            // 09:00 passes. Equal times pass.
            if (adjustDate != null && depreTime != null && depreTime.before(adjustDate)) {
                numbers.add(realCard.getString("number"));
            }
        }
        if (numbers.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("资产编码[%s]在本期折旧后调整了原值、累计折旧或减值准备，须重新计提折旧后才能清理。",
                "ClearBillGeneratorHelper_0", "fi-fa-business", new Object[0]), String.join(", ", numbers));
    }

    /**
     * Keeps the latest non-null date per key; an equal date leaves the stored one.
     */
    private static void putLatest(Map<String, Date> result, String key, Date date) {
        if (date == null) {
            return;
        }
        Date old = result.get(key);
        if (old == null || old.before(date)) {
            result.put(key, date);
        }
    }
}
