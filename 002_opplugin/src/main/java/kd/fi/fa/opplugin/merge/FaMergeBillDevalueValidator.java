/*
 * Blocks a merge when an impairment bill of the same organization lists one of the merge's cards
 * and has a devalue period equal to the merge period. Matching uses the period id, not a date
 * range.
 */
package kd.fi.fa.opplugin.merge;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.common.util.Fa;

/**
 * description: 合并卡片当期存在减值业务的校验
 */
public class FaMergeBillDevalueValidator extends FaMergeBillPeriodBizValidator {

    public FaMergeBillDevalueValidator() {
        super("fa_asset_devalue", Fa.dot("changebillentry", "realcard"));
    }

    @Override
    protected QFilter[] getPeriodFilters(DynamicObject mergePeriod) {
        // 合并期间的减值单
        return new QFilter[]{new QFilter("devalueperiod", "=", mergePeriod.getLong("id"))};
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString("资产编码：%s，合并当期存在减值业务，不允许做合并业务。",
                "FaMergeBillDevalueValidator_0", "fi-fa-opplugin", new Object[0]);
    }
}
