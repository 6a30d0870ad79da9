/*
 * Holds the read-only set of card-entity.field change items that cards from lease contracts keep
 * out of card changes. Each call returns the same shared set, so adding to it throws
 * UnsupportedOperationException.
 */
package kd.fi.fa.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 变更项目（“卡片实体.字段”）工具
 */
public class FaChangeItemUtil {

    /**
     * 租赁合同生成的卡片上由租赁合同决定、不在卡片变更中出现的变更项目：原值、预计净残值、预计使用期间数、开始使用日期。
     */
    private static final Set<String> LEASE_CARD_HIDE_ITEMS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "fa_card_fin.originalval",
            "fa_card_fin.preresidualval",
            "fa_card_fin.preusingamount",
            "fa_card_real.realaccountdate")));

    public static Set<String> leaseCardChangeItemHide() {
        return LEASE_CARD_HIDE_ITEMS;
    }
}
