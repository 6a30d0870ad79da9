/*
 * Blocks a merge when a depreciation adjustment bill of the same organization lists one of the
 * merge's cards and has a period equal to the merge period. Matching uses the period id, not a
 * date range.
 */
package kd.fi.fa.opplugin.merge;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.common.util.Fa;

/**
 * description: 合并卡片当期存在折旧调整业务的校验
 */
public class FaMergeBillDepreAdjustValidator extends FaMergeBillPeriodBizValidator {

    public FaMergeBillDepreAdjustValidator() {
        super("fa_depreadjustbill", Fa.dot("entryentity", "realcard"));
    }

    @Override
    protected QFilter[] getPeriodFilters(DynamicObject mergePeriod) {
        // 合并期间的折旧调整单
        return new QFilter[]{new QFilter("period", "=", mergePeriod.getLong("id"))};
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString("资产编码：%s，合并当期存在折旧调整业务，不允许做合并业务。",
                "FaMergeBillDepreAdjustValidator_0", "fi-fa-opplugin", new Object[0]);
    }
}
