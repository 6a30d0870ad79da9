/*
 * Saves a real-asset restart bill and fills in its catch-up depreciation. It first loads the
 * fields it needs and adds the save validator. Inside the operation transaction it moves each
 * entry's real card from deleted or ready to restarting, clears the restart-bill cache and stamps
 * each bill with the current period of its organization's main asset book. For every entry it
 * passes the cleared values to DailyDepreImpl, along with the clearing period and the period
 * before the restart date, and writes the two results back into that entry.
 */
package kd.fi.fa.opplugin.restartrealbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.depreciation.ClearValue;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.restartrealbill.validators.FaReStartRealBillSaveValidator;

/**
 * Operation plugin for saving restart bills; it runs under the parent's PC lock handling, with the
 * lock scheme chosen in setPcLockCofig.
 */
public class FaReStartRealBillSaveOp extends AbstractPcLockOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(FaReStartRealBillSaveOp.class);

    /**
     * The statuses a real card may have before the save; they are passed to the status update as
     * the allowed source statuses for the move to RESTARTING.
     */
    private static final List<BizStatusEnum> fromBizStatusList;

    static {
        fromBizStatusList = new ArrayList<>(2);
        fromBizStatusList.add(BizStatusEnum.DELETE);
        fromBizStatusList.add(BizStatusEnum.READY);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every key added here is read or written later in beginOperationTransaction, including
        // restartperiod, addeddepre and addeddepreamount, which it sets.
        List<String> fieldKeys = e.getFieldKeys();
        //单据信息
        fieldKeys.add("restartdate");
        fieldKeys.add("org");
        fieldKeys.add("reason");
        // 分录信息
        fieldKeys.add("restartentity");
        fieldKeys.add("entitydepreuse");
        fieldKeys.add("assetqty");
        fieldKeys.add("clearbillid");
        fieldKeys.add("realcard");
        fieldKeys.add("clearbilldetailid");
        fieldKeys.add("restclearqty");
        fieldKeys.add("restassetvalue");
        fieldKeys.add("restaddupdepre");
        fieldKeys.add("restdecval");
        fieldKeys.add("restpreresidualval");
        fieldKeys.add("addeddepre");
        fieldKeys.add("addeddepreamount");
        fieldKeys.add("restarttype");
        fieldKeys.add("addchangemode");
        fieldKeys.add("restartperiod");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The parent's validators are added first, then the restart-bill save validator; the
        // submit operation appends its own after this one.
        e.addValidator(new FaReStartRealBillSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The card status update runs before any depreciation is computed, inside the same
        // transaction, so it happens even for bills whose catch-up results come back empty.
        super.beginOperationTransaction(e);
        //将实物卡片业务状态由删除/就绪更新为重启中
        FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e,
                "restartentity", "realcard", BizStatusEnum.RESTARTING, fromBizStatusList);
        // 清除重启单缓存
        DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_fa_restartrealbill");
        // Drops the cached restart-bill data for t_fa_restartrealbill so later reads do not see
        // stale entries.
        cacheManager.removeByDt();
        // 缓存组织对应的主账簿
        Map<Long, DynamicObject> orgId2MainBookMap = new HashMap<>(10);
        // 获取单据数据
        DynamicObject[] bills = e.getDataEntities();
        // Each bill is handled on its own: it gets its own period stamp, its own calculation map
        // and its own write-back.
        for (DynamicObject bill : bills) {
            // 重启单分录
            DynamicObjectCollection restartEntity = bill.getDynamicObjectCollection("restartentity");
            Date reStartDate = bill.getDate("restartdate");
            DynamicObject orgDynObj = bill.getDynamicObject("org");
            //业务组织id
            Long orgId = orgDynObj.getLong("id");
            String orgName = orgDynObj.getString("name");
            //根据组织id获取主账簿
            DynamicObject mainAssetBookDynObj = orgId2MainBookMap.get(orgId);
            if (Objects.isNull(mainAssetBookDynObj)) {
                mainAssetBookDynObj = FaBizUtils.getAsstBookByOrg(orgId, Fa.comma("id", "curperiod"));
                if (Objects.nonNull(mainAssetBookDynObj)) {
                    orgId2MainBookMap.put(orgId, mainAssetBookDynObj);
                }
            }
            if (Objects.isNull(mainAssetBookDynObj)) {
                // A missing main book aborts the whole operation with an error naming the
                // organization, even if other bills in the batch are fine.
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "%s未设置主账簿。",
                        "FaReStartRealBillAuditValidator_0",
                        "fi-fa-opplugin", new Object[0]), orgName));
            }
            Long curPeriodId = mainAssetBookDynObj.getLong("curperiod");
            // The restart period comes from the main book's current period, while the calculation
            // below uses the book picked by each entry's depreciation use.
            bill.set("restartperiod", curPeriodId);

            //Map<清理处置单分录基础信息ID，补提计算结果>
            Map<Long, CalcResultModel> clearDetailBaseId2CalcResultMap = getId2CalcResultModelMap(
                    restartEntity, reStartDate, orgId);

            // 保存补提信息
            for (DynamicObject dynObj : restartEntity) {
                // The entry's clearing-detail reference supplies entrysid, the same key
                // getId2CalcResultModelMap used when it filled the map.
                DynamicObject clearBillDetailDynObj = dynObj.getDynamicObject("clearbilldetailid");
                // 清理处置单分录基础信息ID
                long clearBillEntryPk = clearBillDetailDynObj.getLong("entrysid");
                // If two entries share one entrysid, the later calculation overwrote the earlier
                // one in the map, so both entries get the same result.
                CalcResultModel calcResultModel = clearDetailBaseId2CalcResultMap.get(clearBillEntryPk);
                // A null result leaves the entry's addeddepre and addeddepreamount unchanged.
                if (Objects.nonNull(calcResultModel)) {
                    // 补提期间累计折旧额
                    dynObj.set("addeddepre", calcResultModel.getAddedAccumDepre());
                    // 补提折旧额
                    dynObj.set("addeddepreamount", calcResultModel.getReStartAddedDepredAmount());
                }
            }
        }
    }

    /**
     * 配置PC方案
     */
    protected void setPcLockCofig() {
        // Adds the clearing-detail lock scheme to the parent's list of lock configurations for
        // this operation.
        super.pcLockCofigBillNoList.add("FA_CLEARDETAIL_BASE_CONFIG_01");
    }

    /**
     * Map<清理处置单分录基础信息ID，补提计算结果>
     * @param restartEntity
     * @param reStartDate
     * @param orgId
     * @return
     */
    private Map<Long, CalcResultModel> getId2CalcResultModelMap(
            DynamicObjectCollection restartEntity, Date reStartDate, Long orgId){
        // The result maps each clearing entry ID (entrysid) to its catch-up result; its value is
        // null when the calculation returned nothing for the entry's card.
        Map<Long, CalcResultModel> result = new HashMap<>(restartEntity.size());
        for (DynamicObject entityDynObj : restartEntity) {
            // The depreciation use on each entry selects the asset book, so entries of one bill
            // may use books with different period types.
            long depreUseId = entityDynObj.getLong("entitydepreuse.id");
            //获取折旧用途对应的账簿
            DynamicObject assetBook = FaBizUtils.getAsstBookByOrgAndDepreuse(orgId, depreUseId,
                    "periodtype");
            long periodTypeId = assetBook.getLong("periodtype");

            //获取重启日期所在期间。
            DynamicObject reStartPeriod = PeriodUtil.getPeriodFullObjByDate(reStartDate, periodTypeId);
            // The calculation bounds are the clearing date's period and the period just before the
            // restart period. For example, clearing in period 3 and restarting in period 7 passes
            // periods 3 and 6.
            long reStartPeriodId = reStartPeriod.getLong("id");

            //获取重启日期所在期间的上一个期间ID -起始期间
            Long reStartPreviousPeriodId = FaPeriodUtils.getPreviousPeriodId(reStartPeriodId, periodTypeId);
            log.info("重启单记账日期所在期间的上一个期间Id：{}", reStartPreviousPeriodId);

            DynamicObject clearBillDetailDynObj = entityDynObj.getDynamicObject("clearbilldetailid");
            //清理日期所在期间
            Date clearBillEntryBizDate = clearBillDetailDynObj.getDate("bizdate");
            // The clearing date is mapped to a period with the same period type as the restart
            // date, so both bounds come from one calendar.
            DynamicObject clearBillEntryBizPeriod = PeriodUtil.getPeriodFullObjByDate(clearBillEntryBizDate, periodTypeId);
            long clearBillEntryBizPeriodId = clearBillEntryBizPeriod.getLong("id");

            //实物卡片主ID
            long realCardMasterId =
                    clearBillDetailDynObj.getLong("realcardmasterid");
            //清理处置单分录基础信息ID
            long clearBillEntryPk = clearBillDetailDynObj.getLong("entrysid");
            //清理信息
            ClearValue clearValue = new ClearValue();
            // ClearValue carries the values recorded at clearing: asset value, accumulated
            // depreciation, decval, preresidualval and depredamount, tagged with the entry ID and
            // the card master ID.
            clearValue.setClearBillEntryPk(clearBillEntryPk);
            clearValue.setRealCardMasterId(realCardMasterId);
            clearValue.setClearAssetvalue(clearBillDetailDynObj.getBigDecimal("assetvalue"));
            clearValue.setClearAddupdepre(clearBillDetailDynObj.getBigDecimal("addupdepre"));
            clearValue.setClearDecval(clearBillDetailDynObj.getBigDecimal("decval"));
            clearValue.setClearPreresidualval(clearBillDetailDynObj.getBigDecimal("preresidualval"));
            clearValue.setClearDepredAmount(clearBillDetailDynObj.getBigDecimal("depredamount"));
            log.info("clearValue：{}", clearValue);

            // Map<ID，ClearValue>列表，
            Map<Long, ClearValue> realMasterId2ClrValueMap = new HashMap<>(1);
            // A one-element map per entry means DailyDepreImpl is called once per restart entry,
            // each time with only that entry's card.
            realMasterId2ClrValueMap.put(realCardMasterId, clearValue);

            Map<Long, CalcResultModel> calcResultMap = depreClearValue2RestartBill(
                    orgId, depreUseId, clearBillEntryBizPeriodId, reStartPreviousPeriodId,
                    realMasterId2ClrValueMap);

            // The calculation returns results keyed by card master ID; they are re-keyed here by
            // clearing entry ID, which is what the write-back loop looks up.
            CalcResultModel calcResultModel = calcResultMap.get(realCardMasterId);
            result.put(clearBillEntryPk, calcResultModel);
            log.info("补提结果：{}", result);

        }
        return result;
    }

    private Map<Long, CalcResultModel> calcAccumulatedDepreciation(Long reStartPreviousPeriodId,
            Map<Long, List<ClearValue>> clearBillEntryBizPeriodId2ClearValueListMap, Long orgId,
            Long depreUseId){

        Set<Map.Entry<Long, List<ClearValue>>> entries = clearBillEntryBizPeriodId2ClearValueListMap.entrySet();
        Map<Long, CalcResultModel> calcResultMap = new HashMap<>(16);
        for(Map.Entry<Long, List<ClearValue>> map : entries){
            Long clearBillEntryBizPeriodId = map.getKey();
            List<ClearValue> clearValueList = map.getValue();
            Map<Long, List<ClearValue>> realCardMasterId2ListMap = clearValueList.stream()
                    .collect(Collectors.groupingBy(ClearValue::getRealCardMasterId));
            Map<Long, ClearValue> realMasterId2ClrValueMap = new HashMap<>(16);
            for(Map.Entry<Long, List<ClearValue>> entryMap : realCardMasterId2ListMap.entrySet()){
                Long realCardMasterId = entryMap.getKey();
                List<ClearValue> value = entryMap.getValue();
                if(value.size()==1){
                    //同一资产只有一条清理信息，合并计算
                    realMasterId2ClrValueMap.put(realCardMasterId,value.get(0));
                    continue;
                }

                // 同一资产有多条清理信息，逐条计算
                for(ClearValue clearValue : value){
                    Map<Long, ClearValue> realMasterId2ClrValueMap2 = new HashMap<>(1);
                    realMasterId2ClrValueMap2.put(realCardMasterId, clearValue);

                    Map<Long, CalcResultModel> realCardMasterId2ResultMap =
                            depreClearValue2RestartBill(orgId, depreUseId, clearBillEntryBizPeriodId
                                    , reStartPreviousPeriodId, realMasterId2ClrValueMap2);
                    realMasterId2ClrValueMap2.forEach((realMasterId, clearValue1) -> {
                        Long clearBillEntryPk = clearValue1.getClearBillEntryPk();
                        CalcResultModel calcResultModel = realCardMasterId2ResultMap.get(realMasterId);
                        if(Objects.nonNull(calcResultModel)){
                            calcResultMap.put(clearBillEntryPk, calcResultModel);
                        }
                    });
                }
            }
            if(realMasterId2ClrValueMap.size()>0){
                Map<Long, CalcResultModel> realCardMasterId2ResultMap =
                        depreClearValue2RestartBill(orgId, depreUseId,
                        clearBillEntryBizPeriodId, reStartPreviousPeriodId, realMasterId2ClrValueMap);
                realMasterId2ClrValueMap.forEach((realMasterId, clearValue) -> {
                    Long clearBillEntryPk = clearValue.getClearBillEntryPk();
                    CalcResultModel calcResultModel = realCardMasterId2ResultMap.get(realMasterId);
                    if(Objects.nonNull(calcResultModel)){
                        calcResultMap.put(clearBillEntryPk, calcResultModel);
                    }
                });
            }

        }
        return calcResultMap;
    }



    private Map<Long, CalcResultModel> depreClearValue2RestartBill(long orgId,
            long depreUseId, Long clearBillEntryBizPeriodId, Long reStartPreviousPeriodId,
            Map<Long, ClearValue> realMasterId2ClrValueMap){
        // A fresh DailyDepreImpl is created on every call.
        DailyDepreImpl dailyDepreImpl = new DailyDepreImpl();

        //补提计算，结果按实物卡片主ID返回
        Map<Long, Map<String, BigDecimal>> calcResultMap = dailyDepreImpl.depreClearValue2Restartbill(
                orgId, depreUseId, clearBillEntryBizPeriodId, reStartPreviousPeriodId,
                realMasterId2ClrValueMap
        );
        // Converts each card's string-keyed result map into a CalcResultModel, keyed by card
        // master ID.
        Map<Long, CalcResultModel> result = new HashMap<>(calcResultMap.size());
        calcResultMap.forEach((realMasterId, resultMap) -> {
            // A missing key counts as zero. For example, a map holding only addedAccumDepre=120
            // becomes CalcResultModel(120, 0).
            BigDecimal addedAccumDepre = resultMap.getOrDefault("addedAccumDepre", BigDecimal.ZERO);
            BigDecimal reStartAddedDepredamount = resultMap.getOrDefault("reStartAddedDepredAmount", BigDecimal.ZERO);
            result.put(realMasterId, new CalcResultModel(addedAccumDepre, reStartAddedDepredamount));
        });
        return result;
    }

    /**
     * Holds two values for one card: addedAccumDepre, written to the entry's addeddepre, and
     * reStartAddedDepredAmount, written to addeddepreamount.
     */
    static class CalcResultModel{
        private BigDecimal addedAccumDepre;
        private BigDecimal reStartAddedDepredAmount;

        public CalcResultModel(BigDecimal addedAccumDepre, BigDecimal depredAmount){
            this.addedAccumDepre = addedAccumDepre;
            this.reStartAddedDepredAmount = depredAmount;
        }

        public BigDecimal getAddedAccumDepre() {
            return addedAccumDepre;
        }

        public void setAddedAccumDepre(BigDecimal addedAccumDepre) {
            this.addedAccumDepre = addedAccumDepre;
        }

        public BigDecimal getReStartAddedDepredAmount() {
            return reStartAddedDepredAmount;
        }

        public void setReStartAddedDepredAmount(BigDecimal reStartAddedDepredAmount) {
            this.reStartAddedDepredAmount = reStartAddedDepredAmount;
        }

        @Override
        public String toString() {
            return "CalcResultModel{" + "addedAccumDepre=" + addedAccumDepre + ", reStartAddedDepredAmount=" + reStartAddedDepredAmount + '}';
        }
    }
}
