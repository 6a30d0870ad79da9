/*
 * Converts the compfieldsv text of a bill entry to and from a CompFieldsValuesPo. Parsing takes
 * the first segment as the style and reads three key=value amounts; writing emits the style
 * followed by all three keys, with null amounts written as 0.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;

import kd.fi.fa.business.model.CompFieldsValuesPo;

/**
 * 对比字段值（单据分录 compfieldsv）的文本与对象互转。
 * 文本形如 "S1;originalval=1000;decval=0;preresidualval=50"：先是样式，后是各字段值。
 */
public class CompFieldsValuesUtils {

    private static final String SEPARATOR = ";";

    private static final String ORIGINALVAL = "originalval";
    private static final String DECVAL = "decval";
    private static final String PRERESIDUALVAL = "preresidualval";

    /**
     * 解析对比字段值；文本为空时返回 null。未记的字段为 0。
     */
    public static CompFieldsValuesPo convert(String compfieldsv) {
        if (compfieldsv == null || compfieldsv.trim().isEmpty()) {
            return null;
        }
        String[] parts = compfieldsv.trim().split(SEPARATOR);
        CompFieldsValuesPo po = new CompFieldsValuesPo();
        po.setStyle(parts[0].trim());
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // Segments without "=" are skipped rather than failing.
            if (eq < 0) {
                continue;
            }
            String key = parts[i].substring(0, eq).trim();
            // A non-numeric value throws NumberFormatException, so one bad amount fails the whole
            // parse.
            BigDecimal value = new BigDecimal(parts[i].substring(eq + 1).trim());
            switch (key) {
                case ORIGINALVAL:
                    po.setOriginalval(value);
                    break;
                case DECVAL:
                    po.setDecval(value);
                    break;
                case PRERESIDUALVAL:
                    po.setPreresidualval(value);
                    break;
                // Unknown keys are still parsed as numbers but then ignored, so they are lost when
                // the text is written back.
                default:
                    break;
            }
        }
        return po;
    }

    /**
     * 对比字段值转为存储文本
     */
    public static String convert(CompFieldsValuesPo po) {
        // Example: style S1 with only originalval 1000 set writes
        // "S1;originalval=1000;decval=0;preresidualval=0".
        return String.join(SEPARATOR, po.getStyle(),
                ORIGINALVAL + "=" + toPlain(po.getOriginalval()),
                DECVAL + "=" + toPlain(po.getDecval()),
                PRERESIDUALVAL + "=" + toPlain(po.getPreresidualval()));
    }

    private static String toPlain(BigDecimal value) {
        // toPlainString avoids exponent text such as 1E+3 in the stored value.
        return value == null ? "0" : value.toPlainString();
    }
}
