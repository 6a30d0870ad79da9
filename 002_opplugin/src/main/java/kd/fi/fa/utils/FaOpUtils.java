/*
 * Shared checks and card updates for asset bill operations. The check methods gather the master
 * ids of the cards on a bill's entries. They then ask FutureBizChecker, and queries on the same
 * bill type, which other bills hold or follow those cards. Depending on the method, they return an
 * error text or throw KDBizException listing sorted card and bill numbers. doOp and undoOp apply a
 * clearing bill to its financial and real cards on audit and reverse the same changes on unaudit,
 * with one sign deciding the direction.
 */
package kd.fi.fa.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;

/**
 * 资产业务单据操作的公共校验
 */
public class FaOpUtils {

    /**
     * 卡片是否可以做本单据的业务：卡片不能在其他未审核完成的单据上（业务变动记录 fa_busy_chg_record
     * 中其他单据的有效记录，单据状态不是已审核；以及同类单据中别的未审核单据）。不可操作时抛出异常，说明卡片和占用它的单据。
     * 本单据改的是实物、财务还是两者不论，任何单据都算，即 checkDoOperable(..., REAL_FIN_CHG)。
     *
     * @param bill      本单据
     * @param entryKey  卡片所在分录
     * @param cardPath  分录上实物卡片 masterid 的路径，如 realcard.masterid
     * @param entityKey 本单据的实体标识
     */
    public static void checkDoOperable(DynamicObject bill, String entryKey, String cardPath, String entityKey) {
        checkDoOperable(bill, entryKey, cardPath, entityKey, BusyTypeDetailEnum.REAL_FIN_CHG);
    }

    /**
     * 日期是否在组织各账簿的当前期间内（只比较年月日），见 FaBizUtils.isCurrentDate
     *
     * @param bill      单据
     * @param orgField  单据上核算组织字段
     * @param dateField 单据上业务日期字段
     * @return 当前期间不包含该日期的账簿名称，逗号分隔；都包含时为空字符串
     */
    public static String checkAssetBookDate(DynamicObject bill, String orgField, String dateField) {
        // The date is passed on without a null test, so how a missing date is judged is left to
        // FaBizUtils.isCurrentDate.
        Date date = bill.getDate(dateField);
        DynamicObjectCollection books = FaBizUtils.getAllBookByOrg(bill.getLong(Fa.id(orgField)));
        List<String> bookNames = new ArrayList<>(books.size());
        for (DynamicObject book : books) {
            if (!FaBizUtils.isCurrentDate(date, book)) {
                bookNames.add(book.getString("name"));
            }
        }
        // An org with no books gives an empty list and so the empty string, which the restart
        // audit validator treats as passing.
        return String.join(",", bookNames);
    }

