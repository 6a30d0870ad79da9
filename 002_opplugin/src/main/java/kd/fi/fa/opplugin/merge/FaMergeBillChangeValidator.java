/*
 * Blocks a merge when a change bill of the same organization, dated within the merge period, has a
 * field-entry row for one of the merge's cards. The base class runs the query and builds the
 * message.
 */
package kd.fi.fa.opplugin.merge;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.common.util.Fa;

/**
 * description: 合并卡片当期存在变更业务的校验
 */
public class FaMergeBillChangeValidator extends FaMergeBillPeriodBizValidator {

    public FaMergeBillChangeValidator() {
        super("fa_change_dept", Fa.dot("fieldentry", "realcard1"));
    }

    @Override
    protected QFilter[] getPeriodFilters(DynamicObject mergePeriod) {
        // 变更日期在合并期间内
        return dateInPeriod("changedate", mergePeriod);
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString("资产编码：%s，合并当期存在变更业务，不允许做合并业务。",
                "FaMergeBillChangeValidator_0", "fi-fa-opplugin", new Object[0]);
    }
}
