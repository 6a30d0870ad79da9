/*
 * Validates clearance bills against the current period of each depreciation use's asset book in
 * the bill's org. For each bill it groups detail entries by depreciation use and records each use
 * and master card pair's asset number and business date. It then reads each book's current period
 * and that period's dates, and queries depreciation adjustment entries of that period for the
 * entries' real cards. Business dates are checked against the latest merge bill period. Next,
 * adjusted cards must have dates inside the current period. Finally, cards with a current-period
 * impairment flagged as after depreciation adjustment are rejected. Errors are added per bill and
 * no data is changed.
 */
package kd.fi.fa.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.merge.IFaMergeBillService;
import kd.fi.fa.business.merge.impl.FaMergeBillServiceImpl;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.common.util.Fa;

/**
 * 清理单业务日期校验：本期做了折旧调整的资产，业务日期只能在当期期间内；
 * 业务日期不能早于最近一次合并单记账日期所在期间的第一天；
 * 当期存在折旧调整后的减值业务的资产不允许清理。
 */
public class FaClearBillAdjust2BizDateValidator extends AbstractValidator {

	/**
	 * 账簿当期期间字段
	 */
	static String selectBookFields = Fa.comma("depreuse", "curperiod", "periodtype");
	/**
	 * 账期字段
	 */
	static String selectPeriodFields = Fa.comma("id", "begindate", "enddate");