    /**
     * 同 checkDoOperable(bill, entryKey, cardPath, entityKey)，但与本单据的业务明细类型不相交的变更单不算
     * （见 FutureBizChecker.getBillsOutOfSide）：如只改实物的单据不受只改财务的变更单占用。
     *
     * @param busyTypeDetail 本单据的业务明细类型
     */
    public static void checkDoOperable(DynamicObject bill, String entryKey, String cardPath, String entityKey, BusyTypeDetailEnum busyTypeDetail) {
        // No cards on the entries means nothing can be held, so no query is made.
        Set<Long> masterIds = getMasterIds(bill, entryKey, cardPath);
        if (masterIds.isEmpty()) {
            return;
        }
        Object billPk = bill.getPkValue();
        Set<Long> lockedMasterIds = new HashSet<>(16);
        Set<String> lockBills = new TreeSet<>();
        // Each record FutureBizChecker finds for these cards adds its card's master id and its
        // bill number.
        for (DynamicObject record : new FutureBizChecker(billPk, null, new HashSet<>(masterIds), null, busyTypeDetail)
                .findUnfinishedRecords()) {
            lockedMasterIds.add(record.getLong(FutureBizChecker.MASTER_ID));
            lockBills.add(record.getString("billno"));
        }
        // 同类单据中别的未审核单据上的卡片
        String sameEntityCardPath = Fa.dot(entryKey, cardPath);
        // A bill may come back in several rows; the TreeSet keeps each bill number once.
        DynamicObjectCollection others = QueryServiceHelper.query(entityKey, Fa.comma("id", "billno", sameEntityCardPath),
                new QFilter[]{new QFilter(sameEntityCardPath, "in", masterIds), new QFilter("billstatus", "!=", "C")});
        Set<Long> outOfSide = getBillsOutOfSide(entityKey, others, busyTypeDetail);
        for (DynamicObject other : others) {
            // Primary keys are compared as strings. A new bill with a null key matches no row, so
            // every row counts as another bill.
            boolean self = billPk != null && String.valueOf(billPk).equals(other.getString("id"));
            // The contains test keeps only the cards this bill carries, and bills out of side are
            // skipped.
            if (!self && masterIds.contains(other.getLong(sameEntityCardPath)) && !outOfSide.contains(other.getLong("id"))) {
                lockedMasterIds.add(other.getLong(sameEntityCardPath));
                lockBills.add(other.getString("billno"));
            }
        }
        if (lockedMasterIds.isEmpty()) {
            return;
        }
        // Card numbers and bill numbers are both sorted and joined with "、".
        throw new KDBizException(String.format(ResManager.loadKDString("资产编码[%1$s]存在未完成的业务[%2$s]，请先完成该业务。",
                "FaOpUtils_0", "fi-fa-opplugin", new Object[0]), String.join("、", getCardNumbers(lockedMasterIds)), String.join("、", lockBills)));
    }

    /**
     * 反审核前检查：单据上的卡片在单据业务日期之后不能再有其他单据的业务（业务变动记录中未删除的记录，
     * 与本单据的业务明细类型不相交的变更单不算，见 FutureBizChecker），有则抛出异常，列出卡片和这些单据。
     *
     * @param bill           本单据
     * @param entityKey      本单据的实体标识
     * @param entryKey       卡片所在分录，分录上的实物卡片字段为 realcard
     * @param busyTypeDetail 本单据的业务明细类型
     */
    public static void checkFutureBizWhenUnaudit4Change(DynamicObject bill, String entityKey, String entryKey, BusyTypeDetailEnum busyTypeDetail) {
        // The date field is looked up per entity type. A type without one, or a bill without a
        // date, skips the check.
        String dateField = AbstractBusyRecordServicePlugin.getBizDateField(entityKey);
        Date bizDate = dateField == null ? null : bill.getDate(dateField);
        // Unlike checkUndoOperable, this reads the master id through the realcard reference, so
        // the entries need no realcardmasterid.
        Set<Long> masterIds = getMasterIds(bill, entryKey, Fa.dot("realcard", "masterid"));
        if (bizDate == null || masterIds.isEmpty()) {
            return;
        }
        Set<Long> laterMasterIds = new HashSet<>(16);
        Set<String> laterBills = new TreeSet<>();
        // Only the change records are searched here; audited bills of the same type are not
        // queried.
        for (DynamicObject record : new FutureBizChecker(bill.getPkValue(), null, new HashSet<>(masterIds), bizDate, busyTypeDetail)
                .findLaterRecords()) {
            laterMasterIds.add(record.getLong(FutureBizChecker.MASTER_ID));
            laterBills.add(record.getString("billno"));
        }
        if (laterMasterIds.isEmpty()) {
            return;
        }
        throw new KDBizException(String.format(ResManager.loadKDString("资产编码[%1$s]存在后续业务[%2$s]，不允许反审核，请先处理后续业务。",
                "FaOpUtils_1", "fi-fa-opplugin", new Object[0]), String.join("、", getCardNumbers(laterMasterIds)), String.join("、", laterBills)));
    }

