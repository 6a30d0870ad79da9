/*
 * Validates card deletion through reference checks. It gathers the ids and numbers of entities
 * that have not already failed validation, then asks FaCheckBaseDataRef which of them are
 * referenced under billNumber. Each returned message is attached to the entity with that number.
 * References from fa_clearapplybill and fa_additiondevrecord are ignored.
 */
package kd.fi.fa.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.utils.FaCheckBaseDataRef;

/**
 * 删除时的引用校验，将引用信息作为错误提示返回。
 */
public class FaCardDeleteRelationValidator extends AbstractValidator {

    /**
     * 检查引用时使用的单据标识
     */
    private String billNumber;

    public FaCardDeleteRelationValidator(String billNumber) {
        this.billNumber = billNumber;
    }

    @Override
    public void validate() {
        // Without a primary key property there is nothing to look up, so validation ends with no
        // messages.
        PKFieldProp pkProp = (PKFieldProp) getValidateContext().getSubEntityType().getPrimaryKey();
        if (pkProp == null) {
            return;
        }
        ExtendedDataEntity dataObj;
        Object idValue;
        Map<Object, String> idToNumber  = new HashMap<>(dataEntities.length);
        Map<String, ExtendedDataEntity>  numberToExtendedDateEntity  = new HashMap<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            dataObj = dataEntities[i];
            // Entities already flagged by earlier validators are left out, so only entities with
            // no errors reach the reference check.
            if (!validateContext.getValidateResults().getErrorDataIndexs().contains(dataObj.getDataEntityIndex())) {
                idValue = dataObj.getBillPkId();
                // Only ids for which the key's value comparator returns false are collected.
                if (!pkProp.getValueComparator().compareValue(idValue)) {
                    String number = dataObj.getDataEntity().getString("number");
                    idToNumber.put( idValue, number);
                    // Results come back keyed by number, and this map routes them to their
                    // entities. Two entities with the same number share one entry, so the later
                    // one receives the message.
                    numberToExtendedDateEntity.put(number, dataObj);
                }
            }
        }
        if (idToNumber.isEmpty()) {
            return;
        }
        // 指定校验时，忽略的校验项(逗号,作为分割)
        this.getOption().setVariableValue("ignorerefentityids", String.join(",", "fa_clearapplybill", "fa_additiondevrecord"));
        try {
            Map<String, String> checkRefResult = FaCheckBaseDataRef.checkRef(billNumber, getOption(), idToNumber);
            for (Map.Entry<String, String> checkRef : checkRefResult.entrySet()) {
                String number = checkRef.getKey();
                ExtendedDataEntity extendedDataEntity = numberToExtendedDateEntity.get(number);
                addErrorMessage(extendedDataEntity, checkRef.getValue());
            }
        } catch (Exception e) {
            // Any exception from the reference check ends validation with a KDBizException that
            // carries the original message.
            throw new KDBizException(String.format(ResManager.loadKDString("卡片检查引用异常：%s", "FaCardDeleteRelationValidator_0", "fi-ai-formplugin", new Object[0]), e.getMessage()));
        }
    }
}
