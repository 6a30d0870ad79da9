/*
 * Reads fa_billparam values by key, narrowed by whichever of organization, parameter type and
 * application are given. getFilters builds the shared conditions. queryOne returns the raw value,
 * or a trimmed value with a default. getBooleanValue applies isTrue to the value it reads.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 业务参数（fa_billparam：org、paramtype、bizappid、param、value）
 */
public class FaBillParamUtils {

    private static final String ENTITY = "fa_billparam";

    /**
     * 读取布尔业务参数：参数值为 true（或 1）时为真，没有该参数时为假。
     *
     * @param orgId       组织id，为空时不限组织
     * @param paramTypeId 参数类型id，为空或 0 时不限
     * @param bizAppId    所属应用，为空时不限
     * @param key         参数标识
     */
    public static boolean getBooleanValue(Long orgId, Long paramTypeId, String bizAppId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne(ENTITY, Fa.comma("id", "value"),
                getFilters(orgId, paramTypeId, bizAppId, key));
        // Both a missing row and a value other than true or 1 give false.
        return param != null && isTrue(param.getString("value"));
    }

    /**
     * 参数值是否为真：true（不分大小写）或 1，前后空白不计
     */
    public static boolean isTrue(String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        // Example: " TRUE " and "1" are true, while "yes", "0" and "" are false.
        return "true".equalsIgnoreCase(trimmed) || "1".equals(trimmed);
    }

    private static QFilter[] getFilters(Long orgId, Long paramTypeId, String bizAppId, String key) {
        List<QFilter> filters = new ArrayList<>(4);
        // The key filter is always present; the other filters are added only when their argument
        // is set.
        filters.add(new QFilter("param", "=", key));
        // A null org adds no org condition, so the lookup may match any organization's row.
        if (orgId != null) {
            filters.add(new QFilter("org", "=", orgId));
        }
        // A type id of 0 is treated like null, meaning the type is unrestricted.
        if (paramTypeId != null && paramTypeId != 0L) {
            filters.add(new QFilter("paramtype", "=", paramTypeId));
        }
        // An empty app id is treated like null.
        if (bizAppId != null && !bizAppId.isEmpty()) {
            filters.add(new QFilter("bizappid", "=", bizAppId));
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * 读取业务参数的值，没有该参数时为 null。条件同 getBooleanValue。
     */
    public static String queryOne(Long orgId, Long paramTypeId, String bizAppId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne(ENTITY, Fa.comma("id", "value"),
                getFilters(orgId, paramTypeId, bizAppId, key));
        return param == null ? null : param.getString("value");
    }

    /**
     * 读取业务参数的值，没有该参数（或值为空）时为缺省值。
     */
    public static String queryOne(Long orgId, Long paramTypeId, String bizAppId, String key, String defaultValue) {
        String value = queryOne(orgId, paramTypeId, bizAppId, key);
        // Blank or whitespace-only values fall back to the default, and a real value comes back
        // trimmed, unlike the four-argument queryOne, which returns it raw.
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }
}
