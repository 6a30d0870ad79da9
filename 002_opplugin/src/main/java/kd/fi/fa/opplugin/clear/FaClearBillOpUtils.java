/*
 * Sets the clear period of each bill in the operation before it runs, passing each bill in turn to
 * the clear-bill facade.
 */
package kd.fi.fa.opplugin.clear;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;

/**
 * 清理单操作公共方法
 */
public class FaClearBillOpUtils {

    /**
     * 清理期间赋值：记账日期在组织主账簿期间类型下所在的期间；
     * 记账日期为空或找不到期间时取主账簿的当前期间。组织没有主账簿时不赋值。
     */
    public static void clearPeriodValuation(BeforeOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            ClearBillGenerateFacade.setClearPeriod(bill);
        }
    }
}
