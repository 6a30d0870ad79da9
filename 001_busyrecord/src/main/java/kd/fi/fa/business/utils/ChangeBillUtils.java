/*
 * Checks whether an "entity.field" string names a preset change item, by splitting it at the first
 * dot and querying fa_change_item for a preset row with that topic and number.
 */
package kd.fi.fa.business.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 变更单工具
 */
public class ChangeBillUtils {

    /**
     * “卡片实体.字段”是否为系统预置的变更项目（fa_change_item.ispreset）。
     */
    public static boolean isPresetField(String field) {
        if (field == null || field.indexOf('.') < 0) {
            return false;
        }
        // Limit 2 keeps any further dots in the number, e.g. "a.b.c" gives topic "a" and number
        // "b.c".
        String[] split = field.split("\\.", 2);
        return QueryServiceHelper.exists("fa_change_item", new QFilter[]{new QFilter("topic", "=", split[0]),
                new QFilter("number", "=", split[1]), new QFilter("ispreset", "=", Boolean.TRUE)});
    }
}
