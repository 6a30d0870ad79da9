/*
 * Rejects asset change bills whose change entries clear fields that must stay filled. The
 * validator loads, for the orgs of all bills, the change-to-empty parameter, the list of must-fill
 * change items, each asset book's depreciation system, and policy info for those books. The policy
 * info is later looked up by depreciation system id. For each bill, the main entries and then the
 * other entries go through the same row check under column prefixes "m_" and "o_". The row checks
 * only do anything when the org's parameter is true.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * 
 * <h3>资产变动申请单必填字段校验器.</h3>
 */
public class FaChangeCheckMustValidator extends AbstractValidator {

	@Override
	public void validate() {
		// One org id per bill, duplicates included; the list drives all three batch lookups below.
		List<Long> orgIdList =
				Arrays.stream(this.dataEntities).map(v -> v.getDataEntity().getLong(Fa.id("org"))).collect(Collectors.toList());
		// 按公司获取变更为空参数
		Map<Long,Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
		// 必录字段
		List<String> mustFields = FaChangeBillUtil.hasMustField();
		// 查询公司下资产账簿及其折旧制度
		QFilter[] qFilters = new QFilter[] {new QFilter("org", "in", orgIdList)};
		Map<Long, Long> bookIdAndSystemIdMap =
				QueryServiceHelper
                .query("fa_assetbook", Fa.comma("id",
						"depresystem"), qFilters).stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getLong("depresystem")));
		Map<Object, List<Tuple<String, DynamicObject>>> policyInfoByBookIds = AssetPolicyUtil.getAssetPolicyInfoByBookIds(new ArrayList<>(bookIdAndSystemIdMap.keySet()));
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject changeBill = dataEntity.getDataEntity();
			// 公司
			DynamicObject org = changeBill.getDynamicObject("org");
			// A bill without an org gets changeNo false, so neither of its entry checks can add an
			// error.
			boolean changeNo = org != null && changeEmptyParam.get(org.getLong("id")).booleanValue();
			DynamicObjectCollection itemEntries = changeBill.getDynamicObjectCollection("changeitem");
			DynamicObjectCollection mainEntries = changeBill.getDynamicObjectCollection("main_changebillentry");
			String mPrefix = "m_";
			checkEntryMustFields(dataEntity, mainEntries,itemEntries, mPrefix,changeNo,mustFields,policyInfoByBookIds,bookIdAndSystemIdMap);
			DynamicObjectCollection otherEntries = changeBill.getDynamicObjectCollection("other_changebillentry");
			String oPrefix = "o_";
			checkEntryMustFields(dataEntity, otherEntries,itemEntries, oPrefix,changeNo,mustFields,policyInfoByBookIds,bookIdAndSystemIdMap);
		}
	}

	/**
	 * For each row, reads the after value of every change item from column prefix + "aft_" + item
	 * number. For example, item "depremethod" in the main entry reads "m_aft_depremethod". The
	 * method gathers must-fill items that were emptied, and depreciation items emptied on cards
	 * that must depreciate. It then adds up to two errors per row.
	 */
	private void checkEntryMustFields( ExtendedDataEntity dataEntity, DynamicObjectCollection entries,
			DynamicObjectCollection itemEntries,
			String prefix, boolean changeNo,List<String> mustFields, Map<Object, List<Tuple<String, DynamicObject>>> policyInfoByBookIds, Map<Long, Long> bookIdAndSystemIdMap) {
		// Localized entity name used as the first slot of both messages.
		String entryName = entries.getDynamicObjectType().getDisplayName().getLocaleValue();
		// 循环不同的分录
		for (DynamicObject entry : entries) {
			StringBuilder sb = new StringBuilder();
			StringBuilder sb1 = new StringBuilder();
			for (DynamicObject itemEntry : itemEntries) {
				DynamicObject changeItem = itemEntry.getDynamicObject("fbasedataid");
				String number = changeItem.getString("number");
				ILocaleString name = changeItem.getLocaleString("name");
				Object aftValue = entry.get(prefix + "aft_" + number);
				String value = name.getLocaleValue();
				if (changeNo) {
					// 校验该变更内容是否是必填且为空
					boolean exitMustEmpty = mustFields.contains(number) && FaChangeBillUtil.checkEmptyField(aftValue);
					if (exitMustEmpty) {
						sb.append(value).append("、");
					}
					DynamicObject finCard = entry.getDynamicObject(prefix + "fincard");
					if (finCard !=null) {
						long assetBookId = finCard.getLong(Fa.id("assetbook"));
						Long depreSystemId = bookIdAndSystemIdMap.get(assetBookId);
						DynamicObject assetCat=finCard.getDynamicObject("assetcat");
						String longnumber = assetCat.getString("longnumber");
						List<Tuple<String, DynamicObject>> tuples = policyInfoByBookIds.get(depreSystemId);
						// This continue moves on to the next change item of the same row, so
						// must-fill results already gathered for the row are kept.
						if (tuples == null) {
							continue;
						}
						// Policies are matched on the asset category long number, and only the
						// first match is used.
						List<DynamicObject> policyEntries = tuples.stream().filter(v -> v.item1.equals(longnumber)).map(v -> v.item2).collect(Collectors.toList());
						if (policyEntries.isEmpty()) {
							continue;
						}
						DynamicObject policyEntry = policyEntries.get(0);
						// Only when nodepre is false: an empty depreciation method, or a pre-using
						// amount equal to zero (0.00 included, via compareTo), is flagged.
						if (policyEntry != null && !policyEntry.getBoolean("nodepre")) {
							if ("depremethod".equals(number) && FaChangeBillUtil.checkEmptyField(aftValue)) {
								sb1.append(value).append("、");
							}
							if ("preusingamount".equals(number)) {
								BigDecimal preUsingAmount = (BigDecimal)aftValue;
								if (preUsingAmount.compareTo(BigDecimal.ZERO) == 0) {
									sb1.append(value).append("、");
								}
							}
						}
					}
				}
			}

			// Drops the trailing "、", so "A、B、" becomes "A、B"; an empty builder gives "" and no
			// message.
			String errorMsg = sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
			if (StringUtils.isNotEmpty(errorMsg)) {
				// Row number is indexOf + 1, so the first entry row is reported as row 1.
				errorMsg =
						String.format(ResManager.loadKDString("%1$s存在必录字段%2$s变更为空，所在行号：%3$s。",
								"FaChangeCheckEmptyMustValidator_1", "fi-fa-opplugin"), entryName,
								errorMsg, entries.indexOf(entry) + 1);
				this.addErrorMessage(dataEntity, errorMsg);
			}
			String errorMsg1 = sb1.length() == 0 ? "" : sb1.substring(0, sb1.length() - 1);
			if (StringUtils.isNotEmpty(errorMsg1)) {
				this.addErrorMessage(dataEntity,
						String.format(
								ResManager.loadKDString("%1$s卡片需计提，%2$s不允许变更为空，所在行号：%3$s。",
										"FaChangeCheckEmptyMustValidator_2", "fi-fa-opplugin"), entryName,
										errorMsg1, entries.indexOf(entry) + 1));
			}
		}
	}
}
