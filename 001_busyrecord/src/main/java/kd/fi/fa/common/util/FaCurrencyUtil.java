/*
 * Rounds amounts to a currency's amount precision and turns null amounts into zero. The
 * financial-card precision check compares an amount with its rounded value to find extra decimals.
 */
package kd.fi.fa.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额工具：币别精度、空值
 */
public class FaCurrencyUtil {

    /**
     * 金额精度缺省值：币别为空或未设金额精度时使用
     */
    private static final int DEFAULT_AMT_PRECISION = 2;

    /**
     * 按币别的金额精度（bd_currency.amtprecision）四舍五入
     */
    public static BigDecimal parseByCurAmtPrecision(DynamicObject currency, BigDecimal amount) {
        if (amount == null) {
            return null;
        }
        int precision = DEFAULT_AMT_PRECISION;
        if (currency != null && currency.get("amtprecision") != null) {
            precision = currency.getInt("amtprecision");
        }
        // HALF_UP rounds ties away from zero: at precision 2, 2.345 becomes 2.35 and -2.345
        // becomes -2.35. A shorter value gains zeros, so 1.5 becomes 1.50.
        return amount.setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * 金额为空时取 0
     */
    public static BigDecimal zeroIfNull(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
