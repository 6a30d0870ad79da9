/*
 * Pairs each task result with the one-character code stored for it; getValue returns that code.
 */
package kd.fi.fa.business.depretask;

/**
 * 折旧、关账等后台任务的执行结果
 */
public enum DepreStatusEnum2 {
    /** 成功 */
    SUC("1"),
    /** 失败 */
    FAI("2");

    private final String value;

    DepreStatusEnum2(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
