/*
 * Reads the per-organization split.currentperiod.enable parameter from fa_billparam, either across
 * all organizations or for one, using FaBillParamUtils for the truth test and the single lookup.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 账簿数据升级结果：每个组织的升级结果记在业务参数 split.currentperiod.enable（fa_billparam）中，
 * 值为 true 表示该组织的数据已升级，可以启用本期拆分。
 */
public class FaAssetBookDataUpgradeLogUtils {

    public static final String CUR_PERIOD_SPLIT_PARAM = "split.currentperiod.enable";

    /**
     * 所有组织都已升级成功：至少有一个组织的参数，且每个组织的参数值都为 true。
     */
    public static boolean allOrgEnableCurPeriodSplit() {
        DynamicObjectCollection params = QueryServiceHelper.query("fa_billparam", Fa.comma("org", "value"),
                new QFilter[]{new QFilter("param", "=", CUR_PERIOD_SPLIT_PARAM)});
        // No parameter rows at all means nothing has been upgraded, so the answer is false rather
        // than a vacuous true.
        if (params.isEmpty()) {
            return false;
        }
        for (DynamicObject param : params) {
            // Any row whose value is not true or 1 makes the whole answer false.
            if (!FaBillParamUtils.isTrue(param.getString("value"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 组织是否已启用本期拆分：该组织的 split.currentperiod.enable 参数值为 true。
     */
    public static boolean enableCurPeriodSplit(long orgId) {
        // Null type and app leave only the org and key filters, so an org with no row reads as
        // false.
        return FaBillParamUtils.getBooleanValue(orgId, null, null, CUR_PERIOD_SPLIT_PARAM);
    }
}
