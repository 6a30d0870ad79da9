// Stand-in for the platform (kd.bos): the base of a validator; its messages mark the bills they name as failed.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    protected ValidateContext validateContext;
    protected String entityKey;
    private ValidateResult validateResult = new ValidateResult();
    private String operationName;

    public abstract void validate();

    /** The host hands the validator its context and bills before validate(). */
    public void initialize(ValidateContext context, String entityKey, ExtendedDataEntity[] dataEntities) {
        this.validateContext = context;
        this.entityKey = entityKey;
        this.dataEntities = dataEntities;
        this.operationName = context.getOperateName();
        this.validateResult = new ValidateResult();
        context.getValidateResults().addValidateResult(validateResult);
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return validateContext.getOption();
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return validateContext.getOperateKey();
    }

    /** The standard operations' type is their key. */
    public String getOperateType() {
        return validateContext.getOperateKey();
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    /** The messages of this validator. */
    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** The title of this validator's messages. */
    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, operationName, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, operationName, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        addMessage(dataEntity, operationName, message, level);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
        validateResult.addErrorInfo(dataEntity.getDataEntityIndex(),
                new OperateErrorInfo(title, message, level.name(), dataEntity.getBillPkId()));
    }
}
