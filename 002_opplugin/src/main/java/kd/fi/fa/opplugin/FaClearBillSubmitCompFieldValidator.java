/*
 * Checks, before a clearing bill is submitted, that each detail row still matches the live card
 * data. For each row it reads the real card's status and quantity and the financial card's
 * original value, impairment and residual value. It scales those card amounts by the row's
 * clearing rate and rounds them to the base currency's amount precision. It then records a message
 * on the bill for the first mismatch found, so a row gets at most one message.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.common.util.FaCurrencyUtil;

/**
 * 
 * 对比CompField中的存储字段，检查数值是否正确，业务没有错乱
 *
 */
public class FaClearBillSubmitCompFieldValidator extends AbstractValidator {
 

	/**
	 * Runs over every bill in the batch and every detail row; a failing row adds its message and
	 * the loop goes on to the next row, so one bill can collect several messages.
	 */
	@Override
	public void validate() {
		
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();			

			DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");

			// Counting starts from 1, so the first row is reported as row 1 in the missing-card
			// error.
			int rowIndex = 0;
			for (DynamicObject clearEntryEntity : clearEntries) {
				rowIndex++;

				DynamicObject realCard = clearEntryEntity.getDynamicObject("realcard");
				if (realCard == null) {
					// A missing real card throws instead of adding a message, which ends
					// validation for the whole batch, not just this bill.
					throw new KDBizException(String.format(
							ResManager.loadKDString("第%s行,卡片不存在，请先检查数据。", "FaClearBillSubmitCompFieldValidator_0",
									"fi-fa-opplugin", new Object[] {}),
							rowIndex));
				}

				String bizStatus = clearEntryEntity.getString("realcard.bizstatus");
				String number = clearEntryEntity.getString("realcard.number");

				// Only cards that are ready, fully cleared or partly cleared pass; any other
				// status means another business is under way on the card, and all value checks for
				// the row are skipped.
				if (!bizStatus.equals(BizStatusEnum.READY.name())
						&& !bizStatus.equals(BizStatusEnum.CLEAR_ALL.name())
						&& !bizStatus.equals(BizStatusEnum.CLEAR_PART.name())) {

					addMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”正在做别的业务，请检查。",
							"FaClearBillSubmitCompFieldValidator_1", "fi-fa-opplugin", new Object[0]), number));
				} else {
					// 开始比较数值

					// ====================数量校验====================

					// 单据存入的数据
					// 清理前资产数量
					BigDecimal assetQty = clearEntryEntity.getBigDecimal("assetqty");
					// 数据库中实物卡片的数量
					BigDecimal assetQtyDb = clearEntryEntity.getBigDecimal("realcard.assetamount");

					// compareTo ignores scale, so 2 and 2.00 count as equal; a different quantity
					// skips every value check for this row.
					if (assetQty.compareTo(assetQtyDb) != 0) {
						// 清理前资产数量不匹配实物卡片的数量
						// 卡片[%1$s]清理前资产数量[%2$s]与实物卡片的数量[%3$s]不一致，请核对是否做了其他业务；
						addMessage(dataEntity,
								String.format(ResManager.loadKDString(
										"卡片[%1$s]清理前资产数量[%2$s]与实物卡片的数量[%3$s]不一致，请核对是否做了其他业务；",
										"FaClearBillSubmitCompFieldValidator_2", "fi-fa-opplugin", new Object[0]),
										number, assetQty, assetQtyDb));
					} else {
						// ====================非全部清理原值比较====================

						// 单据存入的数据
						// 清理原值
						BigDecimal clearAssetValue = clearEntryEntity.getBigDecimal("assetvalue");
						// 清理减值准备
						BigDecimal cleardecval = clearEntryEntity.getBigDecimal("decval");
						// 清理累计折旧-预计净残值
						BigDecimal clearpreresidualval = clearEntryEntity.getBigDecimal("preresidualval");

						// 数据库中实物卡片对应的财务卡片的数据
						// 原值
						BigDecimal originalvalDb = clearEntryEntity.getBigDecimal("fincard.originalval");
						// 减值
						BigDecimal decvalDb = clearEntryEntity.getBigDecimal("fincard.decval");
						// 预计净残值
						BigDecimal preresidualvalDb = clearEntryEntity
								.getBigDecimal("fincard.preresidualval");

						// 清理比例
						BigDecimal rate = BigDecimal.ONE;
						// The rate stays one for a full clear (flag "1"); otherwise the row's
						// clearing rate is used, for example 0.3 when clearing 30%.
						String isClearAll = clearEntryEntity.getString("isclearall");
						if (!"1".equals(isClearAll))
							rate = clearEntryEntity.getBigDecimal("clearrate");
						DynamicObject basecurrency = clearEntryEntity.getDynamicObject("basecurrency");
						// 非全部清理，比较原值是否一致
						if (assetQtyDb.compareTo(BigDecimal.ONE) != 0 && rate.compareTo(BigDecimal.ONE) < 0) {
							// 清理原值-用于校验
							BigDecimal clearAssetValueSh = originalvalDb.multiply(rate);
							// Reached only for a partial clear of a card whose quantity is not 1;
							// for example original value 1000 at rate 0.3 gives 300.0, which is
							// then brought to the base currency's precision before the exact
							// comparison.
							clearAssetValueSh = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearAssetValueSh);

							if (clearAssetValue.compareTo(clearAssetValueSh) != 0) {
								// 卡片[%1$s]清理前原值[%2$s]与财务卡片的原值[%3$s]不一致，请核对是否做了其他业务；
								addMessage(dataEntity,
										String.format(ResManager.loadKDString(
												"卡片[%1$s]清理前原值[%2$s]与财务卡片的原值[%3$s]不一致，请核对是否做了其他业务；",
												"FaClearBillSubmitCompFieldValidator_3", "fi-fa-opplugin", new Object[0]),
												number, clearAssetValue, clearAssetValueSh));

								// Skips the residual and impairment checks so this row reports
								// only the original value mismatch.
								continue;
							}
						}
						// 比较[减值][累计折旧-预计净残值]是否一致
						// 清理减值准备-用于校验
						BigDecimal cleardecvalSh = decvalDb.multiply(rate);
						// The impairment and residual checks run for every row that passed the
						// quantity check; on a full clear the rate is one, so the financial card's
						// amounts must match after rounding.
						cleardecvalSh = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, cleardecvalSh);
						// 清理累计折旧-预计净残值--用于校验
						BigDecimal clearpreresidualvalSh = preresidualvalDb.multiply(rate);
						// A residual mismatch counts only when the row's net amount differs from
						// its stored residual value; when the two are equal the check passes
						// whatever the financial card holds.
						clearpreresidualvalSh = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearpreresidualvalSh);

						// 校验累计折旧-预计净残值
						if (clearEntryEntity.getBigDecimal("netamount")
								.compareTo(clearEntryEntity.getBigDecimal("preresidualval"))!=0
								&&clearpreresidualval.compareTo(clearpreresidualvalSh)!=0) {
							// 卡片[%1$s]清理前残值[%2$s]与财务卡片的残值[%3$s]不一致，请核对是否做了其他业务；
							addMessage(dataEntity,
									String.format(ResManager.loadKDString(
											"卡片[%1$s]清理前残值[%2$s]与财务卡片的残值[%3$s]不一致，请核对是否做了其他业务；",
											"FaClearBillSubmitCompFieldValidator_4", "fi-fa-opplugin", new Object[0]),
											number, clearpreresidualval, clearpreresidualvalSh));

							// Ends this row here, so an impairment mismatch in the same row is not
							// reported as well.
							continue;
						}

						// 校验减值准备
						if (cleardecval.compareTo(cleardecvalSh) != 0) {
							// 卡片[%1$s]清理前减值准备[%2$s]与财务卡片的减值准备[%3$s]不一致，请核对是否做了其他业务；
							addMessage(dataEntity,
									String.format(ResManager.loadKDString(
											"卡片[%1$s]清理前减值准备[%2$s]与财务卡片的减值准备[%3$s]不一致，请核对是否做了其他业务；",
											"FaClearBillSubmitCompFieldValidator_5", "fi-fa-opplugin", new Object[0]),
											number, cleardecval, cleardecvalSh));
						}
					}
				}
			}
		}
	}
}
