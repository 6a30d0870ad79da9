/*
 * Locks asset-clearing detail rows while a disposal bill operation runs. The lock config is
 * registered in setPcLockCofig. setlockedEntityNameAndData then turns the bill's detail rows into
 * LockedBaseData entries: each bill's clear bill id and asset card id are paired, and the
 * fa_cleardetail_base rows that match an exact pair are looked up. The base class uses the config
 * list and lockedDataSet that these two methods fill.
 */
package kd.fi.fa.opplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.pclock.PcLockConfigBillNoConstants;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.common.util.Fa;

public class FaDisposalCommOp extends AbstractPcLockOperationServicePlugIn {

	/**
	 * Only the two ids read in setlockedEntityNameAndData are added, and the parent's property
	 * preparation is not called.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("clearbill.clearbill.id");
		fieldKeys.add("realcard.id");
	}

	protected void setPcLockCofig() {
		super.pcLockCofigBillNoList.add(PcLockConfigBillNoConstants.FA_DISPOSAL_CONFIG_01);
	}

	protected void setlockedEntityNameAndData(DynamicObject[] bills) {
		// The set is replaced on every call, so it stays empty when the bills have no detail rows
		// or no clearing rows match.
		super.lockedDataSet = new HashSet<>(2000);

		// Clear bill id maps to the set of card ids disposed against it across all bills, so
		// repeated pairs collapse.
		Map<Long, Set<Long>> clearId2RealSetMap = new HashMap<>(2000);
		for (DynamicObject dataEntity : bills) {
			DynamicObjectCollection detailList = dataEntity.getDynamicObjectCollection("detail");
			for (DynamicObject detail : detailList) {
				Long clearId = detail.getLong("clearbill.clearbill.id");
				Long realId = detail.getLong("realcard.id");
				Set<Long> realSet = clearId2RealSetMap.get(clearId);
				if (realSet == null) {
					realSet = new HashSet<>(detailList.size());
					clearId2RealSetMap.put(clearId, realSet);
				}
				realSet.add(realId);
			}
		}
		if (clearId2RealSetMap.size() == 0) {
			return;
		}
		String selectFields = Fa.comma("id", "clearbill",
				"realcard", "assetnumber");
		// The two "in" filters match any clear bill with any card, which can also return pairs
		// that never appear together on a detail row.
		QFilter[] filters = new QFilter[]{
				new QFilter("clearbill", "in", clearId2RealSetMap.keySet()),
				new QFilter("realcard", "in", clearId2RealSetMap
						.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()))
		};
		DynamicObjectCollection clearDetailBaseList = QueryServiceHelper.query("fa_cleardetail_base",
				selectFields, filters);
		if (clearDetailBaseList.size() == 0) {
			return;
		}
		for (DynamicObject clearDetailBase : clearDetailBaseList) {
			LockedBaseData lockedBaseData = new LockedBaseData();
			Long clearId = clearDetailBase.getLong("clearbill");
			Long realId = clearDetailBase.getLong("realcard");
			Set<Long> realSet = clearId2RealSetMap.get(clearId);
			// This check keeps only rows whose exact clear bill and card pair came from the bills.
			// The lookup never returns null because the query was restricted to the map's keys.
			if (realSet.contains(realId)) {
				lockedBaseData.setLockedEntityName("fa_cleardetail_base");
				// The detail row's own id serves as both the locked data id and the master id, and
				// the asset number is used as the displayed number.
				lockedBaseData.setLockedDataId(clearDetailBase.getLong("id"));
				lockedBaseData.setLockedDataMasterId(clearDetailBase.getLong("id"));
				lockedBaseData.setLockedDataNum(clearDetailBase.getString("assetnumber"));
				lockedDataSet.add(lockedBaseData);
			}
		}
	}
}
