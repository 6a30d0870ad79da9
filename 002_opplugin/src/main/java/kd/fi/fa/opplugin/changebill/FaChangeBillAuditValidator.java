/*
 * Checks change bills before audit and adds an error to each bill that fails. A first loop runs
 * once per bill and applies three checks. Cards made by dispatch must not have a business period
 * earlier than their booking period. Entries that affect depreciation are blocked when an
 * adjustment bill exists in the change date's period. Any book whose current period already has a
 * voucher also blocks the bill. Current periods come from one asset book query, and voucher
 * answers are shared across bills. Afterwards, for orgs without the multi-voucher summary
 * parameter, the six depreciation change items are cached and the bills are checked again: a bill
 * is blocked when the depreciation summary of a book period it reaches has a tracker row.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depreciation.ChangeBillStrategy;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.cache.CacheHelper;
import kd.fi.fa.cache.CacheModule;
import kd.fi.fa.cache.DistributeCache;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

public class FaChangeBillAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Collects the org of every bill so that a single asset book query covers the whole batch.
        Set<Long> affectDepreOrgIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            affectDepreOrgIds.add(bill.getLong("org.id"));
        }
        Map<String, Long> orgIdDepreUseIdCurPeriodId = new HashMap<>(16);
        QFilter orgFilter = new QFilter("org", "in", affectDepreOrgIds);
        // A book with no match leaves its key absent, so the later lookup of its current period
        // gets null.
        DynamicObjectCollection assetBookList = QueryServiceHelper.query("fa_assetbook", "org,depreuse,curperiod", new QFilter[]{orgFilter});
        for (DynamicObject assetBook : assetBookList) {
            // The key is "orgId_depreuseId", e.g. "100_2", and maps to that book's current period
            // id. The lookup below must build the key the same way.
            orgIdDepreUseIdCurPeriodId.put(assetBook.getLong("org") + "_" + assetBook.getLong("depreuse"), assetBook.getLong("curperiod"));
        }
        // Caches hasVoucher answers keyed "org_depreuse_period" for the whole batch, so two bills
        // on the same book period cause only one query.
        Map<String, Boolean> orgIdDepreUseIdPeriodId2haVoucher = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {

            // An exception from any check becomes an error on this bill only, and the loop goes on
            // with the next bill.
            try {
                DynamicObject bill = dataEntity.getDataEntity();
                DynamicObjectCollection changeFieldEntry = bill.getDynamicObjectCollection("fieldentry");
                BusyTypeDetailEnum changeTypeDetail = FaChangeBillUtil.getChangeTypeDetail(changeFieldEntry);
                FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "realentry", "realcard.masterid", "fa_change_dept", changeTypeDetail);

                long orgId = ((DynamicObject) dataEntity.getValue("org")).getLong("id");

                Date changeDate = (Date) dataEntity.getValue("changedate");
                for (DynamicObject bf : changeFieldEntry) {

                    /*调拨生成的卡片需校验业务日期所在期间*/
                    Object sourceflag =  bf.getDynamicObject("realcard1").get("sourceflag");
                    // The depreuse comes from the entry's financial card, and both period lookups
                    // below pair it with the bill's org.
                    long depreuseId = bf.getDynamicObject("fincard1").getLong("depreuse.id");
                    if (sourceflag != null && "DISPATCH".equals(sourceflag)) {
                        /*比较本期的业务期间是否早于卡片的入账期间*/
                        Date bizdata = bf.getDate("bizdate1");
                        long bizPeriod = PeriodUtil.getBizPeriodPK(orgId, bizdata,depreuseId);
                        DynamicObject fincard = bf.getDynamicObject("fincard1");
                        Date date = fincard.getDate("finaccountdate");
                        long finaccountdatePeriod = PeriodUtil.getBizPeriodPK(orgId, date,depreuseId);
                        // The period primary keys are compared as numbers, so a lower id is taken
                        // as an earlier period.
                        if (bizPeriod < finaccountdatePeriod) {
                            addErrorMessage( dataEntity, ResManager.loadKDString("调拨生成的卡片做未来适用变更时，业务日期对应期间不得早于财务入账日期对应期间。", "FaChangeBillAuditValidator_0", "fi-fa-opplugin", new Object[0]));
                        }
                    }
                }

                /*  存在影响折旧的变更项目时，检查变更日期所在期间是否存在折旧调整单，如果存在，不允许审核
                 */
                Map<Object, List<DynamicObject>> grp = changeFieldEntry.stream().filter(v -> ChangeBillStrategy.getDepreFieldSet().contains(v.getString("field"))).collect(Collectors.groupingBy(v -> v.get("depreuse1_id")));
                // The filter is built as an OR over depreuse groups, each AND-ed with the real
                // cards of its group. For example, depreuse 2 with cards {7,8} and depreuse 3 with
                // card {9} gives (depreuse=2 and realcard in {7,8}) or (depreuse=3 and realcard in
                // {9}).
                QFilter filter = null;
                for (Map.Entry<Object, List<DynamicObject>> entry : grp.entrySet()) {
                    Object depreuseId = entry.getKey();
                    Set<Object> realIds = entry.getValue().stream().map(v -> v.get("realcard1_id")).collect(Collectors.toSet());
                    if (filter == null) {
                        filter = new QFilter("depreuse", "=", depreuseId).and(Fa.dot("entryentity","realcard"), "in", realIds);
                        continue;
                    }
                    filter = filter.or( new QFilter("depreuse", "=", depreuseId).and(Fa.dot("entryentity","realcard"), "in", realIds));
                }
                // Null means no entry touches a depreciation field, so the adjustment bill query
                // is skipped.
                if (filter != null) {

                    // The period bounds select the adjustment bills of this org whose period holds
                    // the change date.
                    QFilter[] filters = new QFilter[]{
                            new QFilter("org", "=", orgId),
                            new QFilter("period.begindate", "<=", changeDate),
                            new QFilter("period.enddate", ">=", changeDate),
                            filter};

                    boolean exists = QueryServiceHelper.exists("fa_depreadjustbill", filters);
                    if (exists) {
                        addErrorMessage( dataEntity, ResManager.loadKDString("本期已存在折旧调整，不允许做影响折旧的变更。", "FaChangeBillAuditValidator_1", "fi-fa-opplugin", new Object[0]));
                    }
                }

                /*判断账簿当前期间的折旧是否已生成凭证*/
                Set<Long> depreUseIdSet = new HashSet<>(3);
                // A set keeps each depreuse once, so a bill with several entries on one book
                // checks that book once.
                for (DynamicObject bf : changeFieldEntry) {
                    long depreuseId = bf.getDynamicObject("fincard1").getLong("depreuse.id");
                    depreUseIdSet.add(depreuseId);
                }
                for (Long depreUseId : depreUseIdSet) {
                    Long curPeriodId = orgIdDepreUseIdCurPeriodId.get(orgId + "_" + depreUseId);
                    StringBuilder sb = new StringBuilder();
                    sb.append(orgId).append("_").append(depreUseId).append("_").append(curPeriodId);
                    boolean isHasvoucher = false;
                    // A cached answer is reused. Otherwise hasVoucher is asked and its answer
                    // stored for later bills of the batch.
                    if (orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString()) != null) {
                        isHasvoucher = orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString());
                    } else {
                        isHasvoucher = FaDepreUtil.hasVoucher(orgId, depreUseId, curPeriodId, Boolean.FALSE);
                        orgIdDepreUseIdPeriodId2haVoucher.put(sb.toString(), isHasvoucher);
                    }
                    if (isHasvoucher) {
                        addErrorMessage( dataEntity, ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "FaChangeBillAuditValidator_2", "fi-fa-opplugin", new Object[0]));
                    }
                }
            } catch (Exception e) {
                addMessage(dataEntity, e.getMessage(),ErrorLevel.Error);
            }
        }
         /*未启用多凭证汇总时，若审核的变更单包含影响折旧的变更项目，且当期的折旧汇总已经生成凭证，则不允许
         * 做影响折旧以及分摊的变更*/
        Boolean hasChange = false;
        // Runs on every call, even when the early return below follows, so the cache always
        // receives the current item list.
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.haschangeitem);
        // Six items count here: originalval, preresidualval, preusingamount and depremethod of
        // fa_card_fin, and usestatus and realaccountdate of fa_card_real.
        QFilter originalvalFilter = new QFilter("number", "=", "originalval").and(new QFilter("topic", "=", "fa_card_fin"));
        QFilter preresidualvalFilter = new QFilter("number", "=", "preresidualval").and(new QFilter("topic", "=", "fa_card_fin"));
        QFilter preusingamountFilter = new QFilter("number", "=", "preusingamount").and(new QFilter("topic", "=", "fa_card_fin"));
        QFilter usestatusFilter = new QFilter("number", "=", "usestatus").and(new QFilter("topic", "=", "fa_card_real"));
        QFilter depremethodFilter = new QFilter("number", "=", "depremethod").and(new QFilter("topic", "=", "fa_card_fin"));
        QFilter realaccountdateFilter = new QFilter("number", "=", "realaccountdate").and(new QFilter("topic", "=", "fa_card_real"));
        QFilter filter = originalvalFilter.or(preresidualvalFilter).or(preusingamountFilter).or(usestatusFilter).or(depremethodFilter)
        .or(realaccountdateFilter);
        DynamicObjectCollection depreChangeItems =  QueryServiceHelper.query("fa_change_item", "id,number,topic", filter.toArray());
        // Stored as a Base64 serialization under the key "deprechangeitems".
        distributeCache.put("deprechangeitems", SerializationUtils.serializeToBase64(depreChangeItems));

        // Caches the enable_sum_mutil_voucher parameter per org, read with false as its default,
        // so each org is read once.
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);
        List<Long> changeids = new ArrayList<>(dataEntities.length);
        List<Long> changeTypeIds=new ArrayList<>(dataEntities.length);
        for(ExtendedDataEntity dataEntry:dataEntities){
           DynamicObject dataEntity = dataEntry.getDataEntity();
            Long orgId = dataEntity.getLong("org.id");
            if(orgId != null){
                boolean enableSumMutilVoucher =false;
                if (orgId2SumMutilVou.get(orgId) != null) {
                    enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
                } else {
                    enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                    orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
                }

                // Only bills whose org has that parameter off take part in the summary voucher
                // check below.
                if(!enableSumMutilVoucher){
                    changeTypeIds.add(dataEntity.getLong("changetype_id"));
                    changeids.add(Long.parseLong(dataEntity.getPkValue().toString()));
                }
            }
        }
        // Nothing remains to check when the batch is empty or every org has the parameter on.
        if(changeids.size() == 0)
            return;

        Set<Object> depreChgItemIds = depreChangeItems.stream().map(v -> v.get("id")).collect(Collectors.toSet());

        // changeTypeIds holds the bills' change type ids. The query expands each type's entries into
        // change item ids.
        DynamicObjectCollection changeItems =  QueryServiceHelper.query("fa_change_type","id,changetypeentry.changeitem changeitem", new QFilter("id", "in", changeTypeIds).toArray());
        Set<Object> chgItemIds = changeItems.stream().map(v -> v.get("changeitem")).collect(Collectors.toSet());
        // The change types that include any of the six items; only bills of these types are checked.
        Set<Long> depreChgTypeIds = changeItems.stream().filter(v -> depreChgItemIds.contains(v.get("changeitem"))).map(v -> v.getLong("id")).collect(Collectors.toSet());
        Set<Object> depreChgItemCopy = new HashSet<>(depreChgItemIds);
        // A copy is intersected so depreChgItemIds stays intact. hasChange is true if any
        // qualifying bill's change type includes any of the six items.
        depreChgItemCopy.retainAll(chgItemIds);

        // If no qualifying change type contains any of the six items, the summary voucher check is
        // skipped entirely.
        if(!depreChgItemCopy.isEmpty()) {
            hasChange = true;
        }

        // Bills are reloaded by id with just the fields that the period walk needs.
        DynamicObject[] changeBills = BusinessDataServiceHelper.load("fa_change_dept",
                "org.id,changedate,changetype,fieldentry.depreuse1,fieldentry.isadjustdepre1,fieldentry.realcard1,fieldentry.field,fieldentry.bizdate1",
                new QFilter[]{new QFilter("id", "in", changeids)});

        if(hasChange){
            List<String> keys = new ArrayList<>();
            // The bills of each key, so that an error goes to the bills that reach that book period.
            Map<String, Set<Long>> key2BillIds = new HashMap<>(16);
            for (DynamicObject changeBill : changeBills) {
                // Bills whose change type contains none of the six items add no keys.
                if (!depreChgTypeIds.contains(changeBill.getLong("changetype.id"))) {
                    continue;
                }
                long orgid = changeBill.getLong("org.id");
                Date cd = changeBill.getDate("changedate");
                DynamicObjectCollection fieldEntries = changeBill.getDynamicObjectCollection("fieldentry");

                for (DynamicObject fieldEntry : fieldEntries) {
                    Date date = cd;
                    String field = fieldEntry.getString("field");
                    // The field value has the form "table.field", e.g. "fa_card_fin.originalval",
                    // so split[0] is the table and split[1] the field.
                    String[] split = field.split("\\.");
                    //实物卡片字段（使用状态除外）沿用当前日期，其余取当前日期与业务日期中较晚者
                    if(!split[0].equals("fa_card_real")||split[1].equals("usestatus")){
                        // For example, with a change date on the 10th, a business date on the 5th
                        // gives the 10th and one on the 20th gives the 20th.
                        // fa_card_real.realaccountdate keeps the change date.
                        date = fieldEntry.getDate("bizdate1").before(cd) ? cd : fieldEntry.getDate("bizdate1");
                    }
                    long depre = fieldEntry.getLong("depreuse1.id");
                    Long period = getPeriod(orgid, depre, date);
                    // Without a book or a period for the date there is no depreciation summary to check.
                    if (period == null) {
                        continue;
                    }

                    // The key is "org:depreuse:period". Duplicates are dropped below, so each
                    // book period is looked up once.
                    String key = orgid+":"+depre+":"+period;
                    keys.add(key);
                    key2BillIds.computeIfAbsent(key, k -> new HashSet<>()).add(changeBill.getLong("id"));
                }
            }
            // Duplicates are dropped here, so each book period is queried once however many
            // entries reach it.
            List<String> distinctKeys = keys.stream().distinct().collect(Collectors.toList());

            distinctKeys.stream().forEach(v -> {
                String[] keyParts = v.split(":");
                if (keyParts.length>0){
                    // The key parts are org, depreuse and period, in the order they were joined
                    // above.
                    DynamicObject depreSum =    BusinessDataServiceHelper.loadSingleFromCache("fa_depre_sum", "number,id", new QFilter[]{new QFilter("org", "=", Long.valueOf(keyParts[0])), new QFilter("depreuse", "=", Long.valueOf(keyParts[1])), new QFilter("period", "=", Long.valueOf(keyParts[2]))});
                    if(depreSum!=null){
                        // A tracker row whose sourcebillid is the summary id counts as the summary
                        // having a voucher.
                        boolean vouchered =  QueryServiceHelper.exists("ai_daptracker", new QFilter[]{new QFilter("sourcebillid", "=", depreSum.getLong("id"))});
                        // The error is reported on each bill of the batch that reaches this key.
                        if(vouchered)
                            for (ExtendedDataEntity dataEntry : dataEntities)
                                if (key2BillIds.get(v).contains(dataEntry.getDataEntity().getLong("id")))
                                    addErrorMessage(dataEntry,  ResManager.loadKDString("审核的变更单存在当期折旧汇总已生成凭证，不允许做影响折旧以及分摊维度的变更。", "FaChangeBillAuditValidator_3", "fi-fa-opplugin", new Object[0]));
                    }

                }
            });
        }

    }

    /**
     * Finds the id of the period holding bizdate for the org's book of that depreuse. The book
     * gives the period type, then the bd_period of that type whose begin and end dates enclose the
     * date. Returns null when either lookup finds nothing. For example, a period running from the
     * 1st to the 30th is returned for the 15th.
     */
    public Long getPeriod(Long orgId,Long depreuseId, Date bizdate){
        //先按组织和折旧用途查找账簿期间类型，再根据期间类型查找日期所在期间
        QFilter filterOrg = new QFilter("org", "=", orgId);
        QFilter filterDepreuse = new QFilter("depreuse", "=", depreuseId);
        DynamicObject assetbook =
                BusinessDataServiceHelper.loadSingle("fa_assetbook", "periodtype", new QFilter[] {filterOrg, filterDepreuse});
        if (null == assetbook) {
            return null;
        }
        QFilter periodtype = new QFilter("periodtype", "=", assetbook.getLong("periodtype.id"));
        QFilter periodbegin = new QFilter("begindate", "<=", bizdate);
        QFilter periodend = new QFilter("enddate", ">=", bizdate);
        DynamicObject periodDate = BusinessDataServiceHelper.loadSingle("bd_period", "id,number", new QFilter[] {periodtype, periodbegin, periodend});
        if (null == periodDate) {
            return null;
        }
        // 返回期间ID
        return Long.parseLong(periodDate.getPkValue().toString());
    }
}
