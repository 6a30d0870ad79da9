/*
 * Tells whether an enabled code rule exists for a real card's billno or number field. The card's
 * org id is read once in the constructor. Each check runs one query over the enabled rules for
 * that field and returns true at the first rule whose org is 0 or the card's org.
 */
package kd.fi.fa.business.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 实物卡片编码规则：卡片编号（billno）与资产编码（number）的编码规则（bos_coderule）。
 * 编码规则适用于其组织，没有组织的规则适用于所有组织；只看启用的规则。
 */
public class CodeRuleForRealCard {

    private static final String REAL_CARD = "fa_card_real";

    private final long orgId;

    /**
     * @param realCard 实物卡片，取其核算组织
     */
    public CodeRuleForRealCard(DynamicObject realCard) {
        DynamicObject org = realCard.getDynamicObject("org");
        // A card without an org gets 0, so only rules with no org match it.
        this.orgId = org == null ? 0L : org.getLong("id");
    }

    /**
     * 卡片编号的编码规则是否存在
     */
    public boolean isExistCodeRuleBILLNO() {
        return isExistCodeRule("billno");
    }

    /**
     * 资产编码的编码规则是否存在
     */
    public boolean isExistCodeRuleNUMBER() {
        return isExistCodeRule("number");
    }

    private boolean isExistCodeRule(String field) {
        // Queries again on every call; nothing is cached between the two checks.
        for (DynamicObject rule : QueryServiceHelper.query("bos_coderule", Fa.comma("id", "org"),
                new QFilter[]{new QFilter("bizobject", "=", REAL_CARD), new QFilter("field", "=", field),
                        new QFilter("enable", "=", Boolean.TRUE)})) {
            long ruleOrgId = rule.getLong("org");
            if (ruleOrgId == 0L || ruleOrgId == orgId) {
                return true;
            }
        }
        return false;
    }
}
