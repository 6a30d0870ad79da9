/*
 * Checks the workload depreciation data of each card produced by an asset split bill. The
 * validator first loads, in one query, the stored depreciation method of every source financial
 * card referenced by the bills. It then walks every before-split row and its after-split rows. For
 * each after-split row it takes the depreciation method, workload unit, expected usage and used
 * amount either from the linked source card or from the row's own fields. It passes them to
 * CheckFaFinCardDataUtil and adds any messages to the bill, tagged with the depreciation use name
 * and the row number.
 */
package kd.fi.fa.opplugin.split;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.utils.CheckFaFinCardDataUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 拆分单拆分后卡片的工作量校验
 */
public class FaSplitCardBillWorkLoadValidator extends AbstractValidator {

    /**
     * The method map is built once, before the loops, so a single database load serves every bill
     * in the batch rather than one query per row.
     */
    @Override
    public void validate() {
        // 从数据和库中取出来所有交易卡片的折旧方法信息
        Map<Long, DynamicObject> finCardId2DepreMethodTypeMap = this.getFinCardId2DepreMethodTypeMap();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            DynamicObjectCollection assetSplitBefEntry = splitBill.getDynamicObjectCollection(
                "assetsplitentry");

            for (DynamicObject assetSplitBefDynObj : assetSplitBefEntry) {
                String depreuseName = assetSplitBefDynObj.getString(
                    Fa.dot(new String[]{"bef_depreuse", "name"}));
                DynamicObjectCollection aftSplitEntryDynObjColl
                    = assetSplitBefDynObj.getDynamicObjectCollection("subassetsplitentry");
                // i is the 1-based position of the row inside the current before-split row's
                // sub-entry. It restarts at 1 for each before-split row and is advanced for every
                // row, failed or not, so it always matches the row the user sees.
                int i = 1;
                for (DynamicObject aftSplitDynObj : aftSplitEntryDynObjColl) {
                    boolean isSourceCard = aftSplitDynObj.getBoolean("issourcecard");

                    Object depreMethodObj;
                    Object workLoadUnitObj;
                    Object preUsingAmountObj;
                    Object depredAmountObj;
                    // numberObj stays null for non-source rows, so the util gets no card number
                    // and the number-stripping step further down is skipped.
                    Object numberObj = null;
                    if (isSourceCard) {
                        // 如果是来源卡片，则
                        // 1.折旧方法从库中查询出的交易卡片取
                        // 2.工作量单位、预计使用量、已使用量、卡片编码都从分录上的交易卡片中取
                        DynamicObject finCard = aftSplitDynObj.getDynamicObject("aft_fincard");

                        // Only the method comes from the database map; the other values come from
                        // the card object on the entry. A card id that the load did not return
                        // yields null from get, and that null is what the util receives.
                        depreMethodObj = finCardId2DepreMethodTypeMap.get(finCard.getPkValue());
                        workLoadUnitObj = finCard.get("workloadunit");
                        preUsingAmountObj = finCard.get("preusingamount");
                        depredAmountObj = finCard.get("depredamount");
                        numberObj = finCard.get("number");
                    } else {
                        // 如果非来源卡片，则折旧方法、工作量单位、预计使用量、已使用量都从拆分后分录中取
                        depreMethodObj = aftSplitDynObj.get("aft_depremethod");
                        workLoadUnitObj = aftSplitDynObj.get("aft_workloadunit");
                        preUsingAmountObj = aftSplitDynObj.get("aft_preusingamount");
                        depredAmountObj = aftSplitDynObj.get("aft_depredamount");
                    }

                    // An empty result set means the row passes; each element is one separate
                    // problem found by the util.
                    Set<String> errorMsgSet = CheckFaFinCardDataUtil.checkPreUsingAmountAndDepredAmount(depreMethodObj
                        , workLoadUnitObj, preUsingAmountObj, depredAmountObj, numberObj);
                    if (errorMsgSet.size() > 0) {
                        String errorMsg = String.join(";", errorMsgSet);
                        // Every occurrence of the card number is removed from the joined text,
                        // because the message already identifies the row by depreciation use and
                        // row number. For example, a number "C01" in two messages is cut from
                        // both.
                        if (numberObj != null && StringUtils.isNotEmpty(numberObj.toString())) {
                            // 把错误信息中的卡片编码去掉
                            errorMsg = errorMsg.replace(numberObj.toString(), "");
                        }
                        // With depreciation use "Tax" and i = 2, the message reads
                        // 折旧用途：Tax，拆分后卡片第2行： followed by the joined errors.
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "折旧用途：%1$s，拆分后卡片第%2$s行：%3$s"
                            , "FaSplitCardBillWorkLoadValidator_0", "fi-fa-opplugin"
                            , new Object[0]), depreuseName, i, errorMsg));
                    }
                    i++;
                }
            }
        }
    }

    /**
     * 从数据和库中取出来所有交易卡片的折旧方法信息
     *
     * @return 以id为key, depreMethod为value的Map
     */
    private Map<Long, DynamicObject> getFinCardId2DepreMethodTypeMap() {
        // 遍历所有拆分分录，获取其中是交易卡片的资产id
        List<Object> finCardIdList = new ArrayList<>(16);
        // Gathers the primary key of each source-card after-split row across all bills. The ids
        // are added as found, so a card referenced twice appears twice in the list.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            DynamicObjectCollection assetSplitBefEntry = splitBill.getDynamicObjectCollection(
                "assetsplitentry");

            for (DynamicObject assetSplitBefDynObj : assetSplitBefEntry) {
                DynamicObjectCollection aftSplitEntryDynObjColl
                    = assetSplitBefDynObj.getDynamicObjectCollection("subassetsplitentry");
                for (DynamicObject aftSplitDynObj : aftSplitEntryDynObjColl) {
                    boolean isSourceCard = aftSplitDynObj.getBoolean("issourcecard");
                    if (isSourceCard) {
                        DynamicObject finCard = aftSplitDynObj.getDynamicObject("aft_fincard");
                        finCardIdList.add(finCard.getPkValue());
                    }
                }
            }
        }

        Map<Long, DynamicObject> finCardId2DepreMethod = new HashMap<>(16);
        // With no source-card rows, an empty map is returned and no "in" query is built from an
        // empty list.
        if (finCardIdList.size() == 0) {
            return finCardId2DepreMethod;
        }

        // 从库中取出来所有交易卡片的折旧方法信息
        String selectFields = Fa.comma(new String[]{"id", "depremethod"});
        QFilter qFilter = new QFilter("id", "in", finCardIdList);
        // Only id and depremethod are loaded from fa_card_fin. The map value is the depreciation
        // method reference object itself, which validate hands to the util.
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selectFields, qFilter.toArray());
        for (DynamicObject finCard : finCards) {
            finCardId2DepreMethod.put(finCard.getLong("id"), finCard.getDynamicObject("depremethod"));
        }

        return finCardId2DepreMethod;
    }
}
