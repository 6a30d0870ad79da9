/*
 * Helpers for change bills (fa_change_dept) whose field entries hold "cardEntity.field" names.
 * They classify a bill as a physical change, a financial change or both from those names, and test
 * the entries against a set of item codes. They also find physical-change bills dated after a
 * given day for given cards, sharing one filter builder, and through the voucher tracker find
 * which of those bills already have vouchers. The remaining methods list must-input change items,
 * test values for emptiness, build the item lists for the main and other book entries, and load
 * the financial card version valid in each book's current period.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.change.ChangeTypeItem;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.common.util.Fa;

/**
 * 变更单（fa_change_dept）工具。字段分录 fieldentry 的 field 存放 “卡片实体.字段”。
 */
public class FaChangeBillUtil {

    /**
     * Entity key of the change bill, queried by the future-change methods.
     */
    private static final String CHANGE_BILL = "fa_change_dept";
    /**
     * Prefix that marks a field entry as a physical card field; any other non-empty field counts
     * as financial.
     */
    private static final String REAL_CARD = "fa_card_real";

    /**
     * 变更明细类型：字段分录只改实物卡片字段为实物变更，只改财务卡片字段为财务变更，两者都有（或没有分录）为实物及财务变更。
     */
    public static BusyTypeDetailEnum getChangeTypeDetail(DynamicObjectCollection fieldEntry) {
        boolean real = false;
        boolean fin = false;
        for (DynamicObject row : fieldEntry) {
            String field = row.getString("field");
            // Blank rows are skipped, so an entry made only of blank rows gives REAL_FIN_CHG, the
            // same as an empty entry.
            if (field == null || field.isEmpty()) {
                continue;
            }
            // One "fa_card_real." row together with one row of another entity sets both flags, and
            // the method returns REAL_FIN_CHG.
            if (field.startsWith(REAL_CARD + ".")) {
                real = true;
            } else {
                fin = true;
            }
        }
        if (real && !fin) {
            return BusyTypeDetailEnum.REAL_CHG;
        }
        if (fin && !real) {
            return BusyTypeDetailEnum.FIN_CHG;
        }
        return BusyTypeDetailEnum.REAL_FIN_CHG;
    }

