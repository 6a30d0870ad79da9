// Stand-in for the platform (kd.bos): what the validators of one operation share.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityType;

public class ValidateContext {

    private final EntityType subEntityType;
    private final String operateKey;
    private final String operateName;
    private final OperateOption option;
    private final ValidateResultCollection validateResults;

    public ValidateContext(EntityType subEntityType, String operateKey, String operateName, OperateOption option,
                           ValidateResultCollection validateResults) {
        this.subEntityType = subEntityType;
        this.operateKey = operateKey;
        this.operateName = operateName;
        this.option = option;
        this.validateResults = validateResults;
    }

    public EntityType getSubEntityType() {
        return subEntityType;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateName() {
        return operateName;
    }

    public OperateOption getOption() {
        return option;
    }

    /** The results of every validator so far, the running one included. */
    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