    /**
     * 分录上卡片的 masterid（为 0 的不算）
     */
    private static Set<Long> getMasterIds(DynamicObject bill, String entryKey, String masterIdPath) {
        // A HashSet, so a card on several entries is checked only once.
        Set<Long> masterIds = new HashSet<>(16);
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            long masterId = entry.getLong(masterIdPath);
            if (masterId != 0L) {
                masterIds.add(masterId);
            }
        }
        return masterIds;
    }

    /**
     * 这些卡片的编码，按编码排列
     */
    private static Set<String> getCardNumbers(Set<Long> masterIds) {
        Set<String> numbers = new TreeSet<>();
        // Queried by master id. The TreeSet lists each number once and sorts the numbers for the
        // message.
        for (DynamicObject card : QueryServiceHelper.query("fa_card_real", "number",
                new QFilter[]{new QFilter("masterid", "in", masterIds)})) {
            numbers.add(card.getString("number"));
        }
        return numbers;
    }

    /**
     * 同类单据中与本单据的业务明细类型不相交的单据（见 FutureBizChecker.getBillsOutOfSide）
     */
    private static Set<Long> getBillsOutOfSide(String entityKey, DynamicObjectCollection bills, BusyTypeDetailEnum busyTypeDetail) {
        // Collects the ids of the queried rows, without duplicates, and lets FutureBizChecker pick
        // out those that are out of side.
        Set<Long> billIds = new HashSet<>(bills.size());
        for (DynamicObject other : bills) {
            billIds.add(other.getLong("id"));
        }
        return FutureBizChecker.getBillsOutOfSide(entityKey, billIds, busyTypeDetail, false);
    }

    /**
     * 分录记下实物卡片的主数据id（realcardmasterid），取自分录上的实物卡片字段。
     *
     * @param bills         单据
     * @param entryKey      分录标识
     * @param realCardField 分录上实物卡片字段
     */
    public static void updateMasterIdByRealCard4Entries(DynamicObject[] bills, String entryKey, String realCardField) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                DynamicObject realCard = entry.getDynamicObject(realCardField);
                // A missing card stores 0, which getMasterIds skips, so such entries take no part
                // in checkUndoOperable.
                entry.set("realcardmasterid", realCard == null ? 0L : realCard.getLong("masterid"));
            }
        }
    }

    /**
     * 组织的账簿结构：须有已启用的主账簿，且已启用的账簿当前期间一致。
     *
     * @return 错误信息；没有问题时为 null
     */
    public static String checkAssetBookStruts(long orgId) {
        List<DynamicObject> books = FaBizUtils.getAsstBooksByOrg(orgId);
        // Only the first book is tested for ismainbook, so the check relies on getAsstBooksByOrg
        // listing the main book first. An empty list fails in the same way.
        if (books.isEmpty() || !books.get(0).getBoolean("ismainbook")) {
            return ResManager.loadKDString("组织没有已启用的主账簿，不能操作。", "FaOpUtils_10", "fi-fa-opplugin", new Object[0]);
        }
        // This runs only once a main book is found, so a caller gets at most one of the two
        // messages.
        if (!FaBizUtils.isSameCurPeriod(books)) {
            return ResManager.loadKDString("组织下各账簿的当前期间不一致，不能操作。", "FaOpUtils_11", "fi-fa-opplugin", new Object[0]);
        }
        return null;
    }

    /**
     * 反审核前校验：单据上的卡片在本单之后不能再有别的业务，即同类单据中业务日期更晚的已审核单据，
     * 或业务变动记录中业务日期更晚的别的单据（只比较年月日）。与本单的业务明细类型不相交的变更单不算
     * （见 FutureBizChecker）。不可反审核时抛出异常，说明后续业务的单据。
     *
     * @param bill       本单据
     * @param entityKey  本单据的实体标识
     * @param entryKey   卡片所在分录（分录上有 realcardmasterid）
     * @param typeDetail 本单据的业务明细类型
     */
    public static void checkUndoOperable(DynamicObject bill, String entityKey, String entryKey, BusyTypeDetailEnum typeDetail) {
        // Master ids come from realcardmasterid, which updateMasterIdByRealCard4Entries fills.
        Set<Long> masterIds = getMasterIds(bill, entryKey, "realcardmasterid");
        String dateField = AbstractBusyRecordServicePlugin.getBizDateField(entityKey);
        Date bizDate = dateField == null ? null : bill.getDate(dateField);
        // Without cards or a business date nothing can follow this bill, so the check passes.
        if (masterIds.isEmpty() || bizDate == null) {
            return;
        }
        String billPk = String.valueOf(bill.getPkValue());
        Set<String> laterBills = new TreeSet<>();
        // Reads only audited bills of the same type that carry one of these cards, together with
        // their business dates.
        DynamicObjectCollection sameEntityBills = QueryServiceHelper.query(entityKey, Fa.comma("id", "billno", dateField), new QFilter[]{
                new QFilter(Fa.dot(entryKey, "realcardmasterid"), "in", masterIds), new QFilter("billstatus", "=", "C")});
        Set<Long> outOfSide = getBillsOutOfSide(entityKey, sameEntityBills, typeDetail);
        for (DynamicObject row : sameEntityBills) {
            if (!billPk.equals(row.getString("id")) && !outOfSide.contains(row.getLong("id"))
                    && DateUtil.compareShortDate(row.getDate(dateField), bizDate) > 0) {
                laterBills.add(row.getString("billno"));
            }
        }
        // Later change records go into the same TreeSet, so a bill found by both searches is
        // listed once.
        for (DynamicObject record : new FutureBizChecker(bill.getPkValue(), null, new HashSet<>(masterIds), bizDate, typeDetail)
                .findLaterRecords()) {
            laterBills.add(record.getString("billno"));
        }
        if (!laterBills.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("卡片存在后续业务[%s]，请先反审核后续业务。",
                    "FaOpUtils_12", "fi-fa-opplugin", new Object[0]), String.join("、", laterBills)));
        }
    }

    /**
     * 审核：把单据的业务作用到卡片上。
     */
    public static void doOp(BeginOperationTransactionArgs e, String entityKey) {
        // Passes every bill of the operation; the entity key selects how the bills are applied.
        applyToCards(e.getDataEntities(), entityKey, true);
    }

    /**
     * 反审核：把审核时作用到卡片上的业务还原，卡片回到审核前的样子。
     */
    public static void undoOp(BeginOperationTransactionArgs e, String entityKey) {
        applyToCards(e.getDataEntities(), entityKey, false);
    }

    /**
     * Only clearing bills are handled; any other entity key throws before any card is loaded or
     * saved.
     */
    private static void applyToCards(DynamicObject[] bills, String entityKey, boolean audit) {
        if (!"fa_clearbill".equals(entityKey)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s没有对卡片的审核处理。",
                    "FaOpUtils_13", "fi-fa-opplugin", new Object[0]), entityKey));
        }
        for (DynamicObject bill : bills) {
            applyClearBill(bill, audit);
        }
    }

    /**
     * 清理单作用到卡片（审核）：
     * 全部清理的财务卡片记清理期间，实物卡片为已删除；部分清理的财务卡片减去清理原值、累计折旧、减值准备、
     * 预计净残值并重算净值、净额，数量大于 1 的实物卡片减去清理数量（同一卡片多个账簿的分录只减一次），实物卡片回到就绪。
     * 反审核反向处理：财务卡片清理期间清零或加回清理数值，实物卡片加回清理数量，状态回到清理中（全部、部分）。
     */
    private static void applyClearBill(DynamicObject bill, boolean audit) {
        // The sign is -1 on audit and +1 on unaudit, and every amount below goes through addTo
        // with it.
        int sign = audit ? -1 : 1;
        long clearPeriodId = bill.getLong(Fa.id("clearperiod"));
        Map<Long, DynamicObject> cardId2Entry = new LinkedHashMap<>(16);
        Map<Long, Boolean> cardId2ClearAll = new HashMap<>(16);
        Map<Long, DynamicObject> finId2Entry = new LinkedHashMap<>(16);
        for (DynamicObject entry : bill.getDynamicObjectCollection("detail_entry")) {
            long cardId = entry.getLong(Fa.id("realcard"));
            long finId = entry.getLong(Fa.id("fincard"));
            // Entries missing either card are skipped for both the financial and the real card
            // updates.
            if (cardId == 0L || finId == 0L) {
                continue;
            }
            // The first entry per real card supplies the quantities, so a card cleared in several
            // books has its quantity changed only once.
            cardId2Entry.putIfAbsent(cardId, entry);
            // Any clear-all entry of a real card makes the whole real card clear-all.
            cardId2ClearAll.merge(cardId, "1".equals(entry.getString("isclearall")), Boolean::logicalOr);
            // Keyed by financial card, so a later entry for the same financial card replaces the
            // earlier one.
            finId2Entry.put(finId, entry);
        }
        // A bill with no usable entry leaves all cards untouched and saves nothing.
        if (cardId2Entry.isEmpty()) {
            return;
        }
        DynamicObject[] finCards = BusinessDataServiceHelper.load(finId2Entry.keySet().toArray(),
                EntityMetadataCache.getDataEntityType("fa_card_fin"));
        for (DynamicObject finCard : finCards) {
            DynamicObject entry = finId2Entry.get(finCard.getLong("id"));
            // A clear-all financial card gets the clearing period on audit and 0 on unaudit. Its
            // amounts are left as they are.
            if ("1".equals(entry.getString("isclearall"))) {
                finCard.set("clearperiod", audit ? clearPeriodId : 0L);
            } else {
                // Example: an original value of 1000 with a cleared value of 400 becomes 600 on
                // audit and 1000 again on unaudit.
                addTo(finCard, "originalval", entry.getBigDecimal("assetvalue"), sign);
                addTo(finCard, "accumdepre", entry.getBigDecimal("addupdepre"), sign);
                addTo(finCard, "decval", entry.getBigDecimal("decval"), sign);
                addTo(finCard, "preresidualval", entry.getBigDecimal("preresidualval"), sign);
                // Net worth and net amount are recomputed by FinCardCalc after the four fields
                // change, so they follow the new values.
                DynamicObjectWrapper wrapper = new DynamicObjectWrapper(finCard);
                FinCardCalc.setNetWorth(wrapper);
                FinCardCalc.setNetAmount(wrapper);
            }
        }
        DynamicObject[] realCards = BusinessDataServiceHelper.load(cardId2Entry.keySet().toArray(),
                EntityMetadataCache.getDataEntityType("fa_card_real"));
        for (DynamicObject realCard : realCards) {
            long cardId = realCard.getLong("id");
            DynamicObject entry = cardId2Entry.get(cardId);
            // Clear-all real cards go to DELETE on audit and back to CLEAR_ALL on unaudit.
            if (Boolean.TRUE.equals(cardId2ClearAll.get(cardId))) {
                realCard.set("bizstatus", audit ? BizStatusEnum.DELETE.name() : BizStatusEnum.CLEAR_ALL.name());
            } else {
                BigDecimal assetQty = entry.getBigDecimal("assetqty");
                // The quantity changes only when the entry's asset quantity exceeds 1. With
                // quantity 5 and clear quantity 2, assetamount drops by 2 on audit and rises by 2
                // on unaudit, while a single-unit card keeps its amount.
                if (assetQty != null && assetQty.compareTo(BigDecimal.ONE) > 0) {
                    addTo(realCard, "assetamount", entry.getBigDecimal("clearqty"), sign);
                }
                realCard.set("bizstatus", audit ? BizStatusEnum.READY.name() : BizStatusEnum.CLEAR_PART.name());
            }
        }
        // Financial cards are saved before real cards, each batch in one call.
        SaveServiceHelper.save(finCards);
        SaveServiceHelper.save(realCards);
    }

    private static void addTo(DynamicObject card, String field, BigDecimal amount, int sign) {
        // A null amount leaves the field unchanged, and a null field value counts as zero.
        if (amount == null) {
            return;
        }
        BigDecimal current = FaCurrencyUtil.zeroIfNull(card.getBigDecimal(field));
        // Example: a current value of 100 with amount 30 and sign -1 gives 70; sign +1 gives 130.
        card.set(field, sign > 0 ? current.add(amount) : current.subtract(amount));
    }
}
