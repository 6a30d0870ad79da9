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
 * description: 合并卡片当期存在清理业务的校验
 */
public class FaMergeBillClearValidator extends AbstractValidator {
    @Override
    public void validate() {
        String numberField = Fa.dot("detail_entry", "realcard", "number");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            Set<Long> ids = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
            DynamicObject mergePeriod = FaMergeBillUtils.getMergePeriod(mergeBill);
            if (ids.isEmpty() || mergePeriod == null) {
                continue;
            }
            // 查询清理日期在合并期间内、清理了这些卡片的清理单
            DynamicObjectCollection clearBills = QueryServiceHelper.query("fa_clearbill", numberField,
                    new QFilter[]{new QFilter("org", "=", mergeBill.getLong(Fa.id("org"))),
                            new QFilter("cleardate", ">=", mergePeriod.getDate("begindate")),
                            new QFilter("cleardate", "<=", mergePeriod.getDate("enddate")),
                            new QFilter(Fa.dot("detail_entry", "realcard"), "in", ids)});
            Set<String> numbers = new TreeSet<>();
            for (DynamicObject clearBill : clearBills) {
                numbers.add(clearBill.getString(numberField));
            }
            if (!numbers.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("资产编码：%s，合并当期存在清理业务，不允许做合并业务。",
                        "FaMergeBillClearValidator_0", "fi-fa-opplugin", new Object[0]), String.join("、", numbers)));
            }
        }
    }
}
