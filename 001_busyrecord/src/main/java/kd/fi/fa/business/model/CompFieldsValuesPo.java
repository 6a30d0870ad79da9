/*
 * Holds financial card amounts recorded when a bill is saved, tagged with a style code, for later
 * comparison with the card's current values. It is a plain mutable bean, and the three amounts
 * start at zero when the no-argument constructor is used.
 */
package kd.fi.fa.business.model;

import java.math.BigDecimal;

/**
 * 对比字段值：单据保存时记下的财务卡片数值，审核、反审核时与卡片当前值对比，
 * 以发现单据制作后卡片又做过的其他业务。
 */
public class CompFieldsValuesPo {

    /**
     * 清理类：记原值、减值准备、预计净残值
     */
    public static final String STYLE_CLEAR = "S1";

    /**
     * Starts null; no default style is set.
     */
    private String style;
    private BigDecimal originalval = BigDecimal.ZERO;
    private BigDecimal decval = BigDecimal.ZERO;
    private BigDecimal preresidualval = BigDecimal.ZERO;

    public CompFieldsValuesPo() {
    }

    /**
     * Values are stored as given, so null amounts passed here replace the zero defaults and a
     * later comparison must handle them.
     */
    public CompFieldsValuesPo(String style, BigDecimal originalval, BigDecimal decval, BigDecimal preresidualval) {
        this.style = style;
        this.originalval = originalval;
        this.decval = decval;
        this.preresidualval = preresidualval;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public BigDecimal getOriginalval() {
        return originalval;
    }

    public void setOriginalval(BigDecimal originalval) {
        this.originalval = originalval;
    }

    public BigDecimal getDecval() {
        return decval;
    }

    public void setDecval(BigDecimal decval) {
        this.decval = decval;
    }

    public BigDecimal getPreresidualval() {
        return preresidualval;
    }

    public void setPreresidualval(BigDecimal preresidualval) {
        this.preresidualval = preresidualval;
    }
}
