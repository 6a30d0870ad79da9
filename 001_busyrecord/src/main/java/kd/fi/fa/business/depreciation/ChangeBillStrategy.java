/*
 * Keeps a fixed, unmodifiable set of entity-qualified field keys for change items that affect
 * depreciation.
 */
package kd.fi.fa.business.depreciation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 变更单在折旧上的处理策略。
 */
public class ChangeBillStrategy {

    /**
     * 影响折旧的变更项目（“卡片实体.字段”）：原值、预计净残值、预计使用期间数、折旧方法、使用状态、开始使用日期。
     */
    private static final Set<String> DEPRE_FIELD_SET = Collections.unmodifiableSet(new HashSet<>(java.util.Arrays.asList(
            "fa_card_fin.originalval",
            "fa_card_fin.preresidualval",
            "fa_card_fin.preusingamount",
            "fa_card_fin.depremethod",
            "fa_card_real.usestatus",
            "fa_card_real.realaccountdate")));

    /**
     * Returns the shared set itself; because it is wrapped unmodifiable, any attempt to add to it
     * throws UnsupportedOperationException.
     */
    public static Set<String> getDepreFieldSet() {
        return DEPRE_FIELD_SET;
    }
}
