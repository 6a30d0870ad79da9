/*
 * Rebuilds the change bill (fa_change_dept) produced by a push conversion from business bills.
 * When the source is fa_change_apply, afterBuildQueryParemeter requests the source audit date and
 * afterFieldMapping copies it into the change date. afterConvert then batch-loads, per bill, the
 * real cards, the org's asset books, periods, depreciation policies and financial cards. It clears
 * the field and real entries and regenerates them, main-book rows before other-book rows. One set
 * of real-card master ids is shared across both passes, so each real card gets a single real
 * entry.
 */
package kd.fi.fa.opplugin.botp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.change.ChangeTypeItem;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaUserUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * @desc: 『资产变动单』下推插件
 */
public class BizBillToChangeBillConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Key for main books in the book grouping, and prefix of main-entry field names such as
     * "m_realcard" and "m_bizdate".
     */
    private static final String MAIN_BOOK_TRG = "m";
    /**
     * Key for non-main books, and prefix of the other-book entry fields, such as "o_realcard".
     */
    private static final String OTHER_BOOK_TRG = "o";

    /**
     * Only fa_change_apply sources get auditdate added to the source query; afterFieldMapping
     * reads that field for the same source type, and other sources never request it.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        String srcName = getSrcMainType().getName();
        if ("fa_change_apply".equals(srcName)) {
            e.addSrcField("auditdate");
        }
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String srcName = getSrcMainType().getName();
        if ("fa_change_apply".equals(srcName)) {
            // For each generated change bill, only the first row in ConvertSource is read, so when
            // several source rows merge into one bill, the first row's audit date becomes the
            // change date.
            ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey("fa_change_dept");
            for (ExtendedDataEntity billDataEntity : billDataEntitys) {
                List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
                DynamicObject srcRow = srcRows.get(0);
                Object auditDate = e.getFldProperties().get("auditdate").getValue(srcRow);
                billDataEntity.setValue("changedate", auditDate);
            }
        }

    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        //获取下推后变动单
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // Works on the fa_change_dept bills built by the conversion; each bill is processed
        // independently with its own batch loads.
        List<ExtendedDataEntity> extendedDataEntities = targetExtDataEntitySet.getExtDataEntityMap().get("fa_change_dept");
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject changeBill = extendedDataEntity.getDataEntity();
            DynamicObject changeType = changeBill.getDynamicObject("changetype");
            DynamicObject org = changeBill.getDynamicObject("org");
            //变动单分录
            DynamicObjectCollection mainChangeBillEntry = changeBill.getDynamicObjectCollection("main_changebillentry");
            // A bill lacking a change type, an org or main entry rows is skipped before its field
            // and real entries are cleared, so it keeps whatever the mapping produced.
            if (changeType == null || org == null || mainChangeBillEntry.isEmpty()) {
                continue;
            }

            // Master ids are collected because the card map loaded next is looked up by master id,
            // both here and in genChangeBillEntry.
            Set<Long> realCardIds = new HashSet<>(FaUtils.getInitialCapacity43(mainChangeBillEntry.size()));
            for (DynamicObject mainChangeBill : mainChangeBillEntry) {
                DynamicObject realCard = mainChangeBill.getDynamicObject("m_realcard");
                if (realCard != null) {
                    realCardIds.add(realCard.getLong("masterid"));
                }
            }
            // 批量加载实物卡片
            Map<Object, DynamicObject> realCardMap = BusinessDataServiceHelper.loadFromCache(realCardIds.toArray(), "fa_card_real");

            // Every asset book of the bill's org is used, not only books tied to the selected
            // cards; each book becomes a pass over every entry row.
            Collection<DynamicObject> assetBooks = BusinessDataServiceHelper.loadFromCache("fa_assetbook", new QFilter[]{new QFilter("org", "=", org.getPkValue())}).values();
            //变动项目
            Set<DynamicObject> changeItems = processChangeItem(changeBill, changeType);
            // The change type's items are expanded per entry name, but only the
            // main_changebillentry list is used, for both the main and other passes.
            Map<String, List<ChangeTypeItem>> allChangeTypeItems = FaChangeBillUtil.getAllChangeTypeItems(changeItems);
            //如果分录间都一致的话 只取任意一个
            List<ChangeTypeItem> changeTypeItems = allChangeTypeItems.get("main_changebillentry");
            //主账簿和其他账簿分组（一张实物卡片可能对应一个主账簿以及多个其他账簿）
            Map<String, List<DynamicObject>> bookMap = new HashMap<>(2);
            // Books are split by ismainbook; each main book also adjusts the bill's change date,
            // one after another, if there are several.
            for (DynamicObject assetBook : assetBooks) {
                boolean isMainBook = assetBook.getBoolean("ismainbook");
                if (isMainBook) {
                    // 记录下主账簿
                    bookMap.computeIfAbsent(MAIN_BOOK_TRG, v -> new ArrayList<>(2)).add(assetBook);
                    //有值则校验是否早于主账簿当前期间  否则根据当前日期设置变动日期 规则：1、在主账簿期间内 取当天 2、在主账簿期间外 取期间开始或截止日期 。
                    processChangeDate(changeBill, assetBook);
                } else {
                    bookMap.computeIfAbsent(OTHER_BOOK_TRG, v -> new ArrayList<>(2)).add(assetBook);
                }
            }
            // Period ids and distinct depreciation system ids are gathered so periods and asset
            // policies are loaded once per bill rather than per row.
            Set<Long> curPeriodIds = assetBooks.stream().map(v -> v.getLong(Fa.id("curperiod"))).collect(Collectors.toSet());
            Object[] depreSystemIds = assetBooks.stream().map(v -> v.get(Fa.id("depresystem"))).distinct().toArray();
            //资产折旧信息
            Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList = AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(depreSystemIds);
            //将会计期间按id汇总放入map
            Map<Long, DynamicObject> curPeriodId2PeriodMap = new HashMap<>(curPeriodIds.size());
            // Keyed by the current period id, like the map above, so both the current and the
            // following period can be found from a book's curperiod id.
            Map<Long, DynamicObject> nextPeriodId2PeriodMap = new HashMap<>(curPeriodIds.size());
            DynamicObject[] curPeriodList = BusinessDataServiceHelper.load(curPeriodIds.toArray(),
                    EntityMetadataCache.getDataEntityType("bd_period"));

            for (DynamicObject curPeriod : curPeriodList) {
                curPeriodId2PeriodMap.put(curPeriod.getLong("id"), curPeriod);
                // Offset 1 asks for the period after the current one; a null result is handled
                // when the business date is chosen.
                DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(curPeriod, 1);
                nextPeriodId2PeriodMap.put(curPeriod.getLong("id"), nextPeriod);
            }
            //先根据实物卡片主数据id和账簿一对多包含关系 批量获取出财务卡片实体集合
            //key:实物卡片主数据id_折旧用途id
            Map<String, DynamicObject> finCardMap = FaChangeBillUtil.getFinCardByRealAndBook(realCardIds, realCardMap, assetBooks, null);

            //实物卡片主数据id,财务卡片
            Map<Long, Set<DynamicObject>> realMasterId2Fins = new HashMap<>(FaUtils.getInitialCapacity43(finCardMap.size()));
            // Regroups the same financial cards by real-card master id so genRealAndFinEntry can
            // list every financial card under one real entry.
            for (Map.Entry<String, DynamicObject> finCardEntry : finCardMap.entrySet()) {
                DynamicObject finCard = finCardEntry.getValue();
                long realCardMasterId = finCard.getLong("realcardmasterid");
                realMasterId2Fins.computeIfAbsent(realCardMasterId, v -> new HashSet<>(2)).add(finCard);
            }
            //已生成实物分录的实物卡片主数据id
            Set<Long> existsRealIds = new HashSet<>(FaUtils.getInitialCapacity43(realCardIds.size()));
            //清空已经取到的字段分录
            DynamicObjectCollection fieldEntity = changeBill.getDynamicObjectCollection("fieldentry");
            // Field entries from the mapping are discarded; only entries for items whose value
            // actually changes are added back below.
            fieldEntity.clear();
            //清空已经取到的实物分录信息
            DynamicObjectCollection realEntity = changeBill.getDynamicObjectCollection("realentry");
            // Cleared before both passes so main and other rows share one run of real-entry
            // sequence numbers.
            realEntity.clear();
            //在有确定实物 确定账簿 确定财务卡片下 循环确定 变化字段
            genChangeBillEntry(changeBill, "main_changebillentry", realCardMap, changeTypeItems, bookMap, curPeriodId2PeriodMap, nextPeriodId2PeriodMap, assetPolicyInfoList, finCardMap, realMasterId2Fins, existsRealIds);
            //其他账簿
            genChangeBillEntry(changeBill, "other_changebillentry", realCardMap, changeTypeItems, bookMap, curPeriodId2PeriodMap, nextPeriodId2PeriodMap, assetPolicyInfoList, finCardMap, realMasterId2Fins, existsRealIds);

        }
    }

    /**
     * Without a change date, today is clamped into the main book's current period: before the
     * period → its begin date, after it → its end date, otherwise today. An existing date is only
     * raised to the period's begin date when earlier; a date after the period end is kept.
     */
    private void processChangeDate(DynamicObject changeBill, DynamicObject assetBook) {
        Date changeDate = changeBill.getDate("changedate");
        if (changeDate == null) {
            Date now = new Date();
            Date beginDate = assetBook.getDate(Fa.dot("curperiod", "begindate"));
            Date endDate = assetBook.getDate(Fa.dot("curperiod", "enddate"));
            if (now.before(beginDate)) {
                changeBill.set("changedate", beginDate);
            } else if (now.after(endDate)) {
                changeBill.set("changedate", endDate);
            } else {
                changeBill.set("changedate", now);
            }
        } else {
            //主账簿所在期间
            Date curBeginDate = assetBook.getDate(Fa.dot("curperiod", "begindate"));
            if (changeDate.before(curBeginDate)) {
                changeBill.set("changedate", curBeginDate);
            }
        }
    }

    /**
     * Walks one entry collection and, for every row with a real card and every book in the
     * matching group, emits field entries through genChangeEntryForChangeItem.
     */
    private void genChangeBillEntry(DynamicObject changeBill,
                                    String entityName,
                                    Map<Object, DynamicObject> realCardMap,
                                    List<ChangeTypeItem> changeTypeItems,
                                    Map<String, List<DynamicObject>> bookMap,
                                    Map<Long, DynamicObject> curPeriodId2PeriodMap,
                                    Map<Long, DynamicObject> nextPeriodId2PeriodMap,
                                    Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList,
                                    Map<String, DynamicObject> finCardMap,
                                    Map<Long, Set<DynamicObject>> realMasterId2Fins,
                                    Set<Long> existsRealIds
    ) {
        //账簿标识前缀
        String bookTrg = "main_changebillentry".equals(entityName) ? MAIN_BOOK_TRG : OTHER_BOOK_TRG;
        //源实物卡片
        String realTrg = bookTrg + "_realcard";
        // 源是否调整折旧
        String isAdjustDepTrg = bookTrg + "_isadjustdepre";
        // 源业务发生日期
        String bizDateTrg = bookTrg + "_bizdate";
        // 源变动原因
        String reasonTrg = bookTrg + "_reason";

        // Books of this pass's kind, from the grouping built in afterConvert.
        List<DynamicObject> books = bookMap.get(bookTrg);
        DynamicObjectCollection changeBillEntity = changeBill.getDynamicObjectCollection(entityName);
        // No rows in this entry collection means nothing to generate for this pass.
        if (changeBillEntity.isEmpty()) {
            return;
        }
        String srcName = getSrcMainType().getName();
        for (DynamicObject changeBillEntry : changeBillEntity) {
            DynamicObject realCard = changeBillEntry.getDynamicObject(realTrg);
            if (realCard == null) {
                continue;
            }
            // The mapped card reference is swapped for the batch-loaded card under the same master
            // id, so later reads such as assetcat.longnumber and number use the loaded data.
            long realMasterId = realCard.getLong("masterid");
            // 从已加载的实物卡片中获取
            realCard = realCardMap.get(realMasterId);

            // A row yields field entries per book, so with one main book and two other books a
            // changed item appears once in the main pass and twice in the other pass.
            for (DynamicObject book : books) {
                //折旧用途
                long depUseId = book.getLong(Fa.id("depreuse"));
                //根据实物卡片和折旧用途得到财务卡片
                String key = realMasterId + "_" + depUseId;
                DynamicObject finCard = finCardMap.get(key);
                //日期调整折旧类型
                String isAdjustDepre = changeBillEntry.getString(isAdjustDepTrg);
                // 业务发生日期
                Date bizDate = changeBillEntry.getDate(bizDateTrg);
                // 变动原因
                String reason = changeBillEntry.getString(reasonTrg);

                // 是否调整折旧
                /*
                 * 根据变动类型的变动项目来确定变动单据上是否调整折旧
                 * 1、含有变动项目 realaccountdate 则否（0）
                 * 2、含有变动项目 usestatus 则是（1），优先于第1条
                 * 3、否则取来源分录上的选择（2）
                 */
                String isAdjustDep = getAdjustDep(changeTypeItems);
                // "2" means the change items decide nothing, so the row's own adjust-depreciation
                // choice is used; "0" or "1" override it.
                String isAdjust = "2".equals(isAdjustDep) ? isAdjustDepre : isAdjustDep;
                // The return value counts the field entries added for this row and book.
                int changeCount = genChangeEntryForChangeItem(changeBill, changeTypeItems, curPeriodId2PeriodMap,
                        nextPeriodId2PeriodMap, assetPolicyInfoList, realMasterId2Fins,
                        existsRealIds, changeBillEntry, realCard, realMasterId,
                        book, finCard, bizDate, reason, isAdjust, false);
                // 来源为资产退单且没有产生变动项目时，不判断变动前后的值是否一致，仍然为每个变动项目生成变动记录
                if ("fa_asset_drawback".equals(srcName) && changeCount == 0) {
                    genChangeEntryForChangeItem(changeBill, changeTypeItems, curPeriodId2PeriodMap,
                            nextPeriodId2PeriodMap, assetPolicyInfoList, realMasterId2Fins,
                            existsRealIds, changeBillEntry, realCard, realMasterId,
                            book, finCard, bizDate, reason, isAdjust, true);
                }
            }
        }
    }

    /**
     * Adds one field entry per change item whose value differs (or every item when ignoreChange is
     * set) and returns how many it added; it also creates the card's real entry on the first
     * change.
     */
    private int genChangeEntryForChangeItem(DynamicObject changeBill, List<ChangeTypeItem> changeTypeItems,
                                            Map<Long, DynamicObject> curPeriodId2PeriodMap, Map<Long, DynamicObject> nextPeriodId2PeriodMap,
                                            Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList,
                                            Map<Long, Set<DynamicObject>> realMasterId2Fins, Set<Long> existsRealIds,
                                            DynamicObject changeBillEntry, DynamicObject realCard, long realMasterId,
                                            DynamicObject book, DynamicObject finCard, Date bizDate,
                                            String reason, String isAdjust, boolean ignoreChange) {
        int changeCount = 0;
        String srcName = getSrcMainType().getName();
        //字段分录
        DynamicObjectCollection fieldEntity = changeBill.getDynamicObjectCollection("fieldentry");
        //组织的变动空值参数
        DynamicObject org = changeBill.getDynamicObject("org");
        List<Long> orgIdList = new ArrayList<>(1);
        if (org != null) {
            orgIdList.add(org.getLong("id"));
        }
        // The org's change-empty parameter is passed to checkChangeStatus as changeNo; with no org
        // it stays false.
        Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
        boolean changeNo = org != null && changeEmptyParam.get(org.getLong("id"));
        for (ChangeTypeItem changeTypeItem : changeTypeItems) {
            // Index 0 of an item's mapped fields names the before-value field on the source row,
            // index 1 the after-value field.
            Object beforeValue = FaUtils.getValueFromDy(changeBillEntry,
                    changeTypeItem.getMapFields().get(0));
            //如果为空 视为未变 取卡片上的值
            if (beforeValue == null || (beforeValue instanceof Long && (Long) beforeValue == 0L)) {
                String formMeta = changeTypeItem.getFormMeta();
                if ("fa_card_real".equals(formMeta)) {
                    beforeValue = FaUtils.getValueFromDy(realCard, changeTypeItem.getItemKey());
                } else {
                    beforeValue = FaUtils.getValueFromDy(finCard, changeTypeItem.getItemKey());
                }
            }
            // 如果是退单生成变动单，且是使用部门变动项目，按领用人取其所属行政组织作为变动后使用部门
            Object afterValue;
            // The thread cache is keyed by the user person's pk, so rows with the same person
            // share one admin-org lookup within the thread.
            if ("fa_asset_drawback".equals(srcName) && "headusedept".equals(changeTypeItem.getItemKey())) {
                Object usePersonPk = FaUtils.getValueFromDy(changeBillEntry, "m_aft_headuseperson");
                afterValue = ThreadCache.get(
                        "drawbackToChangeUseDept4UsePerson" + usePersonPk,
                        () -> FaUserUtils.getAdminOrgByUse(usePersonPk));
            } else {
                afterValue = FaUtils.getValueFromDy(changeBillEntry,
                        changeTypeItem.getMapFields().get(1));
            }
            // With ignoreChange set, checkChangeStatus is skipped and every item counts as
            // changed.
            boolean changeStatus = ignoreChange || FaBizUtils.checkChangeStatus(beforeValue, afterValue, changeNo);
            if (changeStatus) {
                changeCount++;
                DynamicObject addNewEntry = fieldEntity.addNew();
                // Set after addNew, so the size already includes the new row, giving 1-based
                // sequence numbers.
                addNewEntry.set("seq", fieldEntity.size());
                addNewEntry.set("realcard1", realCard);
                addNewEntry.set("depreuse1", book.getDynamicObject("depreuse"));
                addNewEntry.set("currency1", finCard.getDynamicObject("currency"));
                addNewEntry.set("fincard1", finCard);
                addNewEntry.set("basecurrency1", finCard.getDynamicObject("basecurrency"));
                // The field is stored as "formMeta.itemKey", for example
                // "fa_card_real.headusedept".
                String field = Fa.dot(changeTypeItem.getFormMeta(), changeTypeItem.getItemKey());
                addNewEntry.set("field", field);
                addNewEntry.set("beforevalue", beforeValue);
                addNewEntry.set("aftervalue", afterValue);
                addNewEntry.set("reason", reason);
                addNewEntry.set("isadjustdepre1", isAdjust);

                Date date;
                // The row's business date wins; otherwise the date comes from the asset policy of
                // the book's depreciation system and the card's asset category.
                if (bizDate != null) {
                    date = bizDate;
                } else {
                    long curPeriodId = book.getLong(Fa.id("curperiod"));
                    String assetCatLongNumber = realCard.getString(Fa.dot("assetcat", "longnumber"));
                    List<Tuple<String, DynamicObject>> assetPolicyInfo = assetPolicyInfoList.get(book.getLong(Fa.id("depresystem")));
                    DynamicObject assetPolicyEntry = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber
                            (assetCatLongNumber, assetPolicyInfo);
                    // Depreciation effect "CUR" uses the current period's begin date; any other
                    // value uses the next period's begin date, falling back to the current period
                    // when no next period was found.
                    if ("CUR".equals(assetPolicyEntry.getString("depreeffect"))) {
                        date = curPeriodId2PeriodMap.get(curPeriodId).getDate("begindate");
                    } else {
                        //下一期
                        DynamicObject nextPeriod = nextPeriodId2PeriodMap.get(curPeriodId);
                        if (nextPeriod != null) {
                            date = nextPeriodId2PeriodMap.get(curPeriodId).getDate("begindate");
                        } else {
                            date = curPeriodId2PeriodMap.get(curPeriodId).getDate("begindate");
                        }
                    }
                }
                addNewEntry.set("bizdate1", date);
                addNewEntry.set("assetnumber", realCard.getString("number"));
                //每张实物卡片只生成一次实物分录
                if (existsRealIds.add(realMasterId)) {
                    genRealAndFinEntry(realMasterId2Fins, changeBill, realCard, realMasterId, isAdjust, date);
                }
            }
        }
        return changeCount;
    }

    /**
     * Creates one real entry for the card, holding one financial row per financial card grouped
     * under its master id, with adjust flag and business date copied from the triggering field
     * entry.
     */
    private void genRealAndFinEntry(Map<Long, Set<DynamicObject>> realMasterId2Fins, DynamicObject changeBill,
                                    DynamicObject realCard, long realMasterId, String isAdjust, Date date) {
        //实物分录
        DynamicObjectCollection realEntity = changeBill.getDynamicObjectCollection("realentry");
        DynamicObject realEntry = realEntity.addNew();
        realEntry.set("seq", realEntity.size());
        realEntry.set("realcard", realCard);
        Set<DynamicObject> finCards = realMasterId2Fins.get(realMasterId);
        for (DynamicObject fin : finCards) {
            DynamicObjectCollection finEntity = realEntry.getDynamicObjectCollection("finentry");
            DynamicObject finEntry = finEntity.addNew();
            finEntry.set("seq", finEntity.size());
            finEntry.set("fincard", fin);
            // The financial row's currency is taken from the card's base currency, not from its
            // currency field.
            finEntry.set("currency", fin.getDynamicObject("basecurrency"));
            finEntry.set("depreuse", fin.getDynamicObject("depreuse"));
            finEntry.set("isadjustdepre", isAdjust);
            finEntry.set("bizdate", date);
        }
    }

    /**
     * 处理变动项目分录
     */
    private Set<DynamicObject> processChangeItem(DynamicObject changeBill, DynamicObject changeType) {
        // Distinct change item ids from the change type entries are loaded through the cache, and
        // each loaded item is appended to the bill's changeitem collection.
        DynamicObjectCollection changeTypeEntry = changeType.getDynamicObjectCollection("changetypeentry");
        Object[] changeItemIds = changeTypeEntry.stream().map(v -> v.getLong(Fa.id("changeitem"))).distinct().toArray();
        Map<Object, DynamicObject> changeItem4Load = BusinessDataServiceHelper.loadFromCache(changeItemIds, "fa_change_item");
        Set<DynamicObject> changeItems = new HashSet<>(changeItem4Load.size());
        // The set is filled from the map's values, which were loaded from distinct ids.
        changeItems.addAll(changeItem4Load.values());
        //填充变动项目
        DynamicObjectCollection changeItemColl = changeBill.getDynamicObjectCollection("changeitem");
        // Rows are appended without clearing changeitem first, so rows already present from the
        // mapping remain.
        for (DynamicObject changeItem : changeItems) {
            DynamicObject assetChangeItemObject = changeItemColl.addNew();
            assetChangeItemObject.set("fbasedataid", changeItem);
            assetChangeItemObject.set("fbasedataid_id", changeItem.getLong("id"));
        }
        return changeItems;
    }

    /**
     * Returns "2" unless a change item is realaccountdate ("0") or usestatus ("1"); usestatus wins.
     */
    private String getAdjustDep(List<ChangeTypeItem> changeTypeItems) {
        //日期调整折旧类型
        String isAdjustDep = "2";
        // A realaccountdate item sets "0", but a usestatus item sets "1" and stops the loop, so
        // [realaccountdate, usestatus] gives "1", and [usestatus, realaccountdate] also gives "1".
        for (ChangeTypeItem changeTypeItem : changeTypeItems) {
            String itemKey = changeTypeItem.getItemKey();
            if ("realaccountdate".equals(itemKey)) {
                isAdjustDep = "0";
            }
            if ("usestatus".equals(itemKey)) {
                isAdjustDep = "1";
                break;
            }
        }
        return isAdjustDep;
    }

}
