/*
 * Checks whether asset change bills may be un-audited and adds an error to each bill that fails a
 * check. It first collects the orgs of all bills and loads each asset book's current period under
 * a key made of org and depreciation use. Each bill is then checked on its own. Bills from sources
 * "1", "4" or "5" are rejected unless the operation option holds the matching bypass variable.
 * Other bills go through a future-business check, a check that every real card is READY, a
 * comparison of preset changed fields with the cards, and a voucher check for each depreciation
 * use. Voucher results are cached across bills, and an exception on one bill becomes an error on
 * that bill only.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.ChangeBillUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 变动单反审核校验器。
 */
public class FaChangeBillUnAuditValidator extends AbstractValidator {
	private static Log log = LogFactory.getLog(FaChangeBillUnAuditValidator.class);
	@SuppressWarnings("unchecked")
	@Override
	public void validate() {

		// 收集变动单涉及的公司
		Set<Long> affectDepreOrgIds = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			affectDepreOrgIds.add(bill.getLong("org.id"));
		}

		// 需要多次判断是否有凭证，这里将组织 + 折旧用途 - 当前会计期间进行缓存
		Map<String, Long> orgIdDepreUseIdCurPeriodId = new HashMap<>(16);
		// One query covers every org in the batch; rows are keyed org id + "_" + depreuse id, so
		// org 100 with use 2 gives "100_2", and if two books share that pair the later row
		// overwrites the earlier one.
		QFilter orgFilter = new QFilter("org", "in", affectDepreOrgIds);
		DynamicObjectCollection assetBookList = QueryServiceHelper.query("fa_assetbook", "org,depreuse,curperiod",
				new QFilter[] {orgFilter});
		for (DynamicObject assetBook : assetBookList) {
			orgIdDepreUseIdCurPeriodId.put(assetBook.getLong("org") + "_" + assetBook.getLong("depreuse"),
					assetBook.getLong("curperiod"));
		}
		// Shared by all bills in the batch, keyed "org_depreuse_period", so each combination is
		// sent to hasVoucher at most once per validation run.
		Map<String, Boolean> orgIdDepreUseIdPeriodId2haVoucher = new HashMap<>(16);

		// Single %s slot filled with the real card number; it is appended once for every card that
		// is not READY.
		String kdErrorStrCur = ResManager.loadKDString("资产编码[%s]存在未完成业务,不允许反审核，请执行完未完成业务后再试。",
				"FaChangeBillUnAuditValidator_0", "fi-fa-opplugin");
		ResManager.loadKDString("资产编码[%s]当期存在后续实物变更,不允许反审核，若要进行反审核请先将后续实物变更反审核并删除后再试。",
				"FaChangeBillUnAuditValidator_1", "fi-fa-opplugin");

