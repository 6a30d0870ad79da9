/*
 * Finds a user's department by scanning the user's department entries. A non-part-time entry is
 * returned at once; otherwise the first part-time entry found is kept.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 人员工具
 */
public class FaUserUtils {

    /**
     * 人员（bos_user）所属行政组织的主键：取主职部门，没有主职时取第一个部门；人员不存在或没有部门时为 null。
     */
    public static Object getAdminOrgByUse(Object userPk) {
        if (userPk == null) {
            return null;
        }
        Object deptId = null;
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "entryentity.dpt dpt,entryentity.ispartjob ispartjob",
                new QFilter[]{new QFilter("id", "=", userPk)})) {
            long dpt = row.getLong("dpt");
            // An empty department reference reads as 0 and is skipped.
            if (dpt == 0L) {
                continue;
            }
            if (!row.getBoolean("ispartjob")) {
                return dpt;
            }
            // Later part-time departments never replace the first one found.
            if (deptId == null) {
                deptId = dpt;
            }
        }
        return deptId;
    }
}
