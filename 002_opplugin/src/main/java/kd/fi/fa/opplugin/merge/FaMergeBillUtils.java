/*
 * Helpers for merge bills that walk every in-entry and its nested out-entries. One helper collects
 * the physical card ids that the validators use. Another sets the merge period from the merge
 * date. A third snapshots the financial cards' original value, impairment and residual value into
 * each entry. The package-level period lookup feeds the period-business validators.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.model.CompFieldsValuesPo;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;

/**
 * description: 资产合并单工具类
 * <p>
 * A merge bill has one in-entry per depreciation use (inentryentity: the card the others merge
 * into, with its financial card of that use) and, under each in-entry, the out-entries
 * (outentryentity: the cards merged away, with their financial cards of that use).
 */
public class FaMergeBillUtils {

    private static final String IN_ENTRY = "inentryentity";
    private static final String OUT_ENTRY = "outentryentity";

    /**
     * 合并单中引用的实物卡片id：转入卡片与全部转出卡片
     */
    public static Set<Long> getMergeBillRealCardIds(DynamicObject mergeBill) {
        // A set is used, so a card that appears in several in-entries, or as both in-card and
        // out-card, is counted once.
        Set<Long> realCardIds = new HashSet<>(16);
        DynamicObjectCollection inEntries = mergeBill.getDynamicObjectCollection(IN_ENTRY);
        for (DynamicObject inEntry : inEntries) {
            addCardId(realCardIds, inEntry.getDynamicObject("inrealcard"));
            for (DynamicObject outEntry : inEntry.getDynamicObjectCollection(OUT_ENTRY)) {
                addCardId(realCardIds, outEntry.getDynamicObject("outrealcard"));
            }
        }
        return realCardIds;
    }

    private static void addCardId(Set<Long> cardIds, DynamicObject card) {
        // An entry with no card selected adds nothing.
        if (card != null) {
            cardIds.add(card.getLong("id"));
        }
    }

    /**
     * 按合并日期设置合并期间：组织主账簿期间类型下包含合并日期的期间，找不到时清空
     */
    public static void updateMergePeriod(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            Date mergeDate = bill.getDate("mergedate");
            long orgId = bill.getLong(Fa.id("org"));
            // A missing date or org skips the lookup and gives 0. Like a 0 from the lookup, this
            // writes null and leaves the field empty.
            long periodId = mergeDate == null || orgId == 0L ? 0L : PeriodUtil.getMainBookBizPeriodPK(orgId, mergeDate);
            bill.set("mergeperiod", periodId == 0L ? null : periodId);
        }
    }

    /**
     * 记下转入、转出分录财务卡片当前的原值、减值准备、预计净残值（incompfieldsv、outcompfieldsv），
     * 供之后与卡片对比。分录没有财务卡片或卡片已不存在时清空。
     */
    public static void processMergeBillCompField(DynamicObject bill) {
        DynamicObjectCollection inEntries = bill.getDynamicObjectCollection(IN_ENTRY);
        // All financial card ids are gathered first, so the current values come from one query
        // instead of one query per entry.
        Set<Long> finCardIds = new HashSet<>(16);
        for (DynamicObject inEntry : inEntries) {
            addCardId(finCardIds, inEntry.getDynamicObject("infincard"));
            for (DynamicObject outEntry : inEntry.getDynamicObjectCollection(OUT_ENTRY)) {
                addCardId(finCardIds, outEntry.getDynamicObject("outfincard"));
            }
        }
        Map<Long, String> finCardId2CompFields = new HashMap<>(finCardIds.size());
        // An empty id set skips the query, and every entry then gets null.
        if (!finCardIds.isEmpty()) {
            for (DynamicObject finCard : QueryServiceHelper.query("fa_card_fin",
                    Fa.comma("id", "originalval", "decval", "preresidualval"),
                    new QFilter[]{new QFilter("id", "in", finCardIds)})) {
                CompFieldsValuesPo po = new CompFieldsValuesPo(CompFieldsValuesPo.STYLE_CLEAR,
                        finCard.getBigDecimal("originalval"), finCard.getBigDecimal("decval"),
                        finCard.getBigDecimal("preresidualval"));
                // Each card's three amounts are packed into one string with the clear style and
                // stored under the card id.
                finCardId2CompFields.put(finCard.getLong("id"), CompFieldsValuesUtils.convert(po));
            }
        }
        for (DynamicObject inEntry : inEntries) {
            inEntry.set("incompfieldsv", getCompFields(finCardId2CompFields, inEntry.getDynamicObject("infincard")));
            for (DynamicObject outEntry : inEntry.getDynamicObjectCollection(OUT_ENTRY)) {
                outEntry.set("outcompfieldsv", getCompFields(finCardId2CompFields, outEntry.getDynamicObject("outfincard")));
            }
        }
    }

    private static String getCompFields(Map<Long, String> finCardId2CompFields, DynamicObject finCard) {
        // A card the query did not return has no key, so it yields null and the entry's snapshot
        // is cleared.
        return finCard == null ? null : finCardId2CompFields.get(finCard.getLong("id"));
    }

    /**
     * 合并期间（id、开始日期、结束日期）：单据上的合并期间，未设置时取合并日期所在的主账簿期间；都没有时为null
     */
    static DynamicObject getMergePeriod(DynamicObject mergeBill) {
        // The stored period comes first. The date-based lookup runs only when no period is stored
        // and a merge date exists, and a 0 from both gives null.
        long periodId = mergeBill.getLong(Fa.id("mergeperiod"));
        if (periodId == 0L && mergeBill.getDate("mergedate") != null) {
            periodId = PeriodUtil.getMainBookBizPeriodPK(mergeBill.getLong(Fa.id("org")), mergeBill.getDate("mergedate"));
        }
        if (periodId == 0L) {
            return null;
        }
        // Only id, begindate and enddate are read, which is all the validators' period filters
        // use.
        return QueryServiceHelper.queryOne("bd_period", Fa.comma("id", "begindate", "enddate"),
                new QFilter[]{new QFilter("id", "=", periodId)});
    }
}
