/*
 * Submit plug-in for change bills. It inherits everything from the save plug-in and adds a helper
 * that groups a bill's field-entry rows by the physical card whose value actually changes.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.SystemParamHelper;

/**
 * 变更提交插件：提交做保存的全部校验和处理。
 */
public class FaChangeBillSubmitOp extends FaChangeBillSaveOp {

    /**
     * 按实物卡片分组变更前后值不同的字段分录：实物卡片id -> 字段分录。
     * 变更后值为空时，只有组织允许变更为空才算变化。
     */
    public static Map<Long, List<DynamicObject>> getCardChangeMap(DynamicObject bill) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>();
        DynamicObject org = bill.getDynamicObject("org");
        // The org's allow-empty parameter is read once per bill. When the bill has no org, empty
        // values are treated as not allowed.
        boolean changeEmpty = org != null && Boolean.TRUE.equals(
                SystemParamHelper.getChangeEmptyParam(Collections.singletonList(org.getLong("id"))).get(org.getLong("id")));
        for (DynamicObject row : bill.getDynamicObjectCollection("fieldentry")) {
            DynamicObject realCard = row.getDynamicObject("realcard1");
            if (realCard == null) {
                continue;
            }
            if (FaBizUtils.checkChangeStatus(row.get("beforevalue"), row.get("aftervalue"), changeEmpty)) {
                // LinkedHashMap keeps cards in the order of their first changed row. A card none
                // of whose rows change gets no key, so a bill with no changes yields an empty map.
                result.computeIfAbsent(realCard.getLong("id"), k -> new ArrayList<>()).add(row);
            }
        }
        return result;
    }
}