		// Positional slots: card number, property display name, value after the change, value
		// currently on the card.
		String kdErrorStrValueDiff = ResManager.loadKDString("资产编码[%1$s]属性[%2$s]变更后值：%3$s与卡片中的值：%4$s不一致，请核对是否做了其它业务。",
				"FaChangeBillUnAuditValidator_2", "fi-fa-opplugin");
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			try {
				OperateOption option = getOption();
				setOperationName(ResManager.loadKDString("反审核", "FaChangeBillUnAuditValidator_3", "fi-fa-opplugin"));
				// 变动单来源
				String sourceType = (String)dataEntity.getValue("sourcetype");
				// 变动单来源为人人资产
				if (sourceType != null && sourceType.equals("1") && !option.containsVariable("allowDeleteAssetChange")) {
					// The if/else chain means a bill rejected for its source skips every later
					// check.
					this.addErrorMessage(dataEntity, ResManager.loadKDString("变更单反审核失败，人人资产端生成的变更单不允许反审核。", "FaChangeBillUnAuditValidator_4", "fi-fa-opplugin"));
				}
				//变动单来源是租赁引入
				else if (sourceType != null && (sourceType.equals("4")) && !option.containsVariable("allowDeleteAssetChange")) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("租赁变更生成的变更单不允许直接反审核，请通过租赁变更单删除。", "FaChangeBillUnAuditValidator_5", "fi-fa-opplugin"));
				}
				else if (sourceType != null && (sourceType.equals("5")) && !option.containsVariable("IGNORE_API")) { // == 外部API场景不校验
					// Source "5" is exempted by a different option variable, IGNORE_API, rather
					// than allowDeleteAssetChange.
					this.addErrorMessage(dataEntity, ResManager.loadKDString("API生成的变更单不允许直接反审核，请通过API删除。", "FaChangeBillUnAuditValidator_6", "fi-fa-opplugin"));
				}
				else {
					// 2. 当期所有实物变动单存在后续，不允许反审核（删除）
					DynamicObject bill = dataEntity.getDataEntity();
					DynamicObjectCollection changeFieldEntry = bill.getDynamicObjectCollection("fieldentry");
					// The change type detail is derived from the field entries and decides how the
					// future-business check treats the real entries.
					BusyTypeDetailEnum changeTypeDetail = FaChangeBillUtil.getChangeTypeDetail(changeFieldEntry);
					FaOpUtils.checkFutureBizWhenUnaudit4Change(dataEntity.getDataEntity(), this.getEntityKey(), "realentry", changeTypeDetail);
					DynamicObjectCollection realEntries =
							(DynamicObjectCollection)dataEntity.getValue("realentry");
					long orgId = ((DynamicObject)dataEntity.getValue("org")).getLong("id");


					//3.存在进行中的业务不允许反审核
					Set<Object> aftRealCard = realEntries.stream().map(
							v -> v.getDynamicObject("aftrealcard").getPkValue()).collect(Collectors.toSet());

					// One query fetches the business status of all after-change real cards on this
					// bill instead of one query per entry.
					DynamicObjectCollection queryRealCard = QueryServiceHelper.query("fa_card_real", Fa.comma("id", "bizstatus"),
							new QFilter[] {new QFilter("id", "in", aftRealCard)});

					Map<Long, String> cardBizStatusMap = new HashMap<>(queryRealCard.size());
					for (DynamicObject realCard : queryRealCard) {
						cardBizStatusMap.put(realCard.getLong("id"), realCard.getString("bizstatus"));
					}


					StringBuilder billErrMsgBd = new StringBuilder();
					// 这里的realentry是分录对象的集合
					for (DynamicObject changeEntry : realEntries) {
						Long realCardId = changeEntry.getDynamicObject("aftrealcard").getLong("id");
						String realCardNumber = changeEntry.getDynamicObject("aftrealcard").getString("number");
						// A card missing from the query result yields null, and null also fails
						// the READY test below.
						String  bizstatus = cardBizStatusMap.get(realCardId);
						changeEntry.getDynamicObject("aftrealcard").getBoolean("isbak");
						//实物卡片非可用业务状态，说明存在进行中的业务，不允许反审核
						if (!"READY".equals(bizstatus)) {
							// Messages are concatenated with no separator, and the whole batch
							// becomes a single error on the bill.
							billErrMsgBd.append(String.format(kdErrorStrCur, realCardNumber));
						}
					}
					if (StringUtils.isNotEmpty(billErrMsgBd)) {
						this.addErrorMessage(dataEntity, billErrMsgBd.toString());
					}

					// 比对预置字段的变更后值与卡片中的当前值
					StringBuilder valueErrMsgBd = new StringBuilder();
					for(DynamicObject bf : changeFieldEntry){
						DynamicObject realcard = bf.getDynamicObject("realcard1");
						DynamicObject fincard = bf.getDynamicObject("fincard1");
						String field = bf.getString("field");
						if(!ChangeBillUtils.isPresetField(field)){
							//非预置字段不管
							continue;
						}
						// The field has the form "entity.property": a field "fa_card_real.x"
						// compares property x on realcard1, and any other entity prefix uses
						// fincard1.
						String[] split = field.split("\\.");
						DynamicObject card = "fa_card_real".equals(split[0]) ? realcard:fincard;
						DynamicProperty prop = card.getDynamicObjectType().getProperty(split[1]);
						// The number in the message always comes from the real card, even when the
						// compared value is on the financial card.
						String number = realcard.getString("number");
						String propDisplayName = prop.getDisplayName().getLocaleValue();
						if (prop instanceof DecimalProp) {
							// compareTo ignores scale, so 1.0 on the card and 1.00 as the after
							// value count as equal.
							int compare = card.getBigDecimal(split[1]).compareTo(bf.getBigDecimal("aftervalue"));
							if(compare!=0){
								valueErrMsgBd.append(String.format(kdErrorStrValueDiff,number,propDisplayName,bf.getBigDecimal("aftervalue"),card.getBigDecimal(split[1])));
							}
						} else if ( prop instanceof BasedataProp) {
							// Base data is compared by id: the card's referenced id against the
							// after value read as a long.
							if(card.getLong(split[1]+"."+"id")!=bf.getLong("aftervalue")){
								valueErrMsgBd.append(String.format(kdErrorStrValueDiff,number,propDisplayName,bf.getLong("aftervalue"),card.getLong(split[1]+"."+"id")));
							}

						} else if (prop instanceof DateProp) {
							// Dates are compared as short dates, so a difference only in time of
							// day does not raise an error.
							int compare = DateUtil.compareShortDate(card.getDate(split[1]), bf.getDate("aftervalue"));
							if(compare!=0){
								SimpleDateFormat shortDate = DateUtil.getShortDate();
								valueErrMsgBd.append(String.format(kdErrorStrValueDiff,number,propDisplayName,shortDate.format( bf.getDate("aftervalue")),shortDate.format(card.getDate(split[1]))));
							}
						}
					}
					if (StringUtils.isNotEmpty(valueErrMsgBd)) {
						this.addErrorMessage(dataEntity, valueErrMsgBd.toString());
					}

					Set<Long> depreUseIdSet = new HashSet<>(3);
					for (DynamicObject bf : changeFieldEntry) {
						// Depreciation uses come from the financial card of every field entry,
						// preset or not, and the set removes duplicates.
						long depreuseId = bf.getDynamicObject("fincard1").getLong("depreuse.id");
						depreUseIdSet.add(depreuseId);
					}
					// 4.存在后续期间已经生产凭证的不允许反审核
					for (Long depreUseId : depreUseIdSet) {
						Long curPeriodId = orgIdDepreUseIdCurPeriodId.get(orgId + "_" + depreUseId);
						StringBuilder sb = new StringBuilder();
						sb.append(orgId).append("_").append(depreUseId).append("_").append(curPeriodId);
						boolean isHasvoucher = false;
						// The test is for null rather than for true, so a cached false is also
						// reused and not queried again.
						if (orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString()) != null) {
							isHasvoucher = orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString());
						} else {
							isHasvoucher = FaDepreUtil.hasVoucher(orgId, depreUseId, curPeriodId, Boolean.FALSE);
							orgIdDepreUseIdPeriodId2haVoucher.put(sb.toString(), isHasvoucher);
						}
						if (isHasvoucher) {
							// One message is added for each depreciation use that has a voucher,
							// so a bill can get the same text more than once.
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "FaChangeBillUnAuditValidator_7", "fi-fa-opplugin"));
						}
					}
				}
			} catch (Exception e) {
				// A KDException contributes only its message; any other exception contributes its
				// full stack trace text.
				if (e instanceof KDException) {
					this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
				} else {
					this.addMessage(dataEntity, ExceptionUtils.getExceptionStackTraceMessage(e), ErrorLevel.Error);
				}
			}
		}
	}
}
