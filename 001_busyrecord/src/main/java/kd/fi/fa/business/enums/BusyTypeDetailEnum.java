/*
 * Maps each kind of card change to its stored code: 1 for real only, 2 for financial only, 3 for
 * both.
 */
package kd.fi.fa.business.enums;

/**
 * 业务类型明细：业务改变的是实物卡片、财务卡片，还是两者
 */
public enum BusyTypeDetailEnum {
    /** 实物变更 */
    REAL_CHG("1"),
    /** 财务变更 */
    FIN_CHG("2"),
    /** 实物及财务变更 */
    REAL_FIN_CHG("3");

    private final String value;

    BusyTypeDetailEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
