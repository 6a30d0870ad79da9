/*
 * Wires up the asset book save. onPreparePropertys loads org, startperiod and ismainbook, and
 * FaAssetBookSaveValidator checks the batch. After the transaction, each saved book's org that has
 * no split.currentperiod.enable row in t_fa_billparam gets one inserted through batch SQL. The
 * inserted value is worked out once per call from two business checks and written to every new
 * row.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 账簿保存操作
 */
public class FaAssetBookSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Only fid, forgid, fcreatedate and fvalue are bound per row, in that order. The param name
     * and the remaining columns are fixed inside the statement.
     */
    private static String SQL_INSERT =
            "INSERT INTO t_fa_billparam (fid, forgid, fcreatedate, fparam, fvalue, fenable, fsyspre, fbizcloudid, fbizappid, fparamtypeid, fcanmodify) VALUES(?, ?, ?, 'split.currentperiod.enable', ?, '1', '1', '83bfebc8000002ac', '83bfebc800001aac', 1819718086002160640, '0');";


    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("startperiod");
        fieldKeys.add("ismainbook");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new FaAssetBookSaveValidator());
    }

    /**
     * 为尚无拆分期间参数的组织自动创建拆分期间参数配置
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            orgIds.add(data.getLong(Fa.id("org")));
        }
        // Finds the orgs that already hold the parameter, so they are not given a second row.
        DynamicObjectCollection billParams = QueryServiceHelper.query("fa_billparam", Fa.comma("org"), new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("param", "=",
                "split.currentperiod.enable")});
        Set<Long> existOrgIds = new HashSet<>(billParams.size());
        billParams.stream().forEach(t -> existOrgIds.add(t.getLong("org")));
        orgIds.removeAll(existOrgIds);//排除已经存在启用拆分参数的组织
        // When every org already has a row, the insert is skipped and no ids are generated for an
        // empty batch.
        if (CollectionUtils.isNotEmpty(orgIds)) {
            insertBillParams(orgIds);
        }
    }

    private void insertBillParams(Set<Long> orgIds) {
        boolean isNewCustomer = FaBizUtils.isNewCustomer();
        boolean allSuccess = FaAssetBookDataUpgradeLogUtils.allOrgEnableCurPeriodSplit();
        List<Object[]> paramsList = new ArrayList<>(orgIds.size());
        // Exactly one id is generated per org, and i walks ids in step with the set's iteration.
        // Example: orgs {10, 30} receive ids[0] and ids[1].
        long[] ids = DB.genLongIds("t_fa_billparam", orgIds.size());
        int i = 0;
        for (Long orgId : orgIds) {
            // String.valueOf gives "true" when the customer is new or every org has enabled
            // current-period split, and "false" otherwise. The same value goes into every row of
            // the batch.
            paramsList.add(new Object[]{ids[i], orgId, new Date(), String.valueOf(isNewCustomer || allSuccess)});
            i++;
        }
        DB.executeBatch(DBRoute.of("fa"), SQL_INSERT, paramsList);
    }
}
