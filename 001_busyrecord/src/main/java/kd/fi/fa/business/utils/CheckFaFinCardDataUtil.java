/*
 * Validates a financial card's expected usage against what is already depreciated, and returns
 * localized messages instead of throwing. The depreciation method's type selects one of two rule
 * sets: whole periods for ordinary methods, or workload amounts limited by the workload unit's
 * precision. Inputs may be objects, ids or text. toDecimal normalizes the amounts, and scale
 * measures their real decimal places after trailing zeros are stripped.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 财务卡片数据校验
 */
public class CheckFaFinCardDataUtil {

    /**
     * 工作量法的折旧方法类型
     */
    private static final String WORKLOAD_METHOD_TYPE = "5";

    /**
     * 校验预计使用量与已折旧量：
     * 非工作量法时预计使用期间数为大于0的整数，已折旧期间数为不小于0的整数；
     * 工作量法时预计总工作量大于0、已使用工作量不小于0，两者精度不超过工作量单位的精度；
     * 已折旧量都不能大于预计使用量。没有折旧方法时不校验。
     *
     * @param depreMethod    折旧方法（对象或id）
     * @param workloadUnit   工作量单位（对象，带 precision），可为空
     * @param preUsingAmount 预计使用期间数/预计总工作量
     * @param depredAmount   已折旧期间数/已使用工作量
     * @param cardNumber     卡片编码，不为空时写入提示
     * @return 错误提示，没有错误时为空集合
     */
    public static Set<String> checkPreUsingAmountAndDepredAmount(Object depreMethod, Object workloadUnit,
                                                                 Object preUsingAmount, Object depredAmount,
                                                                 Object cardNumber) {
        // A LinkedHashSet keeps messages in check order and drops a repeated message.
        Set<String> errors = new LinkedHashSet<>(4);
        String methodType = getMethodType(depreMethod);
        // A null method, an unknown method id, or a method without a type yields no errors.
        if (methodType == null) {
            return errors;
        }
        // Each message is prefixed with the card-number phrase, or with nothing when no card
        // number is given.
        String subject = cardNumber == null ? "" : String.format(ResManager.loadKDString("卡片%s的",
                "CheckFaFinCardDataUtil_0", "fi-fa-business", new Object[0]), cardNumber);
        BigDecimal preUsing = toDecimal(preUsingAmount);
        BigDecimal depred = toDecimal(depredAmount);
        // A missing depreciated amount counts as 0, so it passes the sign and scale checks. A
        // missing expected amount, by contrast, is itself an error.
        if (depred == null) {
            depred = BigDecimal.ZERO;
        }
        if (WORKLOAD_METHOD_TYPE.equals(methodType)) {
            // Without a unit object the allowed precision is 0, so any fractional workload fails.
            // For example, 12.5 has scale 1, which is greater than 0.
            int precision = workloadUnit instanceof DynamicObject ? ((DynamicObject) workloadUnit).getInt("precision") : 0;
            if (preUsing == null || preUsing.compareTo(BigDecimal.ZERO) <= 0) {
                errors.add(subject + ResManager.loadKDString("预计总工作量必须大于0。", "CheckFaFinCardDataUtil_1", "fi-fa-business", new Object[0]));
            } else if (scale(preUsing) > precision) {
                errors.add(subject + String.format(ResManager.loadKDString("预计总工作量的精度不能超过工作量单位的精度%s。",
                        "CheckFaFinCardDataUtil_2", "fi-fa-business", new Object[0]), precision));
            }
            if (depred.compareTo(BigDecimal.ZERO) < 0) {
                errors.add(subject + ResManager.loadKDString("已使用工作量不能小于0。", "CheckFaFinCardDataUtil_3", "fi-fa-business", new Object[0]));
            } else if (scale(depred) > precision) {
                errors.add(subject + String.format(ResManager.loadKDString("已使用工作量的精度不能超过工作量单位的精度%s。",
                        "CheckFaFinCardDataUtil_4", "fi-fa-business", new Object[0]), precision));
            }
            // Compares by value only, so this can fire together with the sign or precision
            // messages above. For example, expected 100 and used 120 fails.
            if (preUsing != null && depred.compareTo(preUsing) > 0) {
                errors.add(subject + ResManager.loadKDString("已使用工作量不能大于预计总工作量。", "CheckFaFinCardDataUtil_5", "fi-fa-business", new Object[0]));
            }
        } else {
            // Example: 36 passes, and 36.00 also passes because scale ignores trailing zeros; 36.5
            // and 0 both fail with the same message.
            if (preUsing == null || preUsing.compareTo(BigDecimal.ZERO) <= 0 || scale(preUsing) > 0) {
                errors.add(subject + ResManager.loadKDString("预计使用期间数必须是大于0的整数。", "CheckFaFinCardDataUtil_6", "fi-fa-business", new Object[0]));
            }
            if (depred.compareTo(BigDecimal.ZERO) < 0 || scale(depred) > 0) {
                errors.add(subject + ResManager.loadKDString("已折旧期间数必须是不小于0的整数。", "CheckFaFinCardDataUtil_7", "fi-fa-business", new Object[0]));
            }
            if (preUsing != null && depred.compareTo(preUsing) > 0) {
                errors.add(subject + ResManager.loadKDString("已折旧期间数不能大于预计使用期间数。", "CheckFaFinCardDataUtil_8", "fi-fa-business", new Object[0]));
            }
        }
        return errors;
    }

    /**
     * Accepts either a loaded method object, which is read directly, or an id, which is looked up
     * in fa_depremethod.
     */
    private static String getMethodType(Object depreMethod) {
        if (depreMethod == null) {
            return null;
        }
        if (depreMethod instanceof DynamicObject) {
            return ((DynamicObject) depreMethod).getString("type");
        }
        DynamicObject method = QueryServiceHelper.queryOne("fa_depremethod", "type",
                new QFilter[]{new QFilter("id", "=", depreMethod)});
        return method == null ? null : method.getString("type");
    }

    /**
     * Null and blank text become null so the caller treats them as missing. Non-numeric text makes
     * new BigDecimal throw NumberFormatException.
     */
    private static BigDecimal toDecimal(Object value) {
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return null;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value).trim());
    }

    /**
     * 去掉末尾的0后的小数位数，如 3.00 为 0，1.25 为 2
     */
    private static int scale(BigDecimal value) {
        // Clamped at 0 because stripping zeros from an integer such as 100 gives 1E+2, whose scale
        // is -2.
        return Math.max(0, value.stripTrailingZeros().scale());
    }
}
