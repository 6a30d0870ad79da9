/*
 * Audit operation for clearance application bills. It loads the entry, org, flag and date fields
 * that later steps read, and it adds the submit validator. After the audit transaction ends, it
 * generates a clearance bill from each application whose audit date is not after the end date of
 * the org's book, flags that application, and then saves every audited entity back.
 */
package kd.fi.fa.opplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.changebill.validator.FaClearApplyBillSubmitValidator;

public class FaClearApplyBillAuditOp extends AbstractBizCtrOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These keys make the bill data given to the validator and to endOperationTransaction
		// carry the entries, clear date, org, generated flag and audit date.
		e.getFieldKeys().add("clrapplybill_entry");
		e.getFieldKeys().add("clrapplybill_entry.realcard");
		e.getFieldKeys().add("clrapplybill_entry.realcard.masterid");
		e.getFieldKeys().add("clrapplybill_entry.clearqty");
		e.getFieldKeys().add("cleardate");

		e.getFieldKeys().add("org");
		e.getFieldKeys().add("isgenclearbill");
		e.getFieldKeys().add("auditdate");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new FaClearApplyBillSubmitValidator());
	}

	@Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //根据清理申请单自动生成清理单
        for (DynamicObject data : e.getDataEntities()) {
            Date auditDate = data.getDate("auditdate");
            // The org's book supplies the cutoff. Only a strictly later audit date skips
            // generation, so an audit on the book's end date itself still produces a clearance
            // bill.
            DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(data.getLong(Fa.dot("org", "id")));
            Date enddate = mainBook.getDate("enddate");
            //审核日期不晚于账簿结束日期时生成清理单
            if(!auditDate.after(enddate)) {
            	ClearBillGenerateFacade facade = new ClearBillGenerateFacade();
            	facade.generateClearBillByApply(data.getPkValue());
            	// The flag is set only in memory here. The update below writes every audited
            	// entity, including those whose generation was skipped.
            	data.set("isgenclearbill", Boolean.TRUE);
            }
        }
        SaveServiceHelper.update(e.getDataEntities());
    }
}
