/*
 * Deletes the asset change bills that were pushed down from given source bills, without a
 * permission check. It finds the change bill ids through the botp tracker table in the sys
 * database and loads the bills. If any bill is audited, the whole batch is rejected. Otherwise it
 * records the deletion in the business change records, returns the cards from changing to ready,
 * deletes the bills and removes their botp links. The records and card statuses are updated from
 * the loaded objects before the bill rows are deleted.
 */
package kd.fi.fa.business.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busyrecord.utils.BusyChgRecordUtils;
import kd.fi.fa.business.utils.FaCardBotpUtil;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;

/**
 * 资产变更单删除服务（微服务名 DeleteAssetChangeBillService）：删除由业务单据（如资产退还单）下推生成的资产变更单。
 * 变更单与来源单据的关联取 botp 关联（t_botp_billtracker）。
 */
public class DeleteAssetChangeBillService {

    private static final String CHANGE_BILL = "fa_change_dept";
    private static final DBRoute SYS = DBRoute.of("sys");

    /**
     * 删除这些来源单据生成的资产变更单，不校验权限。已审核的变更单不能删除；有不能删除的变更单时一张也不删，
     * 结果不成功并带每张的错误。删除时同删除操作一样：业务变动记录标为已删除，变更单占用的卡片由变更中恢复为就绪，
     * 并去掉变更单的 botp 关联。
     *
     * @param sourceBillIds 来源单据id
     * @return 删除结果，成功的主键为删除的变更单id
     */
    public OperationResult deleteBySourceIdsIgnoreRight(Set<Long> sourceBillIds) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.setSuccessPkIds(new ArrayList<>(0));
        if (sourceBillIds == null || sourceBillIds.isEmpty()) {
            return result;
        }
        // The tracker stores the target table id, not the entity name, so the change bill's table
        // id is resolved first. The same id is reused later when the links are removed.
        long changeTableId = EntityMetadataCache.loadTableDefine(CHANGE_BILL, CHANGE_BILL).getTableId();
        SqlBuilder sb = new SqlBuilder();
        sb.append("SELECT ftbillid FROM t_botp_billtracker WHERE fttableid = ?", changeTableId);
        sb.appendIn(" AND fsbillid", sourceBillIds.toArray());
        // A LinkedHashSet drops duplicate ids when one change bill is linked to several of the
        // given source bills. It also keeps the query order for the load.
        Set<Long> changeBillIds = new LinkedHashSet<>();
        try (DataSet links = DB.queryDataSet("DeleteAssetChangeBillService.links", SYS, sb)) {
            for (Row link : links) {
                changeBillIds.add(link.getLong("ftbillid"));
            }
        }
        // Having no linked change bills counts as success with an empty pk list, not as an error.
        if (changeBillIds.isEmpty()) {
            return result;
        }
        DynamicObject[] changeBills = BusinessDataServiceHelper.load(changeBillIds.toArray(),
                EntityMetadataCache.getDataEntityType(CHANGE_BILL));
        String title = ResManager.loadKDString("删除", "DeleteAssetChangeBillService_0", "fi-fa-business", new Object[0]);
        // Every audited bill adds its own error keyed by its pk, so the caller sees all blocking
        // bills at once, not just the first.
        for (DynamicObject changeBill : changeBills) {
            if (BillStatus.C.name().equals(changeBill.getString("billstatus"))) {
                result.addErrorInfo(new OperateErrorInfo(title, String.format(ResManager.loadKDString("资产变更单【%s】已审核，不能删除。",
                        "DeleteAssetChangeBillService_1", "fi-fa-business", new Object[0]), changeBill.getString("billno")),
                        ErrorLevel.Error.name(), changeBill.getPkValue()));
            }
        }
        // All or nothing: one audited bill stops the whole batch before any change record, card
        // status or link is touched.
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        BusyChgRecordUtils.busyChgRecord4DeleteOp(CHANGE_BILL, changeBills);
        List<Object> deletedIds = new ArrayList<>(changeBills.length);
        for (DynamicObject changeBill : changeBills) {
            // Per the method contract above, cards on each bill's realentry rows go from CHG back
            // to READY.
            FaModiRealStatsUtils.update_oneBill_bizStatus(changeBill, "realentry", "realcard", BizStatusEnum.READY, BizStatusEnum.CHG);
            deletedIds.add(changeBill.getPkValue());
        }
        DeleteServiceHelper.delete(CHANGE_BILL, new QFilter[]{new QFilter("id", "in", deletedIds)});
        FaCardBotpUtil.deleteBotpByTarget(changeTableId, deletedIds);
        // The success pks are the change bill ids that were deleted, not the source bill ids.
        result.setSuccessPkIds(deletedIds);
        return result;
    }
}
