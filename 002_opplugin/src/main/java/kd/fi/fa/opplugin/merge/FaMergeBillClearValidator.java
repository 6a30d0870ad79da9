/*
 * Blocks a merge when a clear bill of the same organization, with a clear date within the merge
 * period, lists one of the merge's cards in its detail entries. The base class queries and
 * reports.
 */
package kd.fi.fa.opplugin.merge;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.common.util.Fa;

/**
 * description: 合并卡片当期存在清理业务的校验
 */
public class FaMergeBillClearValidator extends FaMergeBillPeriodBizValidator {

    public FaMergeBillClearValidator() {
        super("fa_clearbill", Fa.dot("detail_entry", "realcard"));
    }

    @Override
    protected QFilter[] getPeriodFilters(DynamicObject mergePeriod) {
        // 清理日期在合并期间内
        return dateInPeriod("cleardate", mergePeriod);
    }

    @Override
    protected String getErrorMessage() {
        return ResManager.loadKDString("资产编码：%s，合并当期存在清理业务，不允许做合并业务。",
                "FaMergeBillClearValidator_0", "fi-fa-opplugin", new Object[0]);
    }
}
