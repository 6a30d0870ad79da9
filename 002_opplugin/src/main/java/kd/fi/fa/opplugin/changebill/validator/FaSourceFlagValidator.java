/*
 * Rejects manually entered bills whose entries reference cards generated by lease contracts. For
 * each bill, isManual decides from the clear source whether the bill counts as manual, and only
 * those bills are scanned. Each row of the configured entry collection whose card's sourceflag is
 * a lease-contract name gets its own error.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.constants.FaClearSourceEnum;

/**
 * 校验单据是否人工录入：租赁合同生成的卡片只能由租赁合同的业务（如租赁终止生成的清理单）处理，
 * 手工录入的单据不能选这些卡片。
 */
public class FaSourceFlagValidator extends AbstractValidator {

    /**
     * 租赁合同生成的卡片来源
     */
    private static final List<String> LEASE_SOURCE_FLAGS = Arrays.asList(SourceFlagEnum.getLeaseContractNames());

    /**
     * Both fields are set by the constructor, so one validator class serves bills with different
     * entry and card field names.
     */
    private final String entryKey;
    private final String realCardField;

    /**
     * @param entryKey      分录标识
     * @param realCardField 分录上的实物卡片字段
     */
    public FaSourceFlagValidator(String entryKey, String realCardField) {
        this.entryKey = entryKey;
        this.realCardField = realCardField;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!isManual(bill)) {
                continue;
            }
            // Row numbers count every entry, including entries without a card, so the number in
            // the message matches the row's position in the list. The first row is 1.
            int rowIndex = 0;
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                rowIndex++;
                DynamicObject realCard = entry.getDynamicObject(realCardField);
                if (realCard != null && LEASE_SOURCE_FLAGS.contains(realCard.getString("sourceflag"))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "第%1$s行，资产编码：%2$s，租赁合同生成的卡片只能由租赁合同业务处理，不能手工录入单据。",
                            "FaSourceFlagValidator_0", "fi-fa-opplugin", new Object[0]), rowIndex, realCard.getString("number")));
                }
            }
        }
    }

    /**
     * 有清理来源的单据，来源为空、手工新增或清理申请（用户申请）时为人工录入，
     * 由调拨、租赁终止、合并、拆分生成的不是；其他单据都是人工录入。
     */
    private boolean isManual(DynamicObject bill) {
        if (!bill.containsProperty("clearsource")) {
            return true;
        }
        String clearSource = bill.getString("clearsource");
        // A source made only of spaces is treated the same as null.
        return clearSource == null || clearSource.trim().isEmpty() || FaClearSourceEnum.ADDNEW.name().equals(clearSource)
                || FaClearSourceEnum.CLEARAPPLY.name().equals(clearSource);
    }
}
