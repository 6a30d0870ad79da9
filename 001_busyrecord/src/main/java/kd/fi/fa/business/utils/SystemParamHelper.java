/*
 * Reads per-organization settings from fa_systemparam by organization and key. A missing row and a
 * blank value are both treated as unset, so the caller's default applies. The boolean and
 * change-empty readers build on getStringParam, and each lookup is one query.
 */
package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 固定资产系统参数：每个组织的参数值存于 fa_systemparam（org、param、value）。
 */
public class SystemParamHelper {

    private static final String ENTITY = "fa_systemparam";

    /**
     * 读取组织的布尔参数；组织没有设置该参数时返回缺省值。
     *
     * @param key          参数标识，如 enable_sum_mutil_voucher
     * @param orgId        组织id
     * @param defaultValue 缺省值
     */
    public static boolean getBooleanParam(String key, Long orgId, boolean defaultValue) {
        String value = getStringParam(key, orgId, null);
        // Non-blank text goes to FaBillParamUtils.isTrue; the default is used only when the value
        // is absent or blank.
        return value == null ? defaultValue : FaBillParamUtils.isTrue(value);
    }

    /**
     * 读取组织的文本参数；组织没有设置该参数时返回缺省值。
     */
    public static String getStringParam(String key, Long orgId, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne(ENTITY, Fa.comma("id", "value"),
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("param", "=", key)});
        // Whitespace-only values count as unset, and stored values come back trimmed, so " true "
        // gives "true".
        if (param == null || param.getString("value") == null || param.getString("value").trim().isEmpty()) {
            return defaultValue;
        }
        return param.getString("value").trim();
    }

    /**
     * 各组织的“允许变更为空”参数（changeempty，缺省为否）：组织id -> 是否允许。
     */
    public static Map<Long, Boolean> getChangeEmptyParam(List<Long> orgIds) {
        Map<Long, Boolean> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            // Null ids are skipped, and an id that appears more than once is queried once.
            if (orgId != null && !result.containsKey(orgId)) {
                result.put(orgId, getBooleanParam("changeempty", orgId, false));
            }
        }
        return result;
    }
}
