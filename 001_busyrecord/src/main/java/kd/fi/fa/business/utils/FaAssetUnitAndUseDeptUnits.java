/*
 * Decides whether a using department lies under an asset organization. It walks bos_adminorg
 * parent links upward from the department, one query per level, until it meets the organization or
 * the chain ends.
 */
package kd.fi.fa.business.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 资产组织与使用部门的可用范围：资产组织可用的使用部门是它自己及其下级行政组织（bos_adminorg 的上级链）。
 */
public class FaAssetUnitAndUseDeptUnits {

    /**
     * 使用部门是否在资产组织的可用范围之内。卡片未填资产组织时，以核算组织为资产组织。
     *
     * @param org       核算组织
     * @param assetUnit 资产组织
     * @param useDeptId 使用部门
     * @return true 在范围之内
     */
    public static boolean checkUseDeptByAssetUnit(DynamicObject org, DynamicObject assetUnit, Long useDeptId) {
        // The asset unit takes priority; the accounting org is used only as a fallback.
        DynamicObject unit = assetUnit != null ? assetUnit : org;
        if (unit == null || useDeptId == null) {
            return false;
        }
        long unitId = unit.getLong("id");
        // Ids already seen are tracked so that a parent cycle ends with false instead of looping
        // forever.
        Set<Long> visited = new HashSet<>(8);
        long deptId = useDeptId;
        // 沿上级链向上找，遇到资产组织即在范围之内
        while (deptId != 0 && visited.add(deptId)) {
            // A department equal to the unit itself counts as within range.
            if (deptId == unitId) {
                return true;
            }
            DynamicObject dept = QueryServiceHelper.queryOne("bos_adminorg", Fa.comma("id", "parent"),
                    new QFilter[]{new QFilter("id", "=", deptId)});
            // A department id that is missing from bos_adminorg ends the walk as out of range.
            if (dept == null) {
                return false;
            }
            // A root has parent 0, which ends the loop with false.
            deptId = dept.getLong("parent");
        }
        return false;
    }
}
