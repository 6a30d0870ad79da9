/*
 * Maps each constant to the one-character code stored for the parameter; getValue returns that
 * code.
 */
package kd.fi.fa.business.enums;

/**
 * 未来实物业务参数的取值：ONE 未开启，TWO、THREE 开启。
 */
public enum FutureChangeTypeEnum {
    ONE("1"),
    TWO("2"),
    THREE("3");

    private final String value;

    FutureChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
