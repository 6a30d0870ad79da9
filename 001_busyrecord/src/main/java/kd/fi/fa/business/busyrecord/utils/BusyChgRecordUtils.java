/*
 * Keeps a business-change record table in step with asset bills through their save, audit and
 * delete operations, and purges old logically deleted rows. On save, bills are grouped into one
 * in-memory record per bill and depreciation use, the bills' active rows are deleted, and the
 * grouped records are written afresh with one entry per asset card master id. Audit and delete
 * reload the active rows for the bills and overwrite status and dates, with delete setting the
 * deleted flag instead of removing rows. Flagged rows are removed only by the per-book cleanup,
 * which deletes those at or before the period six periods back.
 */
package kd.fi.fa.business.busyrecord.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.busyrecord.FaBusyChgRecordPo;
import kd.fi.fa.business.busyrecord.constants.BusyChgRecordConstants;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;

public class BusyChgRecordUtils {

	private static final Log log = LogFactory.getLog(BusyChgRecordUtils.class);
	/**
	 * Replaces rather than merges: active rows for these bill ids and entity are deleted first, so
	 * a re-saved bill keeps only the rows computed now, and a bill that no longer yields any
	 * master id ends up with none. Returns at once for a null or empty array.
	 */
	public static void busyChgRecord4SaveUpdate(String entityName, DynamicObject[] bills) {
		if(bills == null || bills.length == 0) {
			return;
		}
		Collection<FaBusyChgRecordPo> busyChgRecordPoList = bills2List(entityName, bills);
		
		Set<Long> billIdSet = new HashSet<>(bills.length);
		for(DynamicObject bill : bills) {
			billIdSet.add(bill.getLong("id"));
		}
		
		if(billIdSet.size() > 0) {
			QFilter[] delFilters = {
					new QFilter(BusyChgRecordConstants.BILLID,"in",billIdSet), 
					new QFilter(BusyChgRecordConstants.BILL_ENTITY_NAME,"=",entityName),
					new QFilter(BusyChgRecordConstants.ISDELETE,"=", Boolean.FALSE)
					};
			// Removes rows outright rather than flagging them; rows already flagged as deleted do
			// not match the isdelete filter and stay until deleteBusyChgRecord removes them.
			DeleteServiceHelper.delete(BusyChgRecordConstants.ENTITYNAME, delFilters);
		}
		
		if(busyChgRecordPoList.size() == 0) {
			return;
		}
		
		List<DynamicObject> busyChgRecordList = new ArrayList<>(busyChgRecordPoList.size());
		MainEntityType busyChgRecordType = EntityMetadataCache.getDataEntityType(BusyChgRecordConstants.ENTITYNAME);
		for(FaBusyChgRecordPo busyChgRecordPo:busyChgRecordPoList){
			Set<Long> masterIds = busyChgRecordPo.getMasterIds();
			// A record without master ids would have no entries, so no row is written for it.
			if(masterIds == null || masterIds.size() == 0) {
				continue;
			}
			DynamicObject changeDy = new DynamicObject(busyChgRecordType);
			changeDy.set(BusyChgRecordConstants.BILLID, busyChgRecordPo.getBillId());
			changeDy.set(BusyChgRecordConstants.BILLNO, busyChgRecordPo.getBillNo());
			changeDy.set(BusyChgRecordConstants.BILL_ENTITY_NAME, busyChgRecordPo.getBillEntityName());
			changeDy.set(BusyChgRecordConstants.BILLSTATUS, busyChgRecordPo.getBillStatus());
			changeDy.set(BusyChgRecordConstants.ORG, busyChgRecordPo.getOrgId());
			changeDy.set(BusyChgRecordConstants.DEPREUSE, busyChgRecordPo.getDepreUseId());
			changeDy.set(BusyChgRecordConstants.PERIOD, busyChgRecordPo.getPeriodId());
			changeDy.set(BusyChgRecordConstants.BUSYDATE, busyChgRecordPo.getBusyDate());
			changeDy.set(BusyChgRecordConstants.BILLCREATETIME, busyChgRecordPo.getBillCreateTime());
			changeDy.set(BusyChgRecordConstants.BILLMODIFYTIME, busyChgRecordPo.getBillModifyTime());
			changeDy.set(BusyChgRecordConstants.BILLAUDITDATE, busyChgRecordPo.getBillAuditDate());
			for(Long masterId:masterIds) {
				if(masterId == null || masterId == 0) {
					continue;
				}
				DynamicObjectCollection busyChgRecordEntry = changeDy.getDynamicObjectCollection(BusyChgRecordConstants.ENTRYENTITY);
				DynamicObject busyChgRecordEntryDy = busyChgRecordEntry.addNew();
				busyChgRecordEntryDy.set(BusyChgRecordConstants.REAL_CARD_MASTERID, masterId);
			}
			busyChgRecordList.add(changeDy);
		}
		if(busyChgRecordList.size() > 0) {
			// With exactly one record the one-slot array is filled; with more, toArray returns a
			// new array of the right size.
			DynamicObject[] array = busyChgRecordList.toArray(new DynamicObject[1]);
			SaveServiceHelper.save(array);
		}
	}

