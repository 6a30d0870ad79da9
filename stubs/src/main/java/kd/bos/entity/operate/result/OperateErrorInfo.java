// Stand-in for the platform (kd.bos): an error or validation message of an operation, with its bill.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private String title;
    private String message;
    private String errorLevel;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String title, String message, String errorLevel, Object pkValue) {
        this.title = title;
        this.message = message;
        this.errorLevel = errorLevel;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String toString() {
        return "[" + errorLevel + "]" + (pkValue == null ? "" : " bill " + pkValue)
                + (title == null || title.isEmpty() ? "" : " " + title) + ": " + message;
    }
}
