/*
 * Builds one precision error message for a financial card. Five base-currency amount fields are
 * checked against basecurrency, and the original amount is checked against currency. The names of
 * the failing fields are joined into a single message, or the result is null when no field fails.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.fa.common.util.FaCurrencyUtil;

/**
 * 财务卡片校验公共方法
 */
public class FaFinValidatorUtils {

    /**
     * 本位币（basecurrency）金额字段及其名称
     */
    private static final Map<String, String> BASE_AMOUNT_FIELDS = new LinkedHashMap<>(8);

    static {
        // LinkedHashMap keeps this put order, so the names of failing fields appear in the message
        // in this order.
        BASE_AMOUNT_FIELDS.put("originalval", ResManager.loadKDString("资产原值", "FaFinValidatorUtils_1", "fi-fa-opplugin", new Object[0]));
        BASE_AMOUNT_FIELDS.put("accumdepre", ResManager.loadKDString("累计折旧", "FaFinValidatorUtils_2", "fi-fa-opplugin", new Object[0]));
        BASE_AMOUNT_FIELDS.put("addupyeardepre", ResManager.loadKDString("本年累计折旧", "FaFinValidatorUtils_3", "fi-fa-opplugin", new Object[0]));
        BASE_AMOUNT_FIELDS.put("decval", ResManager.loadKDString("减值准备", "FaFinValidatorUtils_4", "fi-fa-opplugin", new Object[0]));
        BASE_AMOUNT_FIELDS.put("preresidualval", ResManager.loadKDString("预计净残值", "FaFinValidatorUtils_5", "fi-fa-opplugin", new Object[0]));
    }

    /**
     * 财务卡片的金额是否超出币别的金额精度：本位币金额按 basecurrency，原币金额（originalamount）按 currency。
     *
     * @return 超出精度时的错误信息，都不超出时为 null
     */
    public static String checkFinAmountPrecision(ExtendedDataEntity dataEntity) {
        DynamicObject finCard = dataEntity.getDataEntity();
        List<String> overNames = new ArrayList<>(2);
        DynamicObject baseCurrency = finCard.getDynamicObject("basecurrency");
        for (Map.Entry<String, String> field : BASE_AMOUNT_FIELDS.entrySet()) {
            if (isOverPrecision(baseCurrency, finCard.getBigDecimal(field.getKey()))) {
                overNames.add(field.getValue());
            }
        }
        if (isOverPrecision(finCard.getDynamicObject("currency"), finCard.getBigDecimal("originalamount"))) {
            overNames.add(ResManager.loadKDString("原币金额", "FaFinValidatorUtils_6", "fi-fa-opplugin", new Object[0]));
        }
        if (overNames.isEmpty()) {
            return null;
        }
        return String.format(ResManager.loadKDString("财务卡片%1$s的金额超出币别精度：%2$s。", "FaFinValidatorUtils_0",
                "fi-fa-opplugin", new Object[0]), finCard.getString("number"), String.join("、", overNames));
    }

    private static boolean isOverPrecision(DynamicObject currency, BigDecimal amount) {
        // Rounding to the currency's precision changes only values with more decimals than
        // allowed, and compareTo ignores scale. At precision 2, 10.005 rounds to 10.01 and fails,
        // while 10.5000 rounds to 10.50 and passes. A null amount never fails, and a null currency
        // or precision falls back to 2.
        return amount != null && FaCurrencyUtil.parseByCurAmtPrecision(currency, amount).compareTo(amount) != 0;
    }
}
