/*
 * Checks that the depreciated-period count on financial cards does not exceed what the asset
 * policy allows. validate builds the list of financial cards, taken either from the finentry rows
 * of asset cards or directly from financial-card entities, plus a map from card id to the data
 * entity that should receive any error. getErrInfo then batch-loads policy entries by depreciation
 * system and asset category. It compares each card's count with the number of periods between the
 * real card accounting date and the financial accounting date.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.DepreTimeEnum;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.utils.FaAssetCardUtils;

/**
 * 校验财务卡片已折旧期间数和会计期间之间的关系
 */
public class DepredAmountValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(DepredAmountValidator.class);

    @Override
    public void validate() {
        // Stays empty for any entity key other than the two handled below, and getErrInfo then
        // reports nothing.
        List<DynamicObject> finCards = new ArrayList<>(16);
        String entityKey = this.getEntityKey();
        Map<Long, ExtendedDataEntity> finCardIdToEntity = new HashMap<>(dataEntities.length);
        if ("fa_asset_card".equals(entityKey)) {
            List<DynamicObject> assetCardFinList = new ArrayList<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject assetCard = dataEntity.getDataEntity();
                DynamicObjectCollection assetCardFins = assetCard.getDynamicObjectCollection("finentry");
                for (DynamicObject entry : assetCardFins) {
                    DynamicObject finCard = entry.getDynamicObject("fincard");
                    if (Objects.isNull(finCard)) {
                        continue;
                    }
                    assetCardFinList.add(finCard);
                    // Errors for a financial card are attached to the asset card that holds it; if
                    // several asset cards list the same card, the last one is used.
                    finCardIdToEntity.put(finCard.getLong("id"), dataEntity);
                }
            }

            // Without the assetCardFinInfo option, the cards are reloaded from the database with
            // only the fields that getErrInfo reads.
            boolean containsFinInfo = this.getOption().containsVariable("assetCardFinInfo");
            if (!containsFinInfo) {
                //从数据库中重新查询财务卡片
                List<Long> finCardIds = assetCardFinList.stream().map(card -> card.getLong("id")).collect(Collectors.toList());
                finCards = queryFinCardDynObjList(finCardIds);
            } else {
                finCards = Arrays.asList(FaAssetCardUtils.getFinCardsForOperate(this.getOption(), null, assetCardFinList));
                for (DynamicObject finCard : finCards) {
                    long finCardId = finCard.getLong("id");
                    // Cards returned by the helper that were not among the asset cards' entries
                    // are attributed to the first data entity, so their errors still have a
                    // target.
                    if (!finCardIdToEntity.containsKey(finCardId)) {
                        finCardIdToEntity.put(finCardId, this.dataEntities[0]);
                    }
                }
            }
        }
        if ("fa_card_fin".equals(entityKey)) {
            // Here each data entity is itself a financial card, so no reload is needed.
            finCards = Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
            for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                DynamicObject finCard = dataEntity.getDataEntity();
                if (finCard != null) {
                    finCardIdToEntity.put(finCard.getLong("id"), dataEntity);
                }
            }
        }
        getErrInfo(finCards, finCardIdToEntity);
    }

    /**
     * 查询 财务卡片
     *
     * @param finCardIdList 财务卡片ID合集
     * @return 财务卡片动态对象合集
     */
    private List<DynamicObject> queryFinCardDynObjList(List<Long> finCardIdList) {
        // Selects only the policy-related fields, the two dates, the source flag, the depreciated
        // count and the method, which is all that getErrInfo uses.
        QFilter[] filters = {new QFilter("id", "in", finCardIdList)};
        String selectFields = String.join(",",
                "assetbook.depresystem",
                "assetbook.periodtype",
                "assetcat",
                "realcard.realaccountdate",
                "realcard.sourceflag",
                "depredamount",
                "depremethod",
                "finaccountdate");
        return Arrays.asList(BusinessDataServiceHelper.load("fa_card_fin", selectFields, filters));
    }

    /**
     * Errors are reported through finCardIdToEntity, so every card id checked here needs an entry
     * in that map.
     */
    private void getErrInfo(List<DynamicObject> validatorParamList, Map<Long, ExtendedDataEntity> finCardIdToEntity) {
        //根据 资产账簿 对应的 资产政策 、资产类别、设置
        //获取卡片来源为 “新增、导入、采购、工程转固、盘盈”已计提期间数应小于此可计提折旧期间数

        //1、资产类别集合和资产政策集合
        Set<Long> assetCatIdSet = new HashSet<>(validatorParamList.size());
        Set<Long> depreSystemIdSet = new HashSet<>(validatorParamList.size());
        for (DynamicObject findCard : validatorParamList) {
            // The ids are gathered into sets so the policy lookup below can be one batch call.
            assetCatIdSet.add(
                    (Long) findCard.getDynamicObject("assetcat").getPkValue());

            depreSystemIdSet.add(
                    (Long)
                            findCard
                                    .getDynamicObject("assetbook")
                                    .getDynamicObject("depresystem")
                                    .getPkValue());
        }
        //2、关联查询资产政策相关字段
        Map<Long, Map<Long, DynamicObject>> depreSystemAndCatBatch =
                AssetPolicyUtil.getByDepreSystemAndCatBatch(depreSystemIdSet, assetCatIdSet);

        //卡片来源为 “新增、导入、采购、工程转固、盘盈”
        List<String> sourceFlagList = getSourceFlagList();

        for (DynamicObject findCard : validatorParamList) {
            long finCardId = findCard.getLong("id");
            //已折旧期间数
            int depredamount = findCard.getBigDecimal("depredamount").intValue();
            //折旧方法
            DynamicObject depremethod = findCard.getDynamicObject("depremethod");

            String sourceFlag = findCard.getString("realcard.sourceflag");
            // Cards from other sources, and cards with zero periods depreciated, are not checked.
            if (!sourceFlagList.contains(sourceFlag) || depredamount == 0) {
                continue;
            }
            Long depreSystemId =
                    (Long)
                            findCard
                                    .getDynamicObject("assetbook")
                                    .getDynamicObject("depresystem")
                                    .getPkValue();

            Map<Long, DynamicObject> assetCat2DepreSystemEntry =
                    depreSystemAndCatBatch.get(depreSystemId);
            // When the depreciation system has no category entries, the card is skipped with a log
            // line.
            if (assetCat2DepreSystemEntry.isEmpty()) {
                log.info("根据资产政策ID：{} 获取不到 Map<资产类别id, 资产政策分录>>", depreSystemId);
                continue;
            }

            Long assetCatId = (Long) findCard.getDynamicObject("assetcat").getPkValue();

            DynamicObject depreSystemEntryDynObj = assetCat2DepreSystemEntry.get(assetCatId);
            if (Objects.isNull(depreSystemEntryDynObj)) {
                log.info("根据资产类别ID：{} 获取不到资产政策分录", assetCatId);
                continue;
            }

            // 计提时间
            String depretime = depreSystemEntryDynObj.getString("depretime");
            // 可计提期间数
            String errMsg = ResManager.loadKDString("录入的已折旧期间数大于根据资产政策应该计提的最大期间数。",
                    "DepredAmountValidator_0",
                    "fi-fa-opplugin",
                    new Object[0]);
            Date realaccountdate = findCard.getDate("realcard.realaccountdate");
            Date finaccountDate = findCard.getDate("finaccountdate");
            // 资产账簿期间类型
            Object periodTypeId =
                    findCard
                            .getDynamicObject("assetbook")
                            .getDynamicObject("periodtype")
                            .getPkValue();
            // Number of periods of the book's period type between the real card accounting date
            // and the financial accounting date.
            int diffBetweenPeriods =
                    PeriodUtil.getDiffBetweenPeriods(realaccountdate, finaccountDate, periodTypeId);
            // Cards with no depreciation method, or with method type "5", are skipped after the
            // period difference has been computed.
            if (depremethod == null  || "5".equals(depremethod.getString("type")) ) {
                continue;
            }

            // Example with a difference of 3 periods: under NEW a count of 3 passes and 4 fails,
            // while under CLEAR the limit is 2, so 3 fails. A difference of 0 rejects any positive
            // count, whatever the time setting.
            if (diffBetweenPeriods == 0 && depredamount > 0) {
                addErrorMessage(finCardIdToEntity.get(finCardId), errMsg);
            } else if (DepreTimeEnum.NEW.name().equals(depretime)
                    && depredamount > diffBetweenPeriods) {
                addErrorMessage(finCardIdToEntity.get(finCardId), errMsg);
            } else if (DepreTimeEnum.CLEAR.name().equals(depretime)
                    && depredamount > diffBetweenPeriods - 1) {
                addErrorMessage(finCardIdToEntity.get(finCardId), errMsg);
            }
        }
    }

    /**
     * Returns the five source flags whose cards are checked; a new list is built on every call.
     */
    private List<String> getSourceFlagList() {
        List<String> sourceFlag = new ArrayList<>(5);
        sourceFlag.add("ADD");
        sourceFlag.add("IMPORT");
        sourceFlag.add("PURCHASE");
        sourceFlag.add("ENGINEERINGTRANS");
        sourceFlag.add("INVENTORYPROFIT");
        return sourceFlag;
    }
}
