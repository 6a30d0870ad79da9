/*
 * Prepares clearing bills for saving. Before the transaction it sets the clearing period. Inside
 * the transaction, for each bill, it copies card master ids onto the detail entries, updates the
 * business status of each card, and assigns bill numbers where they are blank. It then resets
 * computed values through ClearBillGenerateFacade. Four validators registered here run before any
 * of this.
 */
package kd.fi.fa.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.opplugin.changebill.validator.FaSourceFlagValidator;
import kd.fi.fa.opplugin.clear.FaClearBillOpUtils;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;
import kd.fi.fa.utils.FaOpUtils;

/**
 * <p> 清理单：保存操作插件</p>
 */
public class FaClearBillSaveOp extends AbstractBizCtrOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("clearsource");
        fieldKeys.add("cleardate");
        fieldKeys.add("fincard");
        fieldKeys.add("assetvalue");
        fieldKeys.add("detail_entry");
        fieldKeys.add("detail_entry.fincard.period");
        fieldKeys.add("detail_entry.fincard.finaccountdate");
        fieldKeys.add("detail_entry.realcardmasterid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        //分录录入校验
        args.addValidator(new FaClearBillSaveValidator());

        args.addValidator(new FaClearBillAdjust2BizDateValidator());

        args.addValidator(new FaSourceFlagValidator("detail_entry", "realcard"));

        //变更申请单校验
        args.addValidator(new FaChangeApplyValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //清理期间赋值
        FaClearBillOpUtils.clearPeriodValuation(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Master ids are written to the entries first, ahead of the status updates, which also
        // work on the detail_entry and realcard pair.
        FaOpUtils.updateMasterIdByRealCard4Entries(e.getDataEntities(), "detail_entry", "realcard");
        //更新卡片业务状态
        FaModiRealStatsUtils.saveUpdate_clearBill_bizStatus(e, "detail_entry", "realcard");
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Each bill's card status is set using the partial-clear and full-clear statuses as
            // the two possible outcomes.
            FaModiRealStatsUtils.update_clearBill_partBizStatus(dataEntity, BizStatusEnum.CLEAR_PART, BizStatusEnum.CLEAR_ALL);
        }
        batchSetBillNo(e.getDataEntities());
        for (final DynamicObject dataEntity : e.getDataEntities()) {
            resetValueClearBill(dataEntity);
        }
    }

    /**
     * Only bills with a blank billno get numbers, and bills that already have one keep it. Bills
     * are grouped by org_id and one batch request is made per org for as many numbers as it has
     * bills. Example: three blank bills, two in org 1 and one in org 2, give two requests of sizes
     * 2 and 1.
     */
    private void batchSetBillNo(DynamicObject[] dataEntitys) {
        if (dataEntitys == null) {
            return;
        }
        List<DynamicObject> emptyDys = Arrays.asList(dataEntitys).stream()
                .filter(dy -> StringUtils.isBlank(dy.getString("billno")))
                .collect(Collectors.toList());
        if (emptyDys.size() == 0) {
            return;
        }
        Map<Long, List<DynamicObject>> orgDyGroups
                = emptyDys.stream().collect(Collectors.groupingBy(dy -> dy.getLong("org_id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : orgDyGroups.entrySet()) {
            List<DynamicObject> curDys = entry.getValue();
            // The first bill of the group is passed as the context for the code rule, and the org
            // id is passed as a string.
            DynamicObject firstDy = curDys.get(0);
            String[] billNos = CodeRuleServiceHelper
                    .getBatchNumber("fa_clearbill", firstDy, String.valueOf(entry.getKey()), curDys.size());
            // Numbers are handed out by position, in the order the bills appear in the group list.
            for (int i = 0; i < curDys.size(); i++) {
                curDys.get(i).set("billno", billNos[i]);
            }
        }

    }

    /**
     * A new facade is created for each bill; resetBeforeSave is called with false.
     */
    public void resetValueClearBill(DynamicObject clearBill) {
        ClearBillGenerateFacade facade = new ClearBillGenerateFacade();
        facade.resetBeforeSave(clearBill, false);
    }
}
