/*
 * Reverses an audited asset drawback inside the operation transaction. It asks the fa
 * DeleteAssetChangeBillService to delete the bills sourced from the drawback bills, then copies
 * that service's outcome into this operation's result. When that succeeds, it moves each bill's
 * realcard entries from DRAWBACKING back to READY. Any failure along the way is raised as a
 * KDBizException.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;

/**
 * 撤销资产撤回
 */
public class FaAssetDrawbackUnAuditPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Every field of the bill type is loaded, so the status update can read the
        // assetdrawbackentry entries and their realcard values.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> drawbackBillIds = new HashSet<>(dataEntities.length);
        for (DynamicObject drawbackBill : dataEntities) {
            drawbackBillIds.add(drawbackBill.getLong("id"));
        }
        if (!drawbackBillIds.isEmpty()) {
            try {
                // The service receives the id set and returns an OperationResult. Its success
                // flag, errors and successful ids are copied onto this operation's result.
                OperationResult result = (OperationResult) DispatchServiceHelper.invokeBizService("fi", "fa",
                        "DeleteAssetChangeBillService", "deleteBySourceIdsIgnoreRight", new Object[]{drawbackBillIds});
                operationResult.setSuccess(result.isSuccess());
                operationResult.getAllErrorInfo().addAll(result.getAllErrorInfo());
                operationResult.setSuccessPkIds(result.getSuccessPkIds());
                if (!result.isSuccess()) {
                    List<IOperateInfo> validateInfo = result.getAllErrorOrValidateInfo();
                    // Messages are joined with "-" and the trailing one is cut off. Messages A and
                    // B give "A-B", and no messages give an empty string.
                    StringBuilder sb = new StringBuilder();
                    for (IOperateInfo iOperateInfo : validateInfo) {
                        sb.append(iOperateInfo.getMessage()).append("-");
                    }
                    String errMsg = sb.length() == 0 ? sb.toString() : sb.substring(0, sb.length() - 1);
                    throw new KDBizException(errMsg);
                }
                // Reached only when the deletion succeeded, so card status is reset only after the
                // derived change bills are gone.
                for (DynamicObject drawbackBill : dataEntities) {
                    FaModiRealStatsUtils.update_oneBill_bizStatus(drawbackBill, "assetdrawbackentry", "realcard",
                            BizStatusEnum.DRAWBACKING, BizStatusEnum.READY);
                }
            } catch (Exception exception) {
                // This also catches the KDBizException thrown above and rethrows it with the same
                // message.
                throw new KDBizException(exception.getMessage());
            }
        } else {
            //返回错误信息
            operationResult.setSuccess(false);
            operationResult.setSuccessPkIds(new ArrayList<>(1));
        }
    }
}
