// Stand-in for the platform (kd.bos): the messages that one validator gave.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    /** The data entity index of each message, in the same order. */
    private final List<Integer> dataIndexs = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    void addErrorInfo(int dataEntityIndex, OperateErrorInfo info) {
        dataIndexs.add(dataEntityIndex);
        allErrorInfo.add(info);
    }

    List<Integer> getDataIndexs() {
        return dataIndexs;
    }
}
