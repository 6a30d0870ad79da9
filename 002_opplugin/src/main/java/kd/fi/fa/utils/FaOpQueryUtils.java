/*
 * Thin pass-through to FaUtils.getPeriodByDate, giving operation plugins a period lookup by date
 * and period type.
 */
package kd.fi.fa.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.utils.FaUtils;

/**
 * 资产业务单据操作的公共查询
 */
public class FaOpQueryUtils {

    /**
     * 该期间类型下包含日期的期间（id、number、name、begindate、enddate），没有时为 null
     */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId) {
        return FaUtils.getPeriodByDate(date, periodTypeId);
    }
}
