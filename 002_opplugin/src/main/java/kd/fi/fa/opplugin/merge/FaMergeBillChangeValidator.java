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
 * description: 合并卡片当期存在变更业务的校验
 */
public class FaMergeBillChangeValidator extends AbstractValidator {
    @Override
    public void validate() {
        String numberField = Fa.dot("fieldentry", "realcard1", "number");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            Set<Long> ids = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
            DynamicObject mergePeriod = FaMergeBillUtils.getMergePeriod(mergeBill);
            if (ids.isEmpty() || mergePeriod == null) {
                continue;
            }
            // 查询变更日期在合并期间内、变更了这些卡片的变更单
            DynamicObjectCollection changeBills = QueryServiceHelper.query("fa_change_dept", numberField,
                    new QFilter[]{new QFilter("org", "=", mergeBill.getLong(Fa.id("org"))),
                            new QFilter("changedate", ">=", mergePeriod.getDate("begindate")),
                            new QFilter("changedate", "<=", mergePeriod.getDate("enddate")),
                            new QFilter(Fa.dot("fieldentry", "realcard1"), "in", ids)});
            Set<String> numbers = new TreeSet<>();
            for (DynamicObject changeBill : changeBills) {
                numbers.add(changeBill.getString(numberField));
            }
            if (!numbers.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("资产编码：%s，合并当期存在变更业务，不允许做合并业务。",
                        "FaMergeBillChangeValidator_0", "fi-fa-opplugin", new Object[0]), String.join("、", numbers)));
            }
        }
    }
}
