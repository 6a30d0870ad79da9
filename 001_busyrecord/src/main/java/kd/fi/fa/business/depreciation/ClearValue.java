/*
 * Carries what one clearing detail removed from a card, as read by
 * DailyDepreImpl.depreClearValue2Restartbill, which turns it into catch-up depreciation on
 * restart. The amounts may be left null: that method reads null amounts as zero, and when the
 * depreciated period count is null it falls back to the financial card's own count.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;

/**
 * 一条清理明细清理掉的数值：补提折旧按这些数值计算
 */
public class ClearValue {

    /** 清理单分录（清理明细基础信息的 entrysid） */
    private Long clearBillEntryPk;
    /** 实物卡片主数据id */
    private Long realCardMasterId;
    /** 清理原值 */
    private BigDecimal clearAssetvalue;
    /** 清理累计折旧 */
    private BigDecimal clearAddupdepre;
    /** 清理减值准备 */
    private BigDecimal clearDecval;
    /** 清理预计净残值 */
    private BigDecimal clearPreresidualval;
    /** 清理时的已折旧期间数 */
    private BigDecimal clearDepredAmount;

    public Long getClearBillEntryPk() {
        return clearBillEntryPk;
    }

    /**
     * Takes a primitive long, so after any call the getter returns a non-null value; before a call
     * it returns null.
     */
    public void setClearBillEntryPk(long clearBillEntryPk) {
        this.clearBillEntryPk = clearBillEntryPk;
    }

    public Long getRealCardMasterId() {
        return realCardMasterId;
    }

    /**
     * Like the entry setter, this takes a primitive parameter, so the id is null only until it is
     * set.
     */
    public void setRealCardMasterId(long realCardMasterId) {
        this.realCardMasterId = realCardMasterId;
    }

    public BigDecimal getClearAssetvalue() {
        return clearAssetvalue;
    }

    public void setClearAssetvalue(BigDecimal clearAssetvalue) {
        this.clearAssetvalue = clearAssetvalue;
    }

    public BigDecimal getClearAddupdepre() {
        return clearAddupdepre;
    }

    public void setClearAddupdepre(BigDecimal clearAddupdepre) {
        this.clearAddupdepre = clearAddupdepre;
    }

    public BigDecimal getClearDecval() {
        return clearDecval;
    }

    public void setClearDecval(BigDecimal clearDecval) {
        this.clearDecval = clearDecval;
    }

    public BigDecimal getClearPreresidualval() {
        return clearPreresidualval;
    }

    public void setClearPreresidualval(BigDecimal clearPreresidualval) {
        this.clearPreresidualval = clearPreresidualval;
    }

    public BigDecimal getClearDepredAmount() {
        return clearDepredAmount;
    }

    public void setClearDepredAmount(BigDecimal clearDepredAmount) {
        this.clearDepredAmount = clearDepredAmount;
    }

    @Override
    public String toString() {
        // Lists every field for log output, and null fields print as null.
        return "ClearValue{clearBillEntryPk=" + clearBillEntryPk + ", realCardMasterId=" + realCardMasterId
                + ", clearAssetvalue=" + clearAssetvalue + ", clearAddupdepre=" + clearAddupdepre
                + ", clearDecval=" + clearDecval + ", clearPreresidualval=" + clearPreresidualval
                + ", clearDepredAmount=" + clearDepredAmount + '}';
    }
}
