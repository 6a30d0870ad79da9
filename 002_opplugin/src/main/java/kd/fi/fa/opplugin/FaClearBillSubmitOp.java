/*
 * Submit operation plug-in for a clearing bill. It first loads the fields that the checks and
 * updates need and registers five validators after the base class's own. Before the save it
 * updates each row's master id from the real card, runs the period valuation step and resets each
 * bill's values through the save plug-in. Inside the transaction it updates the real cards'
 * business status.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.opplugin.changebill.validator.FaSourceFlagValidator;
import kd.fi.fa.opplugin.clear.FaClearBillOpUtils;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 
 * Description 清理单-提交插件

 */
public class FaClearBillSubmitOp extends AbstractBizCtrOperationServicePlugIn{
	
	/**
	 * 对照 CompField ,加载存储字段
	 */
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    	// The base method runs first; the period, finance account date and every field of the
    	// bill's entity type are then added, so the validators and later steps find all stored
    	// fields loaded.
    	super.onPreparePropertys(e);
    	List<String> fieldKeys = e.getFieldKeys();
    	// 用于更新时期
    	fieldKeys.add("detail_entry.fincard.period");
    	// 用于更新 FinancialAccountDate 属性
    	fieldKeys.add("detail_entry.fincard.finaccountdate");
    	// 添加实体中的全部字段
    	fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }
	
	/**
	 * The field comparison validator relies on the entry fields loaded in onPreparePropertys.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 校验卡片是否正常
		e.addValidator(new FaClearBillSubmitValidator());
		// 校验已计提未调整的账务期数的卡片 
		e.addValidator(new FaClearBillAdjust2BizDateValidator());
		// 校验业务属性存储字段数据是否正确
		e.addValidator(new FaClearBillSubmitCompFieldValidator());
		// 校验单据是否人工录入
		e.addValidator(new FaSourceFlagValidator("detail_entry", "realcard"));
		// 校验异动单正在被审核或有未生效的异动单
		e.addValidator(new FaChangeApplyValidator());
	}

	/**
	 * The three steps run in this order on the same data entities, with the master ids set from
	 * the real cards first.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// 保存对象到数据库开始前触发的事件
		super.beforeExecuteOperationTransaction(e);
		
		// 更新 masterId
	    FaOpUtils.updateMasterIdByRealCard4Entries(e.getDataEntities(), "detail_entry", "realcard");
		// 计算清理上期期间折旧 
	    FaClearBillOpUtils.clearPeriodValuation(e);
	    // 根据清理比例清理卡片的各个项目 （主要目的：业务属性）
	    for (DynamicObject dataEntity : e.getDataEntities()) {
			// A new save plug-in is created for each bill only to reuse its value reset on that
			// bill.
			FaClearBillSaveOp faClearBillSaveOp = new FaClearBillSaveOp();
            faClearBillSaveOp.resetValueClearBill(dataEntity);
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

        // 更新卡片业务状态
        FaModiRealStatsUtils.saveUpdate_clearBill_bizStatus(e, "detail_entry",
                "realcard");
        // 部分清理的卡片更改业务状态
        for(DynamicObject dataEntity : e.getDataEntities()){
            // Runs for each bill after the batch-wide status update above, passing the partial and
            // full clear statuses.
            FaModiRealStatsUtils.update_clearBill_partBizStatus(dataEntity, BizStatusEnum.CLEAR_PART, BizStatusEnum.CLEAR_ALL);
        }
	}
}