	/**
	 * Groups each bill's master-id maps into records keyed by bill id and depreciation use id, so
	 * one record collects every master id sharing that pair. Example: bill 100 yielding master 11
	 * and master 12, both for use 5 and period 7, gives one record keyed 100_5 with master ids
	 * {11, 12}.
	 */
	private static Collection<FaBusyChgRecordPo> bills2List(String entityName, DynamicObject[] bills) {
		// key是orgId+type+date，value是会计期
		Map<String, DynamicObject> typeIDDate2PeriodMap = new HashMap<>(bills.length);
		// key是orgId+depreuseId，value是折旧类型id
		Map<Map<String, Long>, Long> orgDepreUseId2TypeIdMap = BusyChgCommUtils.getOrgDepreUseId2TypeIdMap(entityName, bills);
		// key是billId_depreUseId，value是对应的业务变动记录
		Map<String,FaBusyChgRecordPo> faBusyChgRecordPoMap = new HashMap<>(bills.length * 3);
		for(DynamicObject bill : bills) {
			Map<Long,Map<Long,Long>> masterId2depreUseId2PeriodIdMap = null;
			if(AbstractBusyRecordServicePlugin.entity2Entry4PeriodchgMap.containsKey(entityName)) {
				// Both lookups receive the same period map, which lives across the whole bill loop
				// rather than per bill.
				masterId2depreUseId2PeriodIdMap = BusyChgCommUtils.getCommMasterId2depreUseId2PeriodId(
						bill, entityName, orgDepreUseId2TypeIdMap, typeIDDate2PeriodMap);
			}
			// When an entity is in both maps, this lookup runs second and its result replaces the
			// common one.
			if(AbstractBusyRecordServicePlugin.entity2Entry4BusyChgRecordSpecilBillMap.containsKey(entityName)) {
				masterId2depreUseId2PeriodIdMap = BusyChgCommUtils.getSpecialBillMasterId2depreUseId2PeriodId(
						bill, entityName, orgDepreUseId2TypeIdMap, typeIDDate2PeriodMap);
			}
			// Bills whose entity is in neither map, or that yield no master ids, add no record.
			if(masterId2depreUseId2PeriodIdMap == null || masterId2depreUseId2PeriodIdMap.size() == 0) {
				continue;
			}
			// 循环，取key，跳过0L的主键，取value，遍历子map，为FaBusyChgRecordPo设置值
			for(Entry<Long,Map<Long,Long>> entry : masterId2depreUseId2PeriodIdMap.entrySet()) {
				Long masterId = entry.getKey();
				if(masterId == 0L) {
					continue;
				}
				Map<Long,Long> entryValue = entry.getValue();
				for(Entry<Long,Long> depreuseId2periodId : entryValue.entrySet()) {
					String key = bill.getLong("id") + "_" + depreuseId2periodId.getKey();
					FaBusyChgRecordPo busyChgRecordPo = faBusyChgRecordPoMap.get(key);
					// Only the first pair seen for a key sets the record's fields, including the
					// period id; a later master with the same bill and use but another period only
					// adds its master id.
					if(busyChgRecordPo == null) {
						busyChgRecordPo = new FaBusyChgRecordPo();
						busyChgRecordPo.setBillId(bill.getLong("id"));
						busyChgRecordPo.setBillNo(bill.getString("billno"));
						busyChgRecordPo.setBillEntityName(entityName);
						busyChgRecordPo.setBillStatus(bill.getString("billstatus"));
						busyChgRecordPo.setOrgId(bill.getLong("org.id"));
						busyChgRecordPo.setDepreUseId(depreuseId2periodId.getKey());
						busyChgRecordPo.setPeriodId(depreuseId2periodId.getValue());
						// 业务日期
						Date date = null;
						// Entities not listed here leave the business date null.
						switch (entityName) {
							case "fa_change_dept":
								date = bill.getDate("changedate");
								break;
							case "fa_clearbill":
								date = bill.getDate("cleardate");
								break;
							case "fa_asset_devalue":
								date = bill.getDate("businessdate");
								break;
							case "fa_assetsplitbill":
								date = bill.getDate("splitdate");
								break;
							case "fa_mergebill":
								date = bill.getDate("mergedate");
								break;
							case "fa_dispatch":
								date = bill.getDate("dispatchdate");
								break;
							case "fa_restartrealbill":
								date = bill.getDate("restartdate");
								break;
						}
						busyChgRecordPo.setBusyDate(date);
						busyChgRecordPo.setBillCreateTime(bill.getDate("createtime"));
						busyChgRecordPo.setBillModifyTime(bill.getDate("modifytime"));
						busyChgRecordPo.setBillAuditDate(bill.getDate("auditdate"));
						faBusyChgRecordPoMap.put(key, busyChgRecordPo);
					}
					Set<Long> masterIdsSet = busyChgRecordPo.getMasterIds();
					if(masterIdsSet == null) {
						// Sized by the bill's master count, an upper bound on how many ids this
						// record can collect.
						masterIdsSet = new HashSet<>(masterId2depreUseId2PeriodIdMap.size());
						busyChgRecordPo.setMasterIds(masterIdsSet);
					}
					masterIdsSet.add(masterId);
				}
			}
			
		}
		return faBusyChgRecordPoMap.values();
		
	}

