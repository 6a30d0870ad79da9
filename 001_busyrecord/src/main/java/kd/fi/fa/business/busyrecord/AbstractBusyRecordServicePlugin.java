package kd.fi.fa.business.busyrecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.fa.business.busyrecord.utils.BusyChgRecordUtils;

/**
 * Operation plug-in base that keeps the business-change records (fa_busy_chg_record) of a bill in
 * step with the bill: save and submit rebuild them, audit and unaudit copy the bill status and
 * audit date onto them, delete flags them as deleted.
 */
public class AbstractBusyRecordServicePlugin extends AbstractOperationServicePlugIn {

	/**
	 * Bills whose cards change in every book of the org. Value: entry key, master id field of the
	 * entry row, business date field of the bill.
	 */
	public static final Map<String, String[]> entity2Entry4PeriodchgMap = new HashMap<>(8);

	/**
	 * Bills whose entry rows name the depreciation use they change. Value: entry key, master id
	 * field of the entry row, business date field of the bill, depreciation use field of the entry
	 * row.
	 */
	public static final Map<String, String[]> entity2Entry4BusyChgRecordSpecilBillMap = new HashMap<>(2);

	static {
		entity2Entry4PeriodchgMap.put("fa_clearbill", new String[] {"detail_entry", "realcard.masterid", "cleardate"});
		entity2Entry4PeriodchgMap.put("fa_dispatch", new String[] {"dispatchentry", "realcard.masterid", "dispatchdate"});
		entity2Entry4PeriodchgMap.put("fa_assetsplitbill", new String[] {"assetsplitentry", "realcard.masterid", "splitdate"});
		entity2Entry4PeriodchgMap.put("fa_mergebill", new String[] {"inentryentity", "inrealcard.masterid", "mergedate"});
		entity2Entry4PeriodchgMap.put("fa_restartrealbill", new String[] {"restartentity", "realcard.masterid", "restartdate"});
		entity2Entry4BusyChgRecordSpecilBillMap.put("fa_change_dept", new String[] {"fieldentry", "realcard1.masterid", "changedate", "depreuse1"});
	}

	private String operationKey;

	/**
	 * The entry info of a bill whose business-change records are kept: its value in
	 * entity2Entry4BusyChgRecordSpecilBillMap, else in entity2Entry4PeriodchgMap; null for other
	 * entities.
	 */
	public static String[] getEntryInfo(String entityName) {
		String[] entry = entity2Entry4BusyChgRecordSpecilBillMap.get(entityName);
		return entry != null ? entry : entity2Entry4PeriodchgMap.get(entityName);
	}

	/**
	 * The business date field of a bill whose business-change records are kept (the date the
	 * records take as busydate); null for other entities.
	 */
	public static String getBizDateField(String entityName) {
		String[] entry = getEntryInfo(entityName);
		return entry == null ? null : entry[2];
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("org");
		fieldKeys.add("billno");
		fieldKeys.add("billstatus");
		fieldKeys.add("createtime");
		fieldKeys.add("modifytime");
		fieldKeys.add("auditdate");
		String[] entry = getEntryInfo(billEntityType.getName());
		if (entry != null) {
			fieldKeys.add(entry[0]);
			fieldKeys.add(entry[2]);
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		operationKey = e.getOperationKey();
	}

	/**
	 * Runs after the operation's own effect, so the records take the bill status and audit date
	 * that the operation has just given the bill.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		if (bills == null || bills.length == 0 || operationKey == null) {
			return;
		}
		String entityName = billEntityType.getName();
		switch (operationKey) {
			case "save":
			case "submit":
				BusyChgRecordUtils.busyChgRecord4SaveUpdate(entityName, bills);
				break;
			case "audit":
			case "unaudit":
				BusyChgRecordUtils.busyChgRecord4AuditOp(entityName, bills);
				break;
			case "delete":
				BusyChgRecordUtils.busyChgRecord4DeleteOp(entityName, bills);
				break;
			default:
				break;
		}
	}
}
