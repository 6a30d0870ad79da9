/*
 * Checks the new value of the fa_card_fin.preusingamount change item against each financial card's
 * depreciation method. validate first loads, in one query across all bills, every financial card
 * named in any field entry. It then examines, per bill, only the entries for that field. Under the
 * method whose type is "5", the new value may have no more decimal places than the workload unit's
 * precision. Under any other method, or with no method, the new value must be a non-negative whole
 * number. Each offending asset number gets its own message, which states the unit precision.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 变更后抵减月份数 校验器
 * 规则：
 * 1.如果折旧方法为工作量法，则变更后的值的精度不能超过工作量单位精度
 * 2.如果折旧方法不是工作量法或为空，则要求为非负整数，否则报错：录入的变更后的值的精度应小于等于单位精度。
 **/
public class FaChangeBillPreusingAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 预先准备所有的财务卡片
        Map<Long, DynamicObject> finCardId2DynObjMap = getFinCardId2DynObjMap();
        // The card map must be built before this loop, because the loop reads the depreciation
        // method, unit and number from the loaded cards, not from the entry's reference.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            // 设置集合 只要key对应的折旧的抵扣月份数不合法，就需要抛出给error信息
            Map<String, Integer> assetNumber2PrecisionMap = new HashMap<>(16);
            for (DynamicObject entry : fieldEntry) {
                String field = entry.getString("field");
                if (!"fa_card_fin.preusingamount".equals(field)) {
                    continue;
                }
                // Stays 0 when the card has no workload unit, so in that case only whole numbers
                // pass, even under the workload method.
                int unitPrecision = 0;
                // 获取财务卡片
                DynamicObject finCard = entry.getDynamicObject("fincard1");
                if (Objects.isNull(finCard)) {
                    continue;
                }
                // Replaces the entry's reference with the loaded card, which holds depremethod,
                // workloadunit and number.
                finCard = finCardId2DynObjMap.get(finCard.getPkValue());
                // 根据workloadunit获取单位精度
                DynamicObject workLoadUnitDyn = finCard.getDynamicObject("workloadunit");
                if (Objects.nonNull(workLoadUnitDyn)) {
                    unitPrecision = workLoadUnitDyn.getInt("precision");
                }
                BigDecimal afterValue = entry.getBigDecimal("aftervalue");
                String assetNumber = finCard.getString("number");
                // 根据depremethod获取工作量法的type
                DynamicObject depreMethodDynObj = finCard.getDynamicObject("depremethod");
                if (Objects.isNull(depreMethodDynObj)) {
                    // Without a method, the non-workload rule applies. For example, -1 fails the
                    // sign test, and 2.3 fails because rounding up gives 3, which differs from
                    // 2.3.
                    if ((BigDecimal.ZERO.compareTo(afterValue) > 0)
                            || (afterValue.setScale(0, RoundingMode.UP).compareTo(afterValue) != 0)) {
                        assetNumber2PrecisionMap.put(assetNumber, unitPrecision);
                    }
                    continue;
                }
                String depreMethodType = depreMethodDynObj.getString("type");
                if ("5".equals(depreMethodType)) {
                    // 工作量法，afterValue没有长度限制，精度必须 ≤ 工作量单位的精度
                    String afterValueStr = afterValue.stripTrailingZeros().toPlainString();
                    int afterValuePrecision = 0;
                    if (afterValueStr.split("\\.").length > 1) {
                        afterValuePrecision = afterValueStr.split("\\.")[1].length();
                    }
                    if (afterValuePrecision > unitPrecision) {
                        assetNumber2PrecisionMap.put(assetNumber, unitPrecision);
                    }
                    continue;
                }
                // 非工作量法，要求 afterValue 为非负整数
                // 要求不小于0
                if ((BigDecimal.ZERO.compareTo(afterValue) > 0)
                        // 要求是round up的整数
                        || (afterValue.setScale(0, RoundingMode.UP).compareTo(afterValue) != 0)) {
                    assetNumber2PrecisionMap.put(assetNumber, unitPrecision);
                }
            }
            // 遍历key，给出error信息
            assetNumber2PrecisionMap.forEach((assetNumber, precision) -> {
                String errorMsg = String.format(
                        ResManager.loadKDString("资产编码：%1$s，录入的变更后的值的精度应小于等于单位精度%2$s。",
                                "FaChangeBillPreusingAmountValidator_0", "fi-fa-opplugin", new Object[0]), assetNumber, precision);
                this.addErrorMessage(dataEntity, errorMsg);
            });
        }
    }


    /**
     * 获取所有的财务卡片id，dynobj
     */
    private Map<Long, DynamicObject> getFinCardId2DynObjMap() {
        // Gathers ids from every bill in this validation batch so that all cards load in a single
        // call. Entries without a financial card are skipped.
        List<Object> finCardIdList = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            for (DynamicObject entry : fieldEntry) {
                DynamicObject finCard = entry.getDynamicObject("fincard1");
                if (finCard == null) {
                    continue;
                }
                finCardIdList.add(finCard.getPkValue());
            }
        }
        Map<Long, DynamicObject> finCardId2DynObjMap = new HashMap<>(16);
        String selectFields = Fa.comma("id", "depremethod", "workloadunit", "number");
        QFilter qFilter = new QFilter("id", "in", finCardIdList);
        // Only id, depremethod, workloadunit and number are selected, so validate must not read
        // any other card field.
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selectFields, qFilter.toArray());
        for (DynamicObject finCard : finCards) {
            finCardId2DynObjMap.put(finCard.getLong("id"), finCard);
        }

        return finCardId2DynObjMap;
    }


}
