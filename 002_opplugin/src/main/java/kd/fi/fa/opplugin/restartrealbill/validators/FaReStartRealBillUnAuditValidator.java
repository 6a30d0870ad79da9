/*
 * Checks each restart bill before it is unaudited and records every failure as an error on that
 * bill, so one failed check does not stop the others from running. The checks cover the restart
 * date against the asset books' current period, vouchers already generated, depreciation or change
 * records found by CommonCheckUtils, later business that references the restarted cards, and the
 * shared operability check in FaOpUtils.
 */
package kd.fi.fa.opplugin.restartrealbill.validators;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.opplugin.restartrealbill.utils.CommonCheckUtils;
import kd.fi.fa.utils.FaOpUtils;

public class FaReStartRealBillUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject reStartRealBill = dataEntity.getDataEntity();
            // A non-empty result lists the books whose current period does not contain the restart
            // date, and those names are appended after the caption.
            String bookNames = FaOpUtils.checkAssetBookDate(dataEntity.getDataEntity(), "org", "restartdate");
            if (!bookNames.isEmpty()) {
                String msgCaption = ResManager.loadKDString("记账日期不在账簿当前期间",
                        "FaReStartRealBillUnAuditValidator_0", "fi-fa-opplugin");
                this.addErrorMessage(dataEntity, String.format("%s:%s。", msgCaption, bookNames));
            }
            Object reStartRealBillPkValue = reStartRealBill.getPkValue();
            // Only this bill's own primary key is passed, as a one-element list for the
            // fa_restartrealbill entity, so only vouchers of this bill are considered.
            boolean hasVoucher = FaDepreUtil.hashVouncherV2(Collections.singletonList(reStartRealBillPkValue), "fa_restartrealbill");
            // 校验是否生成凭证
            if (hasVoucher) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("资产重启单已生成凭证，不允许反审核。",
                        "FaReStartRealBillUnAuditValidator_1", "fi-fa-opplugin"));
            }
            // 校验是否存在折旧，变动
            String reStartRealBillNo = reStartRealBill.getString("billno");
            Date reStartDate = reStartRealBill.getDate("restartdate");
            DynamicObject orgDynObj = reStartRealBill.getDynamicObject("org");
            Long orgId = orgDynObj.getLong("id");
            // A null result means the check passed; any other value is already the message text to
            // show.
            String checkResult = CommonCheckUtils.checkDepSum(orgId, reStartRealBillNo, reStartDate);
            if (checkResult != null) {
                this.addErrorMessage(dataEntity, checkResult);
            }
            // 后续业务引用校验
            List<DynamicObject> realCards = reStartRealBill.getDynamicObjectCollection("restartentity").stream()
                    .map(v -> v.getDynamicObject("realcard")).collect(Collectors.toList());
            // Ids of the realcard on every restart entry are collected into a set, so a card that
            // appears on several rows is passed only once; a present result holds the referencing
            // business, which is inserted into the message.
            Set<Object> realCardIds = realCards.stream().map(v -> v.get("id")).collect(Collectors.toSet());
            Optional<String> optional = new FutureBizChecker(reStartRealBill.getPkValue(), orgId, realCardIds,
                                                             reStartRealBill.getDate("auditdate"),
                                                             BusyTypeDetailEnum.REAL_FIN_CHG).checkWhenun();
            if (optional.isPresent()) {
                String result = String.format(
                        ResManager.loadKDString("重启单的卡片存在后续业务引用，不允许操作：%s。",
                                "FaReStartRealBillUnAuditValidator_2", "fi-fa-opplugin"), optional.get());
                this.addMessage(dataEntity, result, ErrorLevel.Error);
            }
            // checkDoOperable reports failure by throwing, so its exception message is turned into
            // an error on this bill and validation continues with the next bill.
            try {
                FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "restartentity", "realcard.masterid", "fa_restartrealbill");
            } catch (Exception e) {
                this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
            }
        }
    }
}