	/**
	 * Every field the audit and delete updates write is listed here, along with billid, which
	 * matches rows back to bills.
	 */
	private static String selectBusyChgRecordFields = Fa.comma(new String[] {
					BusyChgRecordConstants.BILLID,
					BusyChgRecordConstants.BILLSTATUS,
					BusyChgRecordConstants.BILLMODIFYTIME,
					BusyChgRecordConstants.BILLAUDITDATE,
					BusyChgRecordConstants.ISDELETE
	});
	/**
	 * Loads the active rows of the given bills and copies each bill's current status, modify time
	 * and audit date onto them; no row is created, so a bill without rows is left as is. bills
	 * must be non-null.
	 */
	public static void busyChgRecord4AuditOp(String entityName, DynamicObject[] bills) {
		Map<Long,DynamicObject> billIdMap = new HashMap<>(bills.length);
		for(DynamicObject bill:bills) {
			billIdMap.put(bill.getLong("id"), bill);
		}
		QFilter[] filters = {
				new QFilter(BusyChgRecordConstants.BILLID,"in",billIdMap.keySet()), 
				new QFilter(BusyChgRecordConstants.BILL_ENTITY_NAME,"=",entityName),
				new QFilter(BusyChgRecordConstants.ISDELETE,"=", Boolean.FALSE)
				};
		DynamicObject[] busyRecordData =  BusinessDataServiceHelper.load(BusyChgRecordConstants.ENTITYNAME,selectBusyChgRecordFields , filters);
		if(busyRecordData.length == 0) {
			return;
		}
		for(DynamicObject busyRecord:busyRecordData) {
			// The bill id filter limits rows to ids in the map, so the lookup finds a bill; when
			// ids repeat in bills, the last one put wins.
			DynamicObject bill = billIdMap.get(busyRecord.getLong(BusyChgRecordConstants.BILLID));
			busyRecord.set(BusyChgRecordConstants.BILLSTATUS, bill.getString(BusyChgRecordConstants.BILLSTATUS));
			busyRecord.set(BusyChgRecordConstants.BILLMODIFYTIME, bill.getDate("modifytime"));
			busyRecord.set(BusyChgRecordConstants.BILLAUDITDATE, bill.getDate("auditdate"));
		}
		SaveServiceHelper.save(busyRecordData);
	}
	/**
	 * Flags rather than removes: active rows of the given bills get the bill's status, the current
	 * time as modify time and isdelete true, which takes them out of later active queries until
	 * deleteBusyChgRecord purges them.
	 */
	public static void busyChgRecord4DeleteOp(String entityName, DynamicObject[] bills) {
		Map<Long,DynamicObject> billIdMap = new HashMap<>(bills.length);
		for(DynamicObject bill:bills) {
			billIdMap.put(bill.getLong("id"), bill);
		}
		QFilter[] filters = {
				new QFilter(BusyChgRecordConstants.BILLID,"in",billIdMap.keySet()), 
				new QFilter(BusyChgRecordConstants.BILL_ENTITY_NAME,"=",entityName),
				new QFilter(BusyChgRecordConstants.ISDELETE,"=", Boolean.FALSE)
				};
		DynamicObject[] busyRecordData =  BusinessDataServiceHelper.load(BusyChgRecordConstants.ENTITYNAME,selectBusyChgRecordFields , filters);
		if(busyRecordData.length == 0) {
			return;
		}
		for(DynamicObject busyRecord:busyRecordData) {
			DynamicObject bill = billIdMap.get(busyRecord.getLong(BusyChgRecordConstants.BILLID));
			busyRecord.set(BusyChgRecordConstants.BILLSTATUS, bill.getString(BusyChgRecordConstants.BILLSTATUS));
			busyRecord.set(BusyChgRecordConstants.BILLMODIFYTIME, new Date());
			busyRecord.set(BusyChgRecordConstants.ISDELETE, Boolean.TRUE);
		}
		SaveServiceHelper.save(busyRecordData);
	}
	
