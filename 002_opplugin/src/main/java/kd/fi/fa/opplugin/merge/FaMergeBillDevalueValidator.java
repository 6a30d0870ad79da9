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
 * description: 合并卡片当期存在减值业务的校验
 */
public class FaMergeBillDevalueValidator extends AbstractValidator {
    @Override
    public void validate() {
        String numberField = Fa.dot("changebillentry", "realcard", "number");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            Set<Long> ids = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
            DynamicObject mergePeriod = FaMergeBillUtils.getMergePeriod(mergeBill);
            if (ids.isEmpty() || mergePeriod == null) {
                continue;
            }
            // 查询合并期间内这些卡片的减值单
            DynamicObjectCollection devalueBills = QueryServiceHelper.query("fa_asset_devalue", numberField,
                    new QFilter[]{new QFilter("org", "=", mergeBill.getLong(Fa.id("org"))),
                            new QFilter("devalueperiod", "=", mergePeriod.getLong("id")),
                            new QFilter(Fa.dot("changebillentry", "realcard"), "in", ids)});
            Set<String> numbers = new TreeSet<>();
            for (DynamicObject devalueBill : devalueBills) {
                numbers.add(devalueBill.getString(numberField));
            }
            if (!numbers.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("资产编码：%s，合并当期存在减值业务，不允许做合并业务。",
                        "FaMergeBillDevalueValidator_0", "fi-fa-opplugin", new Object[0]), String.join("、", numbers)));
            }
        }
    }
}
