// Stand-in for the platform (kd.bos): the results of every validator of one operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {

    private final List<ValidateResult> results = new ArrayList<>();

    public void addValidateResult(ValidateResult result) {
        results.add(result);
    }

    /** Indexes of the data entities that have at least one message (every level is an error). */
    public Set<Integer> getErrorDataIndexs() {
        Set<Integer> indexs = new HashSet<>();
        for (ValidateResult result : results) {
            indexs.addAll(result.getDataIndexs());
        }
        return indexs;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult result : results) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }
}
