package kd.fi.fa.opplugin.merge;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * description: 合并卡片当期存在折旧调整业务的校验
 */
public class FaMergeBillDepreAdjustValidator extends AbstractValidator {
    @Override
    public void validate() {
        String numberField = Fa.dot("entryentity", "realcard", "number");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            Set<Long> ids = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
            DynamicObject mergePeriod = FaMergeBillUtils.getMergePeriod(mergeBill);
            if (ids.isEmpty() || mergePeriod == null) {
                continue;
            }
            // 查询合并期间内这些卡片的折旧调整单
            DynamicObjectCollection adjustBills = QueryServiceHelper.query("fa_depreadjustbill", numberField,
                    new QFilter[]{new QFilter("org", "=", mergeBill.getLong(Fa.id("org"))),
                            new QFilter("period", "=", mergePeriod.getLong("id")),
                            new QFilter(Fa.dot("entryentity", "realcard"), "in", ids)});
            Set<String> numbers = new TreeSet<>();
            for (DynamicObject adjustBill : adjustBills) {
                numbers.add(adjustBill.getString(numberField));
            }
            if (!numbers.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("资产编码：%s，合并当期存在折旧调整业务，不允许做合并业务。",
                        "FaMergeBillDepreAdjustValidator_0", "fi-fa-opplugin", new Object[0]), String.join("、", numbers)));
            }
        }
    }
}
