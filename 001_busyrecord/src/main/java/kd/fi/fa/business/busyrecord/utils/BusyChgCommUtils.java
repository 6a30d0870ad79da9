package kd.fi.fa.business.busyrecord.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * Works out, for the bills handed to BusyChgRecordUtils, which real card master ids they touch
 * under which depreciation use, and the period of the bill's business date in that book.
 */
public class BusyChgCommUtils {

	private static final String ORG = "org";
	private static final String DEPREUSE = "depreuse";

	/**
	 * key: {org: orgId, depreuse: depreUseId} of each asset book of the bills' orgs; value: the
	 * book's period type id.
	 */
	public static Map<Map<String, Long>, Long> getOrgDepreUseId2TypeIdMap(String entityName, DynamicObject[] bills) {
		Map<Map<String, Long>, Long> result = new HashMap<>(bills.length * 2);
		Set<Long> orgIds = new HashSet<>(bills.length);
		for (DynamicObject bill : bills) {
			orgIds.add(bill.getLong("org.id"));
		}
		if (orgIds.isEmpty()) {
			return result;
		}
		DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", Fa.comma(ORG, DEPREUSE, "periodtype"),
				new QFilter[] {new QFilter(ORG, "in", orgIds)});
		for (DynamicObject book : books) {
			result.put(orgDepreUseKey(book.getLong(ORG), book.getLong(DEPREUSE)), book.getLong("periodtype"));
		}
		return result;
	}

	/**
	 * For a bill of entity2Entry4PeriodchgMap: every master id of its entry rows, under every
	 * depreciation use of the org's books, with the period of the bill's business date.
	 */
	public static Map<Long, Map<Long, Long>> getCommMasterId2depreUseId2PeriodId(DynamicObject bill, String entityName,
			Map<Map<String, Long>, Long> orgDepreUse2Type, Map<String, DynamicObject> typeIdDate2PeriodCache) {
		Map<Long, Map<Long, Long>> result = new HashMap<>(16);
		String[] entry = AbstractBusyRecordServicePlugin.entity2Entry4PeriodchgMap.get(entityName);
		if (entry == null) {
			return result;
		}
		long orgId = bill.getLong("org.id");
		Date busyDate = bill.getDate(entry[2]);
		Map<Long, Long> depreUseId2PeriodId = new HashMap<>(4);
		for (Entry<Map<String, Long>, Long> orgDepreUse : orgDepreUse2Type.entrySet()) {
			if (orgDepreUse.getKey().get(ORG) != orgId) {
				continue;
			}
			Long periodId = getPeriodId(orgId, orgDepreUse.getValue(), busyDate, typeIdDate2PeriodCache);
			depreUseId2PeriodId.put(orgDepreUse.getKey().get(DEPREUSE), periodId);
		}
		if (depreUseId2PeriodId.isEmpty()) {
			return result;
		}
		for (DynamicObject row : bill.getDynamicObjectCollection(entry[0])) {
			long masterId = row.getLong(entry[1]);
			if (masterId != 0L) {
				result.put(masterId, new HashMap<>(depreUseId2PeriodId));
			}
		}
		return result;
	}

	/**
	 * For a bill of entity2Entry4BusyChgRecordSpecilBillMap: every master id of its entry rows,
	 * under the depreciation use that the row names, with the period of the bill's business date
	 * in that book. Rows whose use has no book in the org are left out.
	 */
	public static Map<Long, Map<Long, Long>> getSpecialBillMasterId2depreUseId2PeriodId(DynamicObject bill, String entityName,
			Map<Map<String, Long>, Long> orgDepreUse2Type, Map<String, DynamicObject> typeIdDate2PeriodCache) {
		Map<Long, Map<Long, Long>> result = new HashMap<>(16);
		String[] entry = AbstractBusyRecordServicePlugin.entity2Entry4BusyChgRecordSpecilBillMap.get(entityName);
		if (entry == null) {
			return result;
		}
		long orgId = bill.getLong("org.id");
		Date busyDate = bill.getDate(entry[2]);
		for (DynamicObject row : bill.getDynamicObjectCollection(entry[0])) {
			long masterId = row.getLong(entry[1]);
			long depreUseId = row.getLong(Fa.id(entry[3]));
			Long typeId = orgDepreUse2Type.get(orgDepreUseKey(orgId, depreUseId));
			if (masterId == 0L || typeId == null) {
				continue;
			}
			Long periodId = getPeriodId(orgId, typeId, busyDate, typeIdDate2PeriodCache);
			result.computeIfAbsent(masterId, k -> new HashMap<>(4)).put(depreUseId, periodId);
		}
		return result;
	}

	private static Map<String, Long> orgDepreUseKey(long orgId, long depreUseId) {
		Map<String, Long> key = new HashMap<>(2);
		key.put(ORG, orgId);
		key.put(DEPREUSE, depreUseId);
		return key;
	}

	/**
	 * The id of the period of this type that holds the date, 0 when there is none. Looked up once
	 * per org, type and day.
	 */
	private static Long getPeriodId(long orgId, Long typeId, Date date, Map<String, DynamicObject> typeIdDate2PeriodCache) {
		if (date == null || typeId == null) {
			return 0L;
		}
		String key = orgId + "_" + typeId + "_" + DateUtil.getShortDate().format(date);
		DynamicObject period;
		if (typeIdDate2PeriodCache.containsKey(key)) {
			period = typeIdDate2PeriodCache.get(key);
		} else {
			period = FaUtils.getPeriodByDate(date, typeId);
			typeIdDate2PeriodCache.put(key, period);
		}
		return period == null ? 0L : period.getLong("id");
	}
}
