/*
 * Runs the submit-time checks for asset restart bills (重启单) and blocks a bill whose cards have
 * conflicting business around the restart date. validate walks each bill in the batch, records
 * per-bill errors through addErrorMessage, and collects the full-clear restart lines of every bill
 * by organization. After the loop, checkNumberRepeat compares those cards' asset numbers and card
 * bill numbers against live cards of the same organization. A missing main asset book or a
 * duplicate number throws KDBizException, which stops the whole batch rather than flagging one
 * bill. The period-range helpers (checkAftPartClearReStartBiz, checkBill and the check*Bill
 * queries) all return bill-number sets through getCheckResultBillNoSet.
 */
package kd.fi.fa.opplugin.restartrealbill.validators;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.restartrealbill.utils.CommonCheckUtils;

/**
 * 提交校验器
 */
public class FaReStartRealBillSubmitValidator extends AbstractValidator {
    /**
     * Passed as the first argument of every QueryServiceHelper.query call that takes five
     * arguments here. getExistsEffectDepChangeBillNo and getBusyChgRecord use the three-argument
     * overload without it.
     */
    private static final String ALGO_KEY = "kd.fi.fa.opplugin.restartrealbill.validators.FaReStartRealBillSubmitValidator";

    /**
     * Checks run in a fixed order for each bill: future business, then main book lookup, then
     * depreciation adjustment and clear bill in the restart period, then the line split, then the
     * depreciation summary, then business between partial clear and restart. Checks across bills
     * run only once all bills are processed.
     */
    @Override
    public void validate() {
        // Collects the full-clear restart lines of every bill in this batch, grouped by
        // organization id. Two bills of the same org therefore end up in one list, so
        // checkNumberRepeat can see all of that org's cards at once.
        Map<Long, List<DynamicObject>> orgId2AllClearReStartDynObjListMap = new HashMap<>(16);
        // Caches the main asset book per organization for the whole batch, so several bills of one
        // org query the book only once.
        Map<Long, DynamicObject> orgId2MainBookMap = new HashMap<>(10);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject reStartRealBill = dataEntity.getDataEntity(); // 重启单
            DynamicObject orgDynObj = reStartRealBill.getDynamicObject("org"); // 财务组织
            Long orgId = orgDynObj.getLong("id"); // 组织id
            String orgName = orgDynObj.getString("name"); // 组织名称
            String reStartRealBillNo = reStartRealBill.getString("billno"); // 本次重启单单据编号
            Date reStartDate = reStartRealBill.getDate("restartdate"); // 本次重启单的重启日期
            DynamicObjectCollection reStartEntity = reStartRealBill.getDynamicObjectCollection("restartentity"); // 重启单的重启分录
            // Collects the values read through Fa.id("realcard") for every restart line, so
            // duplicate cards collapse into one entry. The element type is Object because the set
            // goes straight into FutureBizChecker and into QFilter "in" conditions.
            Set<Object> realCardMasterIds = reStartEntity.stream().map(dynObj -> dynObj.getLong(Fa.id("realcard")))
                .collect(Collectors.toSet()); // 卡片基础id集合

            // Runs before the main book lookup and does not depend on it. Its error is added to
            // this bill even when a later step throws.
            checkFutureBiz(orgId, reStartDate, realCardMasterIds, dataEntity);

            // 取组织的主账簿来校验，按组织缓存
            DynamicObject mainAssetBookDynObj = orgId2MainBookMap.get(orgId);
            // Only a non-null book is put into the cache. On a cache miss the book is loaded with
            // just the depreuse and periodtype fields, which are the only two read below.
            if (Objects.isNull(mainAssetBookDynObj)) {
                mainAssetBookDynObj = FaBizUtils.getAsstBookByOrg(orgId, Fa.comma("depreuse", "periodtype"));
                if (Objects.nonNull(mainAssetBookDynObj)) {
                    orgId2MainBookMap.put(orgId, mainAssetBookDynObj);
                }
            }

            // Throwing here stops validation of every remaining bill in the batch, not just this
            // one, because no main book means no period type to map the restart date to a period.
            if (Objects.isNull(mainAssetBookDynObj)) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("%s未设置主账簿。", "FaReStartRealBillSubmitValidator_3", "fi-fa-opplugin",
                        new Object[0]), orgName));
            }

            // The period type of the main book decides which period calendar turns dates into
            // periods. This applies both to the restart date here and to clear dates in
            // checkAftPartClearReStartBiz.
            long periodTypeId = mainAssetBookDynObj.getLong("periodtype"); // 期间类型id
            //重启单的重启日期对应的期间
            DynamicObject reStartPeriod = PeriodUtil.getPeriodFullObjByDate(reStartDate, periodTypeId);
            // The restart period id scopes both the depreciation-adjustment check and the
            // period-based clear-bill check that follow.
            Long reStartPeriodId = reStartPeriod.getLong("id");
            long depUseId = mainAssetBookDynObj.getLong("depreuse"); // 折旧用途
            // The depreciation use comes from the organization's main book, so only adjustment
            // bills of that use are matched.
            checkDepAdjust(orgId, depUseId, reStartPeriodId, realCardMasterIds, dataEntity);// 重启单的重启日期下已经存在折旧调整，重启失败，返回错误信息

            // 重启单的重启日期对应的期间存在清理单进行重启的资产，重启失败，返回错误信息
            checkClearBill(orgId, reStartPeriodId, realCardMasterIds, dataEntity);

            // 全清重启的分录
            List<DynamicObject> allClearReStartDynObjList = new ArrayList<>(reStartEntity.size());
            // 部分清理的分录
            Map<Long, String> partClearRealCardId2NumberMap = new HashMap<>(16);
            // Holds, per partial-clear card, the earliest business date among the original
            // clear-bill details on this bill's lines. Together with the number map it drives
            // checkOtherBiz.
            Map<Long, Date> partClearRealCardId2BizDateMap = new HashMap<>(16);
            // Splits the bill's lines. Type "1" lines go to the full-clear list. Every other
            // value, including an empty one, is handled as a partial-clear line keyed by card id.
            for (DynamicObject entityDynObj : reStartEntity) {
                String reStartType = entityDynObj.getString("restarttype");
                // 1-全清重启
                if ("1".equals(reStartType)) {
                    // Full-clear lines are only gathered here. Their duplicate-number check waits
                    // for checkNumberRepeat, after every bill in the batch has been seen.
                    allClearReStartDynObjList.add(entityDynObj);
                    continue;
                }

                DynamicObject realCardDyn = entityDynObj.getDynamicObject("realcard");
                // The card id is obtained by parsing the primary key's string form, so the key
                // must print as a decimal long.
                Long realCardId = Long.parseLong(realCardDyn.getPkValue().toString());
                String realCardAssetNumber = realCardDyn.getString("number");
                // If one card appears on several lines, the number is simply overwritten with the
                // same card's number.
                partClearRealCardId2NumberMap.put(realCardId, realCardAssetNumber);
                // Reads the business date from the referenced clear-bill detail object of this
                // line.
                Date partClearBizDate = entityDynObj.getDynamicObject("clearbilldetailid").getDate("bizdate");
                Date earliestBizDate = partClearRealCardId2BizDateMap.get(realCardId);
                if (Objects.isNull(earliestBizDate)) { // 放内存里的是原清理单的最早业务日期
                    partClearRealCardId2BizDateMap.put(realCardId, partClearBizDate);
                    continue;
                }
                // Keeps the smaller date. For example, if the map holds 10 March and this line's
                // detail is dated 5 March, compareTo returns a positive value and 5 March replaces
                // it. A 12 March date would leave 10 March in place.
                if (earliestBizDate.compareTo(partClearBizDate) > 0) {
                    partClearRealCardId2BizDateMap.put(realCardId, partClearBizDate);
                }
            }

            // 折旧汇总校验
            String checkResult = CommonCheckUtils.checkDepSum(orgId, reStartRealBillNo, reStartDate);
            // checkDepSum returns null when the check passes. Any non-null string is taken as the
            // error text for this bill.
            if (checkResult != null) {
                addErrorMessage(dataEntity, checkResult);
            }

            // 部分清理重启：原清理单到重启日期之间不得有其他业务单据
            this.checkOtherBiz(partClearRealCardId2NumberMap, partClearRealCardId2BizDateMap, reStartRealBill,
                dataEntity);

            // 全清重启的重启分录
            if (allClearReStartDynObjList.size() > 0) {
                // The first bill of an org stores its own list object in the map, and later bills
                // of the same org append their lines to that same list.
                List<DynamicObject> orgAllClearReStartDynObjList = orgId2AllClearReStartDynObjListMap.get(orgId);
                if (Objects.isNull(orgAllClearReStartDynObjList)) {
                    orgId2AllClearReStartDynObjListMap.put(orgId, allClearReStartDynObjList);
                } else {
                    orgAllClearReStartDynObjList.addAll(allClearReStartDynObjList);
                }
            }
        }

        // Runs once for the whole batch and throws on the first organization that has a duplicate
        // number.
        this.checkNumberRepeat(orgId2AllClearReStartDynObjListMap);
    }

    /**
     * 部分清理重启中，原清理单重启到重启单，不能夹杂有其他单据
     * 
     * @param partClearRealCardId2NumberMap
     * @param partClearRealCardId2BizDateMap
     * @param reStartRealBill
     * @param dataEntity
     */
    private void checkOtherBiz(Map<Long, String> partClearRealCardId2NumberMap,
        Map<Long, Date> partClearRealCardId2BizDateMap, DynamicObject reStartRealBill, ExtendedDataEntity dataEntity) {
        // With no partial-clear lines there is nothing to compare, so the busy-change-record
        // queries are skipped entirely.
        if (Objects.isNull(partClearRealCardId2NumberMap) || partClearRealCardId2NumberMap.isEmpty()) {
            return;
        }

        Date reStartDate = reStartRealBill.getDate("restartdate");
        // Dotted path to the card master id in the busy-change-record entry, used as the card
        // filter in getBusyChgRecord.
        String realCardIdField = Fa.dot("entryentity", "realcardmasterid");

        DynamicObjectCollection reStartEntity = reStartRealBill.getDynamicObjectCollection("restartentity");
        // Gathers the clear-bill ids of every restart line, full-clear lines included. This is so
        // the original clear bills being restarted are not reported as business in between.
        Set<Long> reStartEntityClearBillIdSet = new HashSet<>(reStartEntity.size());
        for (DynamicObject dynObj : reStartEntity) {
            // The cast assumes the clear bill's primary key is a Long. Any other key type fails
            // with ClassCastException.
            Long reStartEntityClearBillId = (Long)dynObj.getDynamicObject("clearbillid").getPkValue();
            reStartEntityClearBillIdSet.add(reStartEntityClearBillId);
        }

        // Handles each partial-clear card separately, using that card's earliest original clear
        // date as the lower bound of the search window.
        partClearRealCardId2BizDateMap.forEach((partClearRealCardId, bizDate) -> {
            Map<String, Map<Long, String>> billEntityName2BillIdBillNoMap =
                getBusyChgRecord(reStartDate, realCardIdField, partClearRealCardId,
                    DateUtil.getDateFormat(bizDate, Boolean.FALSE));
            // Inside a forEach lambda, return only skips to the next card; it does not leave
            // checkOtherBiz.
            if (billEntityName2BillIdBillNoMap.isEmpty()) {
                return;
            }
            Set<String> billSet = new HashSet<>(billEntityName2BillIdBillNoMap.size());
            billEntityName2BillIdBillNoMap.forEach((billEntityName, billId2BillNoMap) -> {
                // The entity's localized display name prefixes the bill numbers in the message,
                // for example "<name>:B1，B2".
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntityName);
                LocaleString displayName = dataEntityType.getDisplayName();

                Set<Long> billIdSet = billId2BillNoMap.keySet();
                // A change bill counts only if it touches a depreciation-initial item, which is
                // decided by a second query in getExistsEffectDepChangeBillNo.
                if ("fa_change_dept".equals(billEntityName)) { // 变更单需要判断是否影响折旧
                    Set<String> existsEffectDepChangeBillNo = this.getExistsEffectDepChangeBillNo(billIdSet);
                    if (existsEffectDepChangeBillNo.size() > 0) {
                        String allBillNo = String.join("，", existsEffectDepChangeBillNo);
                        billSet.add(displayName.getLocaleValue() + ":" + allBillNo);
                    }
                } else if ("fa_clearbill".equals(billEntityName)) { // 清理单
                    // 排除正在操作的原清理单
                    billIdSet.removeAll(reStartEntityClearBillIdSet);
                    // Removing ids through keySet() also removes those entries from
                    // billId2BillNoMap itself, since a HashMap keySet is a live view. So the
                    // lookup below only sees the clear bills that are not being restarted.
                    Set<String> clearBillNoSet = new HashSet<>(billIdSet.size());
                    for (Long clearBillId : billIdSet) {
                        // getClearBillNo can return null if the id is absent. The ids here come
                        // from the map's own keys, so each lookup finds its entry.
                        String clearBillNo = getClearBillNo(billId2BillNoMap, clearBillId);
                        clearBillNoSet.add(clearBillNo);
                    }

                    if (clearBillNoSet.size() > 0) {
                        String allBillNo = String.join("，", clearBillNoSet);
                        billSet.add(displayName.getLocaleValue() + ":" + allBillNo);
                    }
                } else {
                    // Every other entity type found in the records is reported as-is, with all of
                    // its bill numbers.
                    String allBillNo = String.join("，", billId2BillNoMap.values());
                    billSet.add(displayName.getLocaleValue() + ":" + allBillNo);
                }
            });
            // billSet is formatted through its toString, so the message lists the entries inside
            // square brackets, in no fixed order.
            if (billSet.size() > 0) {
                String number = partClearRealCardId2NumberMap.get(partClearRealCardId);
                String errorMsg =
                    String.format(ResManager.loadKDString("资产编码：%1$s，部分清理和重启之间存在如下业务单据：%2$s，重启失败。",
                        "FaReStartRealBillSubmitValidator_14", "fi-fa-opplugin", new Object[0]),
                        number, billSet);
                addErrorMessage(dataEntity, errorMsg);
            }
        });
    }

    /**
     * Finds a bill number by scanning the map's entries for an equal key, and returns null when no
     * key matches.
     */
    private String getClearBillNo(Map<Long, String> billId2BillNoMap, Long clearBillId) {
        for (Map.Entry<Long, String> entry : billId2BillNoMap.entrySet()) {
            if (Objects.equals(clearBillId, entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * 获取变更单中存在影响折旧影响项的单据编号集合
     *
     * @param changeBillIdSet
     * 
     * @return
     */
    private Set<String> getExistsEffectDepChangeBillNo(Set<Long> changeBillIdSet) {
        // Returns the bill numbers of those given change bills that have at least one field entry
        // whose field is in FaChangeItem.SYS_INIT_DEPRE_ITEM. Change bills touching only other
        // items are left out.
        List<QFilter> qFilterList = new ArrayList<>(2);
        QFilter idFilter = new QFilter("id", "in", changeBillIdSet);
        QFilter fieldFilter = new QFilter(Fa.dot("fieldentry", "field"), "in", FaChangeItem.SYS_INIT_DEPRE_ITEM);
        qFilterList.add(idFilter);
        qFilterList.add(fieldFilter);

        DynamicObjectCollection dynObjCollection =
            QueryServiceHelper.query("fa_change_dept", "billno", qFilterList.toArray(new QFilter[] {}));

        Set<String> billNoSet = new HashSet<>(dynObjCollection.size());
        if (dynObjCollection.size() > 0) {
            for (DynamicObject dynObj : dynObjCollection) {
                billNoSet.add(dynObj.getString("billno"));
            }
        }
        return billNoSet;
    }

    /**
     * 获取重启日期到原清理单业务日期之间的所有业务数据
     * 
     * @param reStartDate
     * @param realCardIdField
     * @param partClearRealCardId 卡片Id
     * @param bizDate 清理单（原清理单，非重启单清理单）的最早业务日期
     * 
     * @return billentityname -> billId2BillNoMap
     */
    private Map<String, Map<Long, String>> getBusyChgRecord(Date reStartDate, String realCardIdField,
        Long partClearRealCardId, Date bizDate) {
        // Both date bounds are strict. A record dated exactly on the original clear date or
        // exactly on the restart date falls outside the window, and records marked deleted are
        // ignored.
        QFilter[] filters = {new QFilter(realCardIdField, "=", partClearRealCardId),
            new QFilter("busydate", ">", bizDate), new QFilter("busydate", "<", reStartDate),
            new QFilter("isdelete", "=", Boolean.FALSE)};
        String selectFields = Fa.comma("billentityname", "billid", "billno");
        DynamicObjectCollection dynamicObjectCollection =
            QueryServiceHelper.query("fa_busy_chg_record", selectFields, filters);
        // Groups the query rows by entity name. Each entity maps to its own bill-id-to-bill-number
        // map, created the first time that entity name is seen.
        Map<String, Map<Long, String>> result = new HashMap<>(dynamicObjectCollection.size());
        for (DynamicObject dynObj : dynamicObjectCollection) {
            String billEntityName = dynObj.getString("billentityname");
            Map<Long, String> billId2BillNoMap = result.get(billEntityName);
            if (Objects.isNull(billId2BillNoMap)) {
                billId2BillNoMap = new HashMap<>(16);
                result.put(billEntityName, billId2BillNoMap);
            }
            // Several records for one bill id collapse into a single entry, with the last bill
            // number read kept.
            billId2BillNoMap.put(dynObj.getLong("billid"), dynObj.getString("billno"));
        }
        return result;
    }

    /**
     * 部分清理重启的校验，本次清理单的清理期间到重启期间之间不允许有变更、清理、拆分、合并、减值、调拨、重启单据
     * 
     * @param faReStartRealBill
     * @param reStartPeriod
     * @param periodTypeId
     * @param orgId
     * @param partClearReStartDynObjList
     * @param dataEntity
     */
    private void checkAftPartClearReStartBiz(DynamicObject faReStartRealBill, DynamicObject reStartPeriod,
        long periodTypeId, Long orgId, List<DynamicObject> partClearReStartDynObjList, ExtendedDataEntity dataEntity) {
        // Groups partial-clear lines by the period of their clear bill's clear date. The grouped
        // cards are then searched, in checkBill, for other bills between that period's start and
        // the end of the restart period.
        if (Objects.isNull(partClearReStartDynObjList) || partClearReStartDynObjList.isEmpty()) {
            return;
        }
        int containerInitCnt = partClearReStartDynObjList.size();
        Map<Long, Set<Long>> clearBillClearPeriodId2RealCardIdSetMap = new HashMap<>(containerInitCnt);
        Map<Long, DynamicObject> clearBillClearPeriodId2PeriodDynObjMap = new HashMap<>(containerInitCnt);
        Set<Long> partClearBillIdSet = new HashSet<>(containerInitCnt);
        for (DynamicObject dynObj : partClearReStartDynObjList) {
            // The clear-bill ids of these lines are collected so that checkClearBill can exclude
            // the clear bills being restarted.
            partClearBillIdSet.add(dynObj.getLong(Fa.id("clearbillid")));
            DynamicObject realCardDynObj = dynObj.getDynamicObject("realcard");
            long realCardId = realCardDynObj.getLong("id");
            // 清理单的清理日期
            Date clearBillClearDate = dynObj.getDate("clearbillid.cleardate");
            // The clear date is mapped to a period with the same period type as the restart date,
            // so both ends of the window use one calendar.
            DynamicObject period = PeriodUtil.getPeriodFullObjByDate(clearBillClearDate, periodTypeId);
            long periodId = period.getLong("id");
            // Lines whose clear dates fall in the same period put the same period object again, so
            // each period id maps to one entry.
            clearBillClearPeriodId2PeriodDynObjMap.put(periodId, period);
            // Example: cards 7 and 8 cleared in period P1 and card 9 in P2 give {P1:[7,8],
            // P2:[9]}. Each period then runs its own set of queries.
            Set<Long> realCardIdSet = clearBillClearPeriodId2RealCardIdSetMap.get(periodId);
            if (Objects.isNull(realCardIdSet)) {
                realCardIdSet = new HashSet<>(16);
                realCardIdSet.add(realCardId);
                clearBillClearPeriodId2RealCardIdSetMap.put(periodId, realCardIdSet);
            } else {
                realCardIdSet.add(realCardId);
            }
        }

        String reStartRealBillNo = faReStartRealBill.getString("billno");

        this.checkBill(reStartRealBillNo, orgId, reStartPeriod, partClearBillIdSet, clearBillClearPeriodId2RealCardIdSetMap,
            clearBillClearPeriodId2PeriodDynObjMap, dataEntity);
    }

    private void checkBill(String reStartRealBillNo, Long orgId, DynamicObject reStartPeriod, Set<Long> partClearBillIdSet,
        Map<Long, Set<Long>> clearBillClearPeriodId2RealCardIdSetMap,
        Map<Long, DynamicObject> clearBillClearPeriodId2PeriodDynObjMap, ExtendedDataEntity dataEntity) {
        // An empty grouping means no partial-clear lines, so no queries run and no message is
        // added.
        if (Objects.isNull(clearBillClearPeriodId2RealCardIdSetMap) || clearBillClearPeriodId2RealCardIdSetMap.isEmpty()) {
            return;
        }
        // Each window runs from the begin date of a clear period to the end date of the restart
        // period, both inclusive. Devalue bills are matched by period id instead of by date.
        Date reStartLastDate = reStartPeriod.getDate("enddate");
        long reStartPeriodId = reStartPeriod.getLong("id");
        Set<Map.Entry<Long, Set<Long>>> entries = clearBillClearPeriodId2RealCardIdSetMap.entrySet();
        Set<String> existChangeBillNoSet = new HashSet<>(16);
        Set<String> existClearBillNoSet = new HashSet<>(16);
        Set<String> existSplitBillNoSet = new HashSet<>(16);
        Set<String> existMergeBillNoSet = new HashSet<>(16);
        Set<String> existDevalueBillNoSet = new HashSet<>(16);
        Set<String> existDispatchBillNoSet = new HashSet<>(16);
        Set<String> existReStartBillNoSet = new HashSet<>(16);
        // Runs seven queries per clear period. Results are merged into sets, so a bill found for
        // two periods is listed once in the final message.
        for (Map.Entry<Long, Set<Long>> map : entries) {
            Long clearBillClearPeriodId = map.getKey();
            DynamicObject period = clearBillClearPeriodId2PeriodDynObjMap.get(clearBillClearPeriodId);
            Date beginDate = period.getDate("begindate");
            Set<Long> realCardIdSet = map.getValue();

            // 查询变更表中初始化折旧信息项目
            existChangeBillNoSet.addAll(checkChangeBill(orgId, reStartLastDate, beginDate, realCardIdSet));
            // 查询清理单，排除本次重启对应的清理单
            existClearBillNoSet.addAll(checkClearBill(orgId, reStartLastDate, beginDate, realCardIdSet, partClearBillIdSet));
            // 查询拆分单
            existSplitBillNoSet.addAll(checkSplitBill(orgId, reStartLastDate, beginDate, realCardIdSet));
            // 查询合并单
            existMergeBillNoSet.addAll(checkMergeBill(orgId, reStartLastDate, beginDate, realCardIdSet));
            // 查询减值单
            existDevalueBillNoSet.addAll(checkDevalueBill(orgId, reStartPeriodId, clearBillClearPeriodId, realCardIdSet));
            // 查询调拨单
            existDispatchBillNoSet.addAll(checkDispatchBill(orgId, reStartLastDate, beginDate, realCardIdSet));
            // 查询非本次的重启单
            existReStartBillNoSet.addAll(checkReStartBill(reStartRealBillNo, orgId, reStartLastDate, beginDate, realCardIdSet));
        }
        String errorBillNoMsg = getAllErrorBillNoMsg(existChangeBillNoSet, existClearBillNoSet, existSplitBillNoSet,
            existMergeBillNoSet, existDevalueBillNoSet, existDispatchBillNoSet, existReStartBillNoSet);

        // A single error per restart bill summarizes every kind of conflicting bill found.
        if (Objects.nonNull(errorBillNoMsg)) {
            String errorMsg = String.format(ResManager.loadKDString("重启单单据：%1$s，重启失败，存在其他业务单据：%2$s。",
                "FaReStartRealBillSubmitValidator_12", "fi-fa-opplugin", new Object[0]),
                reStartRealBillNo, errorBillNoMsg);
            addErrorMessage(dataEntity, errorMsg);
        }
    }

    private String getAllErrorBillNoMsg(Set<String> existChangeBillNoSet, Set<String> existClearBillNoSet,
        Set<String> existSplitBillNoSet, Set<String> existMergeBillNoSet, Set<String> existDevalueBillNoSet,
        Set<String> existDispatchBillNoSet, Set<String> existReStartBillNoSet) {
        // The sections for each bill type are kept in a HashSet, so their order in the joined
        // message is not fixed. Null is returned only when all seven input sets are empty.
        Set<String> errorBillNoSet = new HashSet<>(16);
        if (existChangeBillNoSet.size() > 0) {
            String changeBillNos = String.join("，", existChangeBillNoSet);
            errorBillNoSet.add(String.format(ResManager.loadKDString("变更单单据：%s", "FaReStartRealBillSubmitValidator_5",
                "fi-fa-opplugin", new Object[0]), changeBillNos));
        }

        if (existClearBillNoSet.size() > 0) {
            String clearBillNos = String.join("，", existClearBillNoSet);
            errorBillNoSet.add(String.format(ResManager.loadKDString("清理单单据：%s", "FaReStartRealBillSubmitValidator_6",
                "fi-fa-opplugin", new Object[0]), clearBillNos));
        }

        if (existSplitBillNoSet.size() > 0) {
            String splitBillNos = String.join("，", existSplitBillNoSet);
            errorBillNoSet.add(String.format(ResManager.loadKDString("拆分单单据：%s", "FaReStartRealBillSubmitValidator_7",
                "fi-fa-opplugin", new Object[0]), splitBillNos));
        }

        if (existMergeBillNoSet.size() > 0) {
            String mergeBillNos = String.join("，", existMergeBillNoSet);
            errorBillNoSet.add(String.format(ResManager.loadKDString("合并单单据：%s", "FaReStartRealBillSubmitValidator_8",
                "fi-fa-opplugin", new Object[0]), mergeBillNos));
        }

        if (existDevalueBillNoSet.size() > 0) {
            String devalueBillNos = String.join("，", existDevalueBillNoSet);
            errorBillNoSet.add(String.format(ResManager.loadKDString("减值单单据：%s", "FaReStartRealBillSubmitValidator_9",
                "fi-fa-opplugin", new Object[0]), devalueBillNos));
        }

        if (existDispatchBillNoSet.size() > 0) {
            String dispatchBillNos = String.join("，", existDispatchBillNoSet);
            errorBillNoSet.add(String.format(ResManager.loadKDString("调拨单单据：%s", "FaReStartRealBillSubmitValidator_10",
                "fi-fa-opplugin", new Object[0]), dispatchBillNos));
        }

        if (existReStartBillNoSet.size() > 0) {
            String reStartBillNos = String.join("，", existReStartBillNoSet);
            errorBillNoSet.add(String.format(ResManager.loadKDString("重启单单据：%s", "FaReStartRealBillSubmitValidator_11",
                "fi-fa-opplugin", new Object[0]), reStartBillNos));
        }

        if (errorBillNoSet.isEmpty()) {
            return null;
        } else {
            return String.join("；", errorBillNoSet);
        }
    }

    /**
     * Finds other restart bills of the same org that contain any of these cards and have a restart
     * date in the window. The current bill is excluded by bill number, not by id.
     */
    private Set<String> checkReStartBill(String reStartRealBillNo, Long orgId, Date reStartLastDate, Date beginDate,
        Set<Long> realCardIdSet) {
        if (Objects.isNull(realCardIdSet) || realCardIdSet.isEmpty()) {
            return new HashSet<>(1);
        }
        List<QFilter> qFilterList = new ArrayList<>(5);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter billNoFilter = new QFilter("billno", "!=", reStartRealBillNo);
        QFilter realFilter = new QFilter(Fa.dot("restartentity", "realcard"), "in", realCardIdSet);
        QFilter largeDateFilter = new QFilter("restartdate", ">=", beginDate);
        QFilter lessDateFilter = new QFilter("restartdate", "<=", reStartLastDate);
        qFilterList.add(orgFilter);
        qFilterList.add(billNoFilter);
        qFilterList.add(realFilter);
        qFilterList.add(largeDateFilter);
        qFilterList.add(lessDateFilter);
        return this.getCheckResultBillNoSet("fa_restartrealbill", qFilterList);
    }

    /**
     * Finds dispatch bills of the org whose dispatch entries contain any of the cards and whose
     * dispatch date falls in the inclusive window.
     */
    private Set<String> checkDispatchBill(Long orgId, Date reStartLastDate, Date beginDate, Set<Long> realCardIdSet) {
        if (Objects.isNull(realCardIdSet) || realCardIdSet.isEmpty()) {
            return new HashSet<>(1);
        }
        List<QFilter> qFilterList = new ArrayList<>(4);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter realFilter = new QFilter(Fa.dot("dispatchentry", "realcard"), "in", realCardIdSet);
        QFilter largeDateFilter = new QFilter("dispatchdate", ">=", beginDate);
        QFilter lessDateFilter = new QFilter("dispatchdate", "<=", reStartLastDate);
        qFilterList.add(orgFilter);
        qFilterList.add(realFilter);
        qFilterList.add(largeDateFilter);
        qFilterList.add(lessDateFilter);
        return this.getCheckResultBillNoSet("fa_dispatch", qFilterList);
    }

    /**
     * The window here is a range of period ids, from the clear period to the restart period
     * inclusive, applied to devalueperiod. It is not a date range.
     */
    private Set<String> checkDevalueBill(Long orgId, long reStartPeriodId, long clearBillClearPeriodId,
        Set<Long> realCardIdSet) {
        if (Objects.isNull(realCardIdSet) || realCardIdSet.isEmpty()) {
            return new HashSet<>(1);
        }
        List<QFilter> qFilterList = new ArrayList<>(4);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter realFilter = new QFilter("changebillentry.realcard", "in", realCardIdSet);
        QFilter largeDateFilter = new QFilter("devalueperiod", ">=", clearBillClearPeriodId);
        QFilter lessDateFilter = new QFilter("devalueperiod", "<=", reStartPeriodId);
        qFilterList.add(orgFilter);
        qFilterList.add(realFilter);
        qFilterList.add(largeDateFilter);
        qFilterList.add(lessDateFilter);
        return this.getCheckResultBillNoSet("fa_asset_devalue", qFilterList);
    }

    /**
     * Cards are matched through the nested out-entry master id under the merge bill's in-entry,
     * with the merge date in the inclusive window.
     */
    private Set<String> checkMergeBill(Long orgId, Date reStartLastDate, Date beginDate, Set<Long> realCardIdSet) {
        if (Objects.isNull(realCardIdSet) || realCardIdSet.isEmpty()) {
            return new HashSet<>(1);
        }
        List<QFilter> qFilterList = new ArrayList<>(4);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter realFilter =
            new QFilter(Fa.dot("inentryentity", "outentryentity", "OUTREALCARDMASTERID"), "in", realCardIdSet);
        QFilter largeDateFilter = new QFilter("mergedate", ">=", beginDate);
        QFilter lessDateFilter = new QFilter("mergedate", "<=", reStartLastDate);
        qFilterList.add(orgFilter);
        qFilterList.add(realFilter);
        qFilterList.add(largeDateFilter);
        qFilterList.add(lessDateFilter);
        return this.getCheckResultBillNoSet("fa_mergebill", qFilterList);
    }

    /**
     * Cards are matched on the split bill's card master id, with the split date in the inclusive
     * window.
     */
    private Set<String> checkSplitBill(Long orgId, Date reStartLastDate, Date beginDate, Set<Long> realCardIdSet) {
        if (Objects.isNull(realCardIdSet) || realCardIdSet.isEmpty()) {
            return new HashSet<>(1);
        }
        List<QFilter> qFilterList = new ArrayList<>(4);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter realFilter = new QFilter(Fa.dot("realcard", "masterid"), "in", realCardIdSet);
        QFilter largeDateFilter = new QFilter("splitdate", ">=", beginDate);
        QFilter lessDateFilter = new QFilter("splitdate", "<=", reStartLastDate);
        qFilterList.add(orgFilter);
        qFilterList.add(realFilter);
        qFilterList.add(largeDateFilter);
        qFilterList.add(lessDateFilter);
        return this.getCheckResultBillNoSet("fa_assetsplitbill", qFilterList);
    }

    /**
     * The "not in" filter drops the clear bills being restarted, so only other clear bills of
     * these cards within the window are returned.
     */
    private Set<String> checkClearBill(Long orgId, Date reStartLastDate, Date beginDate, Set<Long> realCardIdSet,
        Set<Long> partClearBillIdSet) {
        if (Objects.isNull(realCardIdSet) || realCardIdSet.isEmpty()) {
            return new HashSet<>(1);
        }
        List<QFilter> qFilterList = new ArrayList<>(5);
        QFilter idFilter = new QFilter("id", "not in", partClearBillIdSet);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter realFilter = new QFilter(Fa.dot("detail_entry", "realcardmasterid"), "in", realCardIdSet);
        QFilter largeDateFilter = new QFilter("cleardate", ">=", beginDate);
        QFilter lessDateFilter = new QFilter("cleardate", "<=", reStartLastDate);
        qFilterList.add(idFilter);
        qFilterList.add(orgFilter);
        qFilterList.add(realFilter);
        qFilterList.add(largeDateFilter);
        qFilterList.add(lessDateFilter);
        return this.getCheckResultBillNoSet("fa_clearbill", qFilterList);
    }

    /**
     * Only change entries whose field is a depreciation-initial item count, matched on the entry's
     * realcard1 and a change date in the inclusive window.
     */
    private Set<String> checkChangeBill(Long orgId, Date reStartLastDate, Date beginDate, Set<Long> realCardIdSet) {
        if (Objects.isNull(realCardIdSet) || realCardIdSet.isEmpty()) {
            return new HashSet<>(1);
        }
        List<QFilter> qFilterList = new ArrayList<>(5);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter realFilter = new QFilter(Fa.dot("fieldentry", "realcard1"), "in", realCardIdSet);
        QFilter fieldFilter =
            new QFilter(Fa.dot("fieldentry", "field"), "in", FaChangeItem.SYS_INIT_DEPRE_ITEM);
        QFilter largeDateFilter = new QFilter("changedate", ">=", beginDate);
        QFilter lessDateFilter = new QFilter("changedate", "<=", reStartLastDate);
        qFilterList.add(orgFilter);
        qFilterList.add(realFilter);
        qFilterList.add(fieldFilter);
        qFilterList.add(largeDateFilter);
        qFilterList.add(lessDateFilter);
        return this.getCheckResultBillNoSet("fa_change_dept", qFilterList);
    }

    /**
     * Queries only the billno field for the given entity and filters, and returns a distinct set.
     * It returns a new empty set when the query yields null or no rows, so callers can always
     * addAll.
     */
    private Set<String> getCheckResultBillNoSet(String entityName, List<QFilter> qFilterList) {
        String selectFields = "billno";
        DynamicObjectCollection dynamicObjectCollection =
            QueryServiceHelper.query(ALGO_KEY, entityName, selectFields, qFilterList.toArray(new QFilter[0]), null);
        if (Objects.isNull(dynamicObjectCollection) || dynamicObjectCollection.isEmpty()) {
            return new HashSet<>(1);
        }
        return dynamicObjectCollection.stream().map(dynObj -> dynObj.getString("billno"))
            .collect(Collectors.toSet());
    }

    /**
     * Period-based check used by validate. Any clear bill of the same org whose clear period
     * equals the restart period and that names one of the restart cards blocks the bill, and the
     * message lists the distinct card numbers.
     */
    private void checkClearBill(Long orgId, Long reStartPeriodId, Set<Object> realCardIds, ExtendedDataEntity dataEntity) {
        List<QFilter> qFilterList = new ArrayList<>(3);
        qFilterList.add(new QFilter("clearperiod", "=", reStartPeriodId));
        qFilterList.add(new QFilter("org", "=", orgId));
        qFilterList.add(new QFilter(Fa.dot("detail_entry", "realcardmasterid"), "in", realCardIds));

        // The selected field is the card number reached through the clear bill's detail entry, and
        // the same path is used as the key when reading each row.
        String realCardNumber = Fa.dot("detail_entry", "realcard", "number");
        DynamicObjectCollection dynObjCollection =
            QueryServiceHelper.query(ALGO_KEY, "fa_clearbill", realCardNumber,
                qFilterList.toArray(new QFilter[0]), null);

        if (Objects.isNull(dynObjCollection) || dynObjCollection.isEmpty()) {
            return;
        }

        Set<String> realCardNumberSet = dynObjCollection.stream()
            .map(dynObj -> dynObj.getString(realCardNumber)).collect(Collectors.toSet());
        String errorMsg = String.join("，", realCardNumberSet);

        this.addErrorMessage(dataEntity, String.format(
            ResManager.loadKDString("资产编码：%s当期做过清理不允许重启。", "FaReStartRealBillSubmitValidator_13", "fi-fa-opplugin", new Object[0]),
                errorMsg));
    }

    /**
     * Flags cards of this bill that appear on a depreciation adjustment bill of the same org, the
     * main book's depreciation use and the restart period. The message lists the distinct card
     * numbers.
     */
    private void checkDepAdjust(Long orgId, long depUseId, Long reStartPeriodId, Set<Object> realCardIds,
        ExtendedDataEntity dataEntity) {
        List<QFilter> qFilterList = new ArrayList<>(4);
        qFilterList.add(new QFilter("depreuse", "=", depUseId));
        qFilterList.add(new QFilter("period", "=", reStartPeriodId));
        qFilterList.add(new QFilter("org", "=", orgId));
        qFilterList.add(new QFilter(Fa.dot("entryentity", "realcard"), "in", realCardIds));

        String realCardNumber = Fa.dot("entryentity", "realcard", "number");
        DynamicObjectCollection dynObjCollection = QueryServiceHelper.query(ALGO_KEY,
            "fa_depreadjustbill", realCardNumber, qFilterList.toArray(new QFilter[0]), null);

        if (Objects.isNull(dynObjCollection) || dynObjCollection.isEmpty()) {
            return;
        }

        Set<String> realCardNumberSet = dynObjCollection.stream()
            .map(dynObj -> dynObj.getString(realCardNumber)).collect(Collectors.toSet());
        String errorMsg = String.join("，", realCardNumberSet);

        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("重启失败，下列资产编码当期做过折旧调整：%s。",
            "FaReStartRealBillSubmitValidator_4", "fi-fa-opplugin", new Object[0]), errorMsg));
    }

    /**
     * Groups the batch's full-clear cards by organization and checks, for each org, both asset
     * numbers and card bill numbers against the org's non-backup cards.
     */
    private void checkNumberRepeat(Map<Long, List<DynamicObject>> orgId2AllClearReStartDynObjListMap) {
        if (Objects.isNull(orgId2AllClearReStartDynObjListMap) || orgId2AllClearReStartDynObjListMap.isEmpty()) {
            return;
        }

        Set<Map.Entry<Long, List<DynamicObject>>> entries = orgId2AllClearReStartDynObjListMap.entrySet();
        for (Map.Entry<Long, List<DynamicObject>> entry : entries) {
            Long orgId = entry.getKey();
            List<DynamicObject> allClearReStartDynObjList = entry.getValue();
            // Example: restart cards with master ids {10, 11} and numbers {A1, A2}. A live card
            // with number A1 but master id 20 is a duplicate, while one with master id 10 is the
            // card itself.
            Set<Long> realCardMasterIdSet = allClearReStartDynObjList.stream()
                .map(dynObj -> dynObj.getDynamicObject("realcard").getLong("masterid"))
                .collect(Collectors.toSet());
            Set<String> realCardNumberSet = allClearReStartDynObjList.stream()
                .map(dynObj -> dynObj.getDynamicObject("realcard").getString("number"))
                .collect(Collectors.toSet());
            this.checkRepeatRealCardNumber(orgId, realCardMasterIdSet, realCardNumberSet);

            Set<String> realCardBillNoSet =
                allClearReStartDynObjList.stream()
                    .map(dynObj -> dynObj.getDynamicObject("realcard").getString("billno"))
                    .collect(Collectors.toSet());
            this.checkRepeatRealCardBillNo(orgId, realCardMasterIdSet, realCardBillNoSet);
        }
    }

    /**
     * Looks up the org's cards with isbak false whose bill number is in the set. Any row belonging
     * to a master id outside the restart set counts as a duplicate, and the method throws listing
     * those bill numbers.
     */
    private void checkRepeatRealCardBillNo(Long orgId, Set<Long> realCardMasterIdSet, Set<String> realCardBillNoSet) {
        List<QFilter> realCardNoQFilterList = new ArrayList<>(3);
        realCardNoQFilterList.add(new QFilter("org", "=", orgId));
        realCardNoQFilterList.add(new QFilter("billno", "in", realCardBillNoSet));
        realCardNoQFilterList.add(new QFilter("isbak", "=", Boolean.FALSE));

        String selectFields = Fa.comma("billno", "masterid");
        DynamicObjectCollection realCardsDynObjCollection = QueryServiceHelper.query(ALGO_KEY,
            "fa_card_real", selectFields, realCardNoQFilterList.toArray(new QFilter[0]), null);

        if (Objects.isNull(realCardsDynObjCollection) || realCardsDynObjCollection.isEmpty()) {
            return;
        }

        // Rows for the restart cards' own master ids are filtered out, so a card never collides
        // with itself.
        Set<String> repeatRealCardBillNoSet = realCardsDynObjCollection.stream()
            .filter(dynObj -> !realCardMasterIdSet.contains(dynObj.getLong("masterid")))
            .map(dynObj -> dynObj.getString("billno")).collect(Collectors.toSet());

        if (repeatRealCardBillNoSet.size() == 0) {
            return;
        }

        String repeatRealCardBillNoStr = String.join("，", repeatRealCardBillNoSet);
        String errorMsg = String.format(ResManager.loadKDString("重启失败，存在重复的卡片编码：%s。",
            "FaReStartRealBillSubmitValidator_2", "fi-fa-opplugin", new Object[0]), repeatRealCardBillNoStr);
        // Throws instead of adding a per-bill error, because the duplicate is checked across the
        // whole organization, not one bill.
        throw new KDBizException(errorMsg);
    }

    /**
     * Same check as checkRepeatRealCardBillNo, but on the asset number field, and it runs first,
     * so a number conflict is reported before a bill-number conflict.
     */
    private void checkRepeatRealCardNumber(Long orgId, Set<Long> realCardMasterIdSet, Set<String> realCardNumberSet) {
        List<QFilter> realCardNumberQFilterList = new ArrayList<>(3);
        realCardNumberQFilterList.add(new QFilter("org", "=", orgId));
        realCardNumberQFilterList.add(new QFilter("number", "in", realCardNumberSet));
        realCardNumberQFilterList.add(new QFilter("isbak", "=", Boolean.FALSE));

        String selectFields = Fa.comma("number", "masterid");
        DynamicObjectCollection realCardsDynObjCollection = QueryServiceHelper.query(ALGO_KEY,
            "fa_card_real", selectFields, realCardNumberQFilterList.toArray(new QFilter[0]), null);

        if (Objects.isNull(realCardsDynObjCollection) || realCardsDynObjCollection.isEmpty()) {
            return;
        }

        // Keeps only the rows owned by other master ids. Their numbers form the duplicate list in
        // the message.
        Set<String> repeatRealCardNumberSet = realCardsDynObjCollection.stream()
            .filter(dynamicObject -> !realCardMasterIdSet.contains(dynamicObject.getLong("masterid")))
            .map(dynObj -> dynObj.getString("number")).collect(Collectors.toSet());

        if (repeatRealCardNumberSet.size() == 0) {
            return;
        }

        String repeatRealCardNumberStr = String.join("，", repeatRealCardNumberSet);
        String errorMsg = String.format(ResManager.loadKDString("重启失败，存在重复的资产编码：%s。",
            "FaReStartRealBillSubmitValidator_1", "fi-fa-opplugin", new Object[0]), repeatRealCardNumberStr);
        throw new KDBizException(errorMsg);
    }

    /**
     * Passes the restart date, the card master ids and the REAL_FIN_CHG business type to
     * FutureBizChecker, with null as the first argument. Any text it returns becomes one error on
     * this bill.
     */
    private void checkFutureBiz(Long orgId, Date reStartDate, Set<Object> realCardMasterIds, ExtendedDataEntity dataEntity) {
        FutureBizChecker futureBizChecker =
            new FutureBizChecker(null, orgId, realCardMasterIds, reStartDate, BusyTypeDetailEnum.REAL_FIN_CHG);
        Optional<String> optional = futureBizChecker.check();
        optional.ifPresent(s -> this.addErrorMessage(dataEntity,
            String.format(ResManager.loadKDString("选择的卡片存在后续业务，无法操作：%s。",
                "FaReStartRealBillSubmitValidator_0", "fi-fa-opplugin",
                new Object[0]), s)));
    }
}