	/**
	 * 清理业务变动记录表中当前会计期以前第六期及更早期间的已删除记录
	 */
	public static void deleteBusyChgRecord(DynamicObject bookObj){
		// bookObj must carry org, curperiod, depreuse and the period's periodtype; a missing one
		// surfaces as an exception, which the catch below only logs, so the caller never sees a
		// failure.
		try {
			//获取组织和当前会计期
			DynamicObject org = bookObj.getDynamicObject("org");
			DynamicObject currentPeriod = bookObj.getDynamicObject("curperiod");
			//获取折旧用途
			DynamicObject depreuse = bookObj.getDynamicObject("depreuse");
			Long orgID = (Long) org.getPkValue();
			Long depreuseID = (Long) depreuse.getPkValue();
			//获取当前会计期
			Long currentPeriodID = (Long) currentPeriod.getPkValue();
			//获取会计期类型
			Long periodtypeId = currentPeriod.getLong("periodtype.id");
			//删除开始期间（当前期间以前第六期）
			Long deleteStartPeriodId= FaPeriodUtils.getBeforePeriodId(currentPeriodID, periodtypeId,6);
			//为-1说明不存在当前期间以前第六期
			if(deleteStartPeriodId == -1){
				return;
			}
			// Period is compared by id with <=, so only flagged rows of this org and depreciation
			// use whose period id is at or below the start period id are removed.
			QFilter[] filters = {
					new QFilter("org","=",orgID), 
					new QFilter("depreuse","=",depreuseID), 
					new QFilter("period","<=",deleteStartPeriodId),
					new QFilter("isdelete","=",Boolean.TRUE)};
			DeleteServiceHelper.delete(BusyChgRecordConstants.ENTITYNAME, filters);
		} catch (Exception e) {
			// 如果出现异常，写入到日志中
			log.error(ThrowableHelper.toString(e));
		}
	}
	
}
