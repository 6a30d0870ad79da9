/*
 * Derives a financial card's net worth and net amount from its amounts and writes each result back
 * through the wrapper.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;

/**
 * 财务卡片的计算字段
 */
public class FinCardCalc {

    /**
     * 净值 = 资产原值 - 累计折旧
     */
    public static void setNetWorth(IObjWrapper card) {
        BigDecimal netWorth = card.getBigDecimal("originalval").subtract(card.getBigDecimal("accumdepre"));
        card.set("networth", netWorth);
    }

    /**
     * 净额 = 资产原值 - 累计折旧 - 减值准备
     */
    public static void setNetAmount(IObjWrapper card) {
        // Example: original value 1000, accumulated depreciation 300 and impairment 50 give 650. A
        // null field counts as 0.
        BigDecimal netAmount = card.getBigDecimal("originalval").subtract(card.getBigDecimal("accumdepre"))
                .subtract(card.getBigDecimal("decval"));
        card.set("netamount", netAmount);
    }
}
