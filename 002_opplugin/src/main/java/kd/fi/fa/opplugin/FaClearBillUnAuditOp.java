/*
 * Unaudit operation plug-in for a clearing bill. It loads the header and entry fields the
 * validators read and adds the unaudit and manual-entry validators after the base ones. Inside the
 * transaction it hands the bills to a shared undo routine, keyed by the clearing bill entity name.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.changebill.validator.FaClearBillUnAuditValidator;
import kd.fi.fa.opplugin.changebill.validator.FaSourceFlagValidator;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 
 * 清理单反审核
 *
 */
public class FaClearBillUnAuditOp extends AbstractBizCtrOperationServicePlugIn {

	/**
	 * 操作事务开始时触发的事件
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// The undo runs after the base class's own transaction start.
		FaOpUtils.undoOp(e, "fa_clearbill");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		
		super.onAddValidators(e);
		e.addValidator(new FaClearBillUnAuditValidator());
		// 校验判断是否手工录入
		e.addValidator(new FaSourceFlagValidator("detail_entry", "realcard"));
	}
	/**
	 * 添加需校验的字段
	 */
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		
		// Unlike the submit plug-in, this method does not call the base method and adds only these
		// named fields, not every field of the entity.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("detail_entry");
		fieldKeys.add("fincard");
		// 清理日期
        fieldKeys.add("cleardate");
        // 校验实物卡片是否启用
        fieldKeys.add("realcard");
        // 全部清理
        fieldKeys.add("isclearall");
        // 源单
        fieldKeys.add("srcbill");
        // 清理来源
        fieldKeys.add("clearsource");
        // 清理期间
        fieldKeys.add("clearperiod");
        // 资产数量
        fieldKeys.add("detail_entry.assetqty");
        // 已清理数量
        fieldKeys.add("detail_entry.clearqty");
        // 资产原值
        fieldKeys.add("detail_entry.assetvalue");
        // 减值准备
        fieldKeys.add("detail_entry.decval");
        // 累计折旧-预计净残值
        fieldKeys.add("detail_entry.preresidualval");
        // 业务属性存储字段
        fieldKeys.add("detail_entry.compfieldsv");
        // 管理组织
        fieldKeys.add("org");
        // 变动实物卡片
        fieldKeys.add(Fa.dot(new String[]{"detail_entry", "realcard"}));
    }
}
