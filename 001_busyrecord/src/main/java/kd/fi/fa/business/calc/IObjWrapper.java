/*
 * The two calls that FinCardCalc makes on a card: an amount read and a field write.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;

/**
 * 卡片计算所用的取值、赋值接口，使计算不依赖数据的具体载体
 */
public interface IObjWrapper {

    /**
     * 金额字段的值，空值按 0 计
     */
    BigDecimal getBigDecimal(String field);

    /**
     * Stores the value under the field key, for example a computed amount.
     */
    void set(String field, Object value);
}