	/**
	 * Each bill is handled on its own. All maps are rebuilt per bill, and the bill's org id scopes
	 * the book, adjustment and impairment queries.
	 */
	@Override
	public void validate() {
		// 1. 清理单与账簿按财务组织隔离
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			// 多维数据包
			final DynamicObject clearBillDy = dataEntity.getDataEntity();

			// 单据体：清理单明细分录
			final DynamicObjectCollection clearEntries = clearBillDy.getDynamicObjectCollection("detail_entry");
			// 组织单元id
			final Long orgId = clearBillDy.getLong("org.id");
			// 分录用途分组
			Map<Long, Set<DynamicObject>> depreUseId2ClearEntry = new HashMap<>(16);
			// 折旧用途Id_实物卡片主Id -> 资产编码、业务日期
			Map<String, Map<String, Object>> depUseIdRCardMasterIdInfoMap = new HashMap<>(16);

			// 分录用途分组
			for (DynamicObject clearEntry : clearEntries) {
				// 折旧用途id
				Long depreUseId = clearEntry.getLong(Fa.id("depreuse"));

				// Grouping entries by depreciation use lets one adjustment query and one
				// impairment query run per use rather than per entry.
				Set<DynamicObject> clearEntrySet = depreUseId2ClearEntry.get(depreUseId);
				if (clearEntrySet == null) {
					clearEntrySet = new HashSet<>(256);
					// 分组
					depreUseId2ClearEntry.put(depreUseId, clearEntrySet);
				}
				// 当前用途集合添加清理dy分录
				clearEntrySet.add(clearEntry);
				// The key is depreuseId_masterId; for example, use 10 and master card 200 give
				// "10_200". A later entry with the same pair overwrites the earlier one, so only
				// the last entry's number and date reach the merge bill check.
				Long rCardMasterId = clearEntry.getLong(Fa.dot("realcard","masterid"));
				String key = depreUseId+"_"+rCardMasterId;
				Map<String,Object> valueMap = new HashMap<>(2);
				valueMap.put("number",clearEntry.getString(Fa.dot("realcard","number")));
				valueMap.put("bizdate",clearEntry.getDate("bizdate"));
				depUseIdRCardMasterIdInfoMap.put(key,valueMap);
			}

			QFilter[] bookFilters = {new QFilter("org", "=", orgId)};

			// 组织下的资产账簿
			DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", selectBookFields, bookFilters);


			// 折旧用途id -> 当期期间id
			final Map<Long, Long> depreuseId2CurPeriodId = new HashMap<>(3, 1.0f);
			final Map<Object, Object> depreUsePeriodType = books.stream().collect(Collectors.toMap(v->v.get("depreuse"),v->v.get("periodtype")));
			// 填充分组
			for (DynamicObject book : books) {
				depreuseId2CurPeriodId.put(book.getLong("depreuse"), book.getLong("curperiod"));
			}

			// 账簿期间筛选项
			QFilter[] periodFilters = {new QFilter("id", "in", depreuseId2CurPeriodId.values())};

			// 期间
			DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", selectPeriodFields, periodFilters);

			// 期间id2期间dy
			final Map<Long, DynamicObject> periodId2PeriodMap = new HashMap<>(periods.size(), 1.0f);
			for (DynamicObject period : periods) {
				periodId2PeriodMap.put(period.getLong("id"), period);
			}

			// 折旧用途分组账期
			final Map<Long, DynamicObject> depreUseId2PeriodMap = new HashMap<>(books.size(), 1.0f);
			// 用途分组账期构造
			for (Map.Entry<Long, Long> dcEntry : depreuseId2CurPeriodId.entrySet()) {
				// A use whose current period id is not found among the queried periods maps to
				// null here.
				depreUseId2PeriodMap.put(dcEntry.getKey(), periodId2PeriodMap.get(dcEntry.getValue()));
			}

			// 有效用途 ，资产字符串集：折旧用途Id_实物卡片Id
			Set<String> depreUseIdRealIdSet = new HashSet<>(256);

			// 遍历组装设置实物卡片Id
			for (Map.Entry<Long, Set<DynamicObject>> dcClearEntry : depreUseId2ClearEntry.entrySet()) {
				// 折旧用途id
				Long depreUseId = dcClearEntry.getKey();

				// 折旧用途所在期间id
				Long periodId = depreuseId2CurPeriodId.get(depreUseId);

				// 当前用途下的清理分录
				Set<DynamicObject> dcClearEntrySet = dcClearEntry.getValue();

				// 当前清理分录实物卡片id
				Set<Long> realIds = new HashSet<>(dcClearEntrySet.size());
				// Adjustment entries are matched on the real card id, whereas the merge bill and
				// impairment checks work on the card's master id.
				for (DynamicObject dcClearEntryDy : dcClearEntrySet) {
					//实物资产id
					realIds.add(dcClearEntryDy.getLong("realcard.id"));
				}

				SqlBuilder sbSqlAdjust = new SqlBuilder();

				// Joins adjustment headers to their entries by fid and filters on org, use, the
				// use's current period and this use's card ids. appendIn adds the card ids as an
				// IN list of bound values.
				sbSqlAdjust
						.append("SELECT d.frealcardid realcardid  FROM t_fa_depreadjustbill m,t_fa_depreadjustentry d where m.fid = d.fid ")

						.append(" and m.forgid = ? ", orgId)

						.append(" and m.fdepreuseid = ? ", depreUseId)

						.append(" and m.fperiodid  = ? ", periodId)

						.appendIn(" and d.frealcardid ", realIds.toArray());

				// The try-with-resources block closes the DataSet. Each returned card becomes
				// "useId_realCardId", the same form as the keys built for the in-period check
				// below.
				try (DataSet adjustDS = DB.queryDataSet("FaClearBillAdjust2BizDateValidatorQueryAdjustRealIds", FaConstants.faDBRoute,
						sbSqlAdjust)) {
					for (Row row : adjustDS) {
						depreUseIdRealIdSet.add(depreUseId + "_" + row.getLong("realcardid"));
					}
				}
			}

			// 根据合并单校验业务日期
			checkBizDateByMergeBill(dataEntity, depUseIdRCardMasterIdInfoMap);

			// 无效用途 跳过当前单据
			if (depreUseIdRealIdSet.size() == 0) {
				// When no card has a current-period adjustment, the bill skips both the in-period
				// check and the impairment check at the end of the loop, because continue passes
				// over both.
				continue;
			}

			// 已选择清理分录，如果用途+实物卡片有当前期间的调整单，检查业务日期
			for (DynamicObject clearEntry : clearEntries) {
				Long depreUseId = clearEntry.getLong("depreuse.id");
				Long realId = clearEntry.getLong("realcard.id");

				String key = depreUseId + "_" + realId;
				// 当前分录存在当前期间的调整单？ A row without a business date is left to the save
				// validator's message.
				if (depreUseIdRealIdSet.contains(key) && clearEntry.getDate("bizdate") != null) {
					// 业务日期
					Date bizDate = clearEntry.getDate("bizdate");
					DynamicObject period = depreUseId2PeriodMap.get(depreUseId);

					Date beginDate = period.getDate("begindate");
					Date endDate = period.getDate("enddate");

					// 在当期期间内
					boolean isInPeriod = (0 >= beginDate.compareTo(bizDate)) && (0 >= bizDate.compareTo(endDate));
					if (!isInPeriod) {
						String depreUseName = clearEntry.getString("depreuse.name");
						String realNumber = clearEntry.getString("realcard.number");
						// 折旧用途[%1$s],资产编码[%2$s]本期做了折旧调整，业务日期只能在当期期间
						this.addErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("折旧用途[%1$s],资产编码[%2$s]本期做了折旧调整，业务日期只能在当期期间", "FaClearBillAdjust2BizDateValidator_0",
										"fi-fa-opplugin", new Object[0]),
								depreUseName, realNumber));
					}
				}
			}

			// Reached only for bills where at least one card had a current-period adjustment.
			checkClearBefHasAdjustDevalue(dataEntity, depreUseId2ClearEntry, depreuseId2CurPeriodId);
		}
	}

	/**
	 * 清理单：清理日期不能早于资产最近一次合并单记账日期所在期间的第一天。
	 * 
	 * @param dataEntity
	 * @param depUseIdRCardMasterIdInfoMap
	 */
	private void checkBizDateByMergeBill(ExtendedDataEntity dataEntity, Map<String, Map<String, Object>> depUseIdRCardMasterIdInfoMap) {
		// 不合规的实物资产编号set
		Set<String> nonCompliantNumberSet = new HashSet<>(16);
		// 实物资产Id
		Set<Long> realCardMasterIds = new HashSet<>(depUseIdRCardMasterIdInfoMap.size());
		// Master ids are recovered by splitting each key at "_"; the key "10_200" yields 200.
		for(Map.Entry<String,Map<String,Object>> entry : depUseIdRCardMasterIdInfoMap.entrySet()){
			String[] splitArray = entry.getKey().split("_");
			realCardMasterIds.add(Long.valueOf(splitArray[1]));
		}
		IFaMergeBillService mergeBillService = new FaMergeBillServiceImpl();
		// The returned map is looked up with the same use_masterId keys as the input map, so a
		// card without a merge bill simply has no entry.
		Map<String, DynamicObject> mergeBills = mergeBillService.findCardLatestMergedPeriod(realCardMasterIds);

		for(Map.Entry<String,Map<String,Object>> entry : depUseIdRCardMasterIdInfoMap.entrySet()){
			Date bizDate = (Date) entry.getValue().get("bizdate");
			String cardNumber = (String)entry.getValue().get("number");

			DynamicObject latestMergedPeriod = mergeBills.get(entry.getKey());
			// 合并单不存在不校验; a row without a business date is left to the save validator's message
			if(latestMergedPeriod==null || bizDate==null){
				continue;
			}
			Date mergeBeginDate = latestMergedPeriod.getDate("begindate");
			// 比较结果 bizDate 小于 mergeBeginDate，提示该资产业务日期不能比合并单早
			if(bizDate.compareTo(mergeBeginDate) < 0){
				nonCompliantNumberSet.add(cardNumber);
			}
		}
		// All failing asset numbers are joined with ", " into one message, so each bill gets at
		// most one merge bill error.
		if(CollectionUtils.isNotEmpty(nonCompliantNumberSet)){
			this.addErrorMessage(dataEntity, String.format(
					ResManager.loadKDString("资产编码[%s]清理的业务日期不能早于该卡片最近一次合并单记账日期所在期间的第一天。", "FaClearBillAdjust2BizDateValidator_1",
							"fi-fa-opplugin", new Object[0]),
					nonCompliantNumberSet.stream().collect(Collectors.joining(", "))));
		}
	}

	/**
	 * 当期存在折旧调整后的减值业务的资产不允许清理
	 *
	 * @param dataEntity
	 * @param depreUseId2ClearEntry
	 * @param depreuseId2CurPeriodId
	 */
	private void checkClearBefHasAdjustDevalue(ExtendedDataEntity dataEntity,
			Map<Long, Set<DynamicObject>> depreUseId2ClearEntry, Map<Long, Long> depreuseId2CurPeriodId) {
		// The org and the entries are read again from the bill itself, while the use groups and
		// periods come from the caller.
		DynamicObject clearBillDy = dataEntity.getDataEntity();
		// 组织单元id
		Long orgId = clearBillDy.getLong(Fa.id("org"));
		// 清理单(当前)明细分录
		DynamicObjectCollection clearEntries = clearBillDy.getDynamicObjectCollection("detail_entry");

		// 遍历组装用途 -> id
		for (Map.Entry<Long, Set<DynamicObject>> dcClearEntry : depreUseId2ClearEntry.entrySet()) {

			// 用途id
			Long depreUseId = dcClearEntry.getKey();

			// 用途所在期间id
			Long periodId = depreuseId2CurPeriodId.get(depreUseId);

			// 当前用途下的清理分录
			Set<DynamicObject> dcClearEntrySet = dcClearEntry.getValue();

			// 当前清理分录实物卡片主id
			Set<Long> realIds = new HashSet<>(dcClearEntrySet.size());
			for (DynamicObject dcClearEntryDy : dcClearEntrySet) {
				realIds.add(dcClearEntryDy.getLong(Fa.dot("realcard", "masterid")));
			}
			// One query per use finds impairment bills of the org, use and current period whose
			// change entries cover these master cards with isadjustdepre set.
			DataSet dataSet = QueryServiceHelper.queryDataSet("checkClearBefHasAdjustDevalue", "fa_asset_devalue",
					Fa.dot("changebillentry", "realcardmasterid"),
					new QFilter[] { new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
							new QFilter("devalueperiod", "=", periodId),
							new QFilter(Fa.dot("changebillentry", "realcardmasterid"), "in", realIds),
							new QFilter(Fa.dot("changebillentry", "isadjustdepre"), "=", true) },
					null);
			if (!dataSet.isEmpty()) {
				Set<Long> hasAfterAdjustDevalueCardIds = new HashSet<>(realIds.size());
				while (dataSet.hasNext()) {
					Row next = dataSet.next();
					hasAfterAdjustDevalueCardIds.add(next.getLong(Fa.dot("changebillentry", "realcardmasterid")));
				}

				// 遍历当前单据的清理的分录
				for (DynamicObject clearEntry : clearEntries) {
					// 当前期间 清理 当前用途
					if (clearEntry.getLong(Fa.id("depreuse")) != depreUseId) {
						continue;
					}
					// An error is added for each entry of this use whose master card appears in
					// the impairment result.
					if (hasAfterAdjustDevalueCardIds.contains(clearEntry.getLong(Fa.dot("realcard", "masterid")))) {
						String depreUseName = clearEntry.getString(Fa.dot("depreuse", "name"));
						String realNumber = clearEntry.getString(Fa.dot("realcard", "number"));
						this.addErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("折旧用途[%1$s],资产编码[%2$s]当期存在折旧调整后的减值业务，不允许做清理。",

										"FaClearBillAdjust2BizDateValidator_2", "fi-fa-opplugin", new Object[0]),
								depreUseName, realNumber));
					}
				}
			}
			// The DataSet is closed after each use's query, whether or not it returned rows.
			dataSet.close();
		}
	}
}
