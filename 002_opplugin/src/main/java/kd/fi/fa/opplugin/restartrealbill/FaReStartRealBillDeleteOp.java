/*
 * Deletes restart bills. For each bill it updates the status of the real cards named in its
 * entries and of the related clear bills, then clears the bill's entity cache once. It uses the
 * same lock configuration key as the audit operation.
 */
package kd.fi.fa.opplugin.restartrealbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;

/**
 * 云平台-财务会计-固定资产-业务处理-重启申请单-删除操作插件
 *
 */
public class FaReStartRealBillDeleteOp extends AbstractPcLockOperationServicePlugIn {
    // 操作通用部分
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only these fields are loaded; the status updates read the restartentity entries and
        // their realcard.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("restartdate");
        fieldKeys.add("org");
        fieldKeys.add("reason");
        fieldKeys.add("restartentity");
        fieldKeys.add("entitydepreuse");
        fieldKeys.add("assetqty");
        fieldKeys.add("clearbillid");
        fieldKeys.add("realcard");
        fieldKeys.add("clearbilldetailid");
        fieldKeys.add("restclearqty");
        fieldKeys.add("restassetvalue");
        fieldKeys.add("restaddupdepre");
        fieldKeys.add("restdecval");
        fieldKeys.add("restpreresidualval");
        fieldKeys.add("addeddepre");
        fieldKeys.add("addeddepreamount");
        fieldKeys.add("restarttype");
        fieldKeys.add("addchangemode");
        fieldKeys.add("restartperiod");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Each bill is handled separately, updating its real cards first and then its clear bills.
        for (DynamicObject dynObj : e.getDataEntities()) {
            // 更新实物卡片业务状态
            FaModiRealStatsUtils.update_oneBill_bizStatus(dynObj, "restartentity", "realcard",
                BizStatusEnum.READY, BizStatusEnum.RESTARTING);
            // 更新清理单(信息追溯) 已删除-->待重启
            FaModiRealStatsUtils.update_clearRestartBill_DeleteBizStatus(dynObj, BizStatusEnum.DELETE,
                BizStatusEnum.READY);
        }
        // The cache is cleared once, after all bills have been updated.
        DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_fa_restartrealbill");
        cacheManager.removeByDt();
    }

    // 加锁的配置
    protected void setPcLockCofig() {
        // This key is the same one the audit operation adds, so both operations share this lock
        // configuration.
        super.pcLockCofigBillNoList.add("FA_CLEARDETAIL_BASE_CONFIG_01");
    }
}