    /**
     * 字段分录中是否有变更项目（字段名，不含卡片实体）在给定集合中。
     */
    public static boolean checkChangeItemIn(DynamicObjectCollection fieldEntry, Set<String> itemNumbers) {
        for (DynamicObject row : fieldEntry) {
            String field = row.getString("field");
            // The item code is the text after the first dot, so "a.b" gives "b". A field without a
            // dot makes indexOf return -1, and the whole string is compared.
            if (field != null && itemNumbers.contains(field.substring(field.indexOf('.') + 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 这些卡片上变更日期晚于 endDate 的实物变更单中，已生成凭证（ai_daptracker 以其为来源单据）的单据编号。
     */
    public static Set<String> getGenVoucherChangeBillNo(Long orgId, Date endDate, Set<Long> realCardIds) {
        Set<String> billNos = new HashSet<>();
        // Map of bill id to billno for future physical change bills; an empty card set returns an
        // empty map without a query.
        Map<Long, String> futureBills = queryFutureRealChangeBills(orgId, endDate, realCardIds, "billno");
        if (futureBills.isEmpty()) {
            return billNos;
        }
        for (DynamicObject tracker : QueryServiceHelper.query("ai_daptracker", "sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", "in", futureBills.keySet())})) {
            // A bill can have several tracker rows, and the set keeps each bill number only once.
            billNos.add(futureBills.get(tracker.getLong("sourcebillid")));
        }
        return billNos;
    }

    /**
     * 有变更日期晚于 endDate 的实物变更单的卡片编码。
     *
     * @param realId2Number 实物卡片id -> 卡片编码
     */
    public static Set<String> checkhaveFutureRealChangeBill(Long orgId, Date endDate, Map<Long, String> realId2Number) {
        Set<String> numbers = new HashSet<>();
        if (realId2Number.isEmpty()) {
            return numbers;
        }
        // Path to the card in the field entry; the query returns one row per entry row, so one
        // bill can yield several cards.
        String cardPath = Fa.dot("fieldentry", "realcard1");
        for (DynamicObject row : QueryServiceHelper.query(CHANGE_BILL, cardPath,
                futureRealChangeFilters(orgId, endDate, realId2Number.keySet()))) {
            // Entry rows for cards that are not in the input map return null here and are skipped.
            String number = realId2Number.get(row.getLong(cardPath));
            if (number != null) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    private static Map<Long, String> queryFutureRealChangeBills(Long orgId, Date endDate, Set<Long> realCardIds, String field) {
        Map<Long, String> result = new HashMap<>();
        if (realCardIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query(CHANGE_BILL, Fa.comma("id", field),
                futureRealChangeFilters(orgId, endDate, realCardIds))) {
            // Rows repeat once per matching entry row, so put keeps one billno per bill id.
            result.put(row.getLong("id"), row.getString(field));
        }
        return result;
    }

    /**
     * Filters on the same org, a change date strictly after endDate, the physical-change detail
     * type and a field entry on one of the cards. A bill dated exactly endDate is not included.
     */
    private static QFilter[] futureRealChangeFilters(Long orgId, Date endDate, Set<Long> realCardIds) {
        return new QFilter[]{new QFilter("org", "=", orgId), new QFilter("changedate", ">", endDate),
                new QFilter("chtypedetail", "=", BusyTypeDetailEnum.REAL_CHG.getValue()),
                new QFilter(Fa.dot("fieldentry", "realcard1"), "in", realCardIds)};
    }

    /**
     * 必录的变更项目（fa_change_item.mustinput）的编码。
     */
    public static List<String> hasMustField() {
        List<String> numbers = new ArrayList<>();
        // Only items whose mustinput is true are listed; the order is whatever the query returns.
        for (DynamicObject item : QueryServiceHelper.query("fa_change_item", "number",
                new QFilter[]{new QFilter("mustinput", "=", Boolean.TRUE)})) {
            numbers.add(item.getString("number"));
        }
        return numbers;
    }

    /**
     * 值是否为空：null、空白文本、空的基础资料（主键 0）、空集合。
     */
    public static boolean checkEmptyField(Object value) {
        if (value == null) {
            return true;
        }
        // Text counts as empty when it is only whitespace, so "  " returns true.
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        // Only a Long zero counts as empty; an Integer 0 or another numeric type falls through to
        // false.
        if (value instanceof Long) {
            return (Long) value == 0L;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            // A base data object with no pk, or with a pk equal to Long 0, counts as empty; a pk
            // of another type, such as Integer 0, does not.
            return pk == null || Long.valueOf(0L).equals(pk);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        // Any other type, including Boolean or a BigDecimal zero, counts as filled.
        return false;
    }

    /**
     * 变动项目在各变动分录上的取值方式。主账簿分录（main_changebillentry，前缀 m_）含全部项目，
     * 其他账簿分录（other_changebillentry，前缀 o_）只含财务卡片的项目；分录上的变动前、后字段为
     * 前缀 + bef_/aft_ + 项目编码。项目按主键排序。
     */
    public static Map<String, List<ChangeTypeItem>> getAllChangeTypeItems(Set<DynamicObject> changeItems) {
        // The items are copied so that sorting does not change the caller's set; sorting by id
        // gives the same order on every call.
        List<DynamicObject> items = new ArrayList<>(changeItems);
        items.sort(Comparator.comparingLong(v -> v.getLong("id")));
        List<ChangeTypeItem> mainItems = new ArrayList<>(items.size());
        List<ChangeTypeItem> otherItems = new ArrayList<>(items.size());
        for (DynamicObject item : items) {
            String number = item.getString("number");
            String topic = item.getString("topic");
            mainItems.add(new ChangeTypeItem(number, topic, Arrays.asList("m_bef_" + number, "m_aft_" + number)));
            // Items whose topic is the physical card entity appear only in the main entry. An item
            // "abc" on another topic gets m_bef_abc/m_aft_abc and also o_bef_abc/o_aft_abc.
            if (!REAL_CARD.equals(topic)) {
                otherItems.add(new ChangeTypeItem(number, topic, Arrays.asList("o_bef_" + number, "o_aft_" + number)));
            }
        }
        // Both keys are always present, and the other-entry list may be empty.
        Map<String, List<ChangeTypeItem>> result = new HashMap<>(2);
        result.put("main_changebillentry", mainItems);
        result.put("other_changebillentry", otherItems);
        return result;
    }

    /**
     * 实物卡片在各账簿当前期间有效的财务卡片（bizperiod <= 当前期间 < endperiod），
     * 键为 “实物卡片主数据id_折旧用途id”。只取 realCardMap 中有的实物卡片。
     *
     * @param selectFields 带出的财务卡片字段，为空时带出全部字段
     */
    public static Map<String, DynamicObject> getFinCardByRealAndBook(Set<Long> realMasterIds, Map<Object, DynamicObject> realCardMap,
                                                                     Collection<DynamicObject> assetBooks, String selectFields) {
        // Capacity allows one card per master per book; Math.max keeps it at the master count when
        // there are no books.
        Map<String, DynamicObject> result = new HashMap<>(FaUtils.getInitialCapacity43(realMasterIds.size() * Math.max(1, assetBooks.size())));
        Set<Long> masterIds = new HashSet<>(realMasterIds.size());
        for (Long masterId : realMasterIds) {
            // Masters missing from realCardMap are dropped; if none remain, no query is made.
            if (realCardMap.containsKey(masterId)) {
                masterIds.add(masterId);
            }
        }
        if (masterIds.isEmpty()) {
            return result;
        }
        for (DynamicObject book : assetBooks) {
            // Each book uses its own current period and depreciation use, so each query can return
            // different versions.
            long curPeriodId = book.getLong(Fa.id("curperiod"));
            QFilter[] filters = {new QFilter("realcardmasterid", "in", masterIds),
                    new QFilter("depreuse", "=", book.getLong(Fa.id("depreuse"))),
                    FaFinCardUtil.getValidInPeriodFilter(curPeriodId)};
            DynamicObject[] finCards;
            // When selectFields is null, full objects are loaded by id. Otherwise only the listed
            // fields are loaded, plus realcardmasterid and depreuse, which the map key needs.
            if (selectFields == null) {
                Object[] ids = QueryServiceHelper.query("fa_card_fin", "id", filters).stream().map(v -> v.get("id")).toArray();
                finCards = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("fa_card_fin"));
            } else {
                finCards = BusinessDataServiceHelper.load("fa_card_fin", Fa.comma(selectFields, "realcardmasterid", "depreuse"), filters);
            }
            for (DynamicObject finCard : finCards) {
                // The key is "masterId_depreuseId". A later card with the same key, for example
                // from another book with the same depreciation use, replaces the earlier one.
                result.put(finCard.getLong("realcardmasterid") + "_" + finCard.getLong(Fa.id("depreuse")), finCard);
            }
        }
        return result;
    }
}
