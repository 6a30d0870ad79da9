/*
 * Rejects a split bill whose source data changed after it was drafted, asking the user to redraft
 * it. For each bill it first compares the split period with the current period of the
 * organization's asset books. It then compares the unit and quantity on the first before-split row
 * with the real card in the database, and compares the original value, original-currency amount,
 * impairment and estimated residual value on each row with that row's financial card. Finally it
 * runs the shared operability check. Each mismatch adds an error and the remaining checks still
 * run, while a missing or inconsistent asset book throws an exception.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

public class FaSplitBillDataChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            DynamicObject org = splitBill.getDynamicObject("org");
            // 拆分单所属期间
            long splitPeriodId = splitBill.getLong(Fa.id("splitperiod"));
            //账簿当前期间
            long curPeriodId = getAssetBookCurPeriodByOrgId(org);
            if (splitPeriodId != curPeriodId) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("账簿当前期间与拆分单期间发生变化，请重新制单。",
                        "FaSplitBillDataChangeValidator_0", "fi-fa-opplugin"));
            }
            // 校验卡片是否发生变化
            this.checkCardDataHasChange(dataEntity);
            // Any exception from this check is not caught here, so it propagates out of validate.
            FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "assetsplitentry",
                    Fa.dot("realcard", "masterid"), "fa_assetsplitbill");
        }
    }




    /**
     * Adds one error for each snapshot field on the split bill that differs from the current
     * database record. It returns early when no card to split is set, because the real-card query
     * needs that card's id.
     */
    private void checkCardDataHasChange(ExtendedDataEntity dataEntity) {
        DynamicObject splitBill = dataEntity.getDataEntity();
        DynamicObject splitCard = splitBill.getDynamicObject("split_realcard");
        if (splitCard == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请先填写被拆分资产。",
                    "FaSplitBillDataChangeValidator_1", "fi-fa-opplugin"));
            return;
        }
        // 前分录
        DynamicObjectCollection befSplitEntry = splitBill.getDynamicObjectCollection("assetsplitentry");
        // An empty entry list produces one error and skips all the comparisons, so get(0) below
        // always has a row to read.
        if (befSplitEntry.isEmpty()) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("拆分前的卡片不能为空。",
                    "FaSplitBillDataChangeValidator_2", "fi-fa-opplugin"));
        } else {
            // 实物卡片
            DynamicObject realCardInDB = QueryServiceHelper.queryOne("fa_card_real",
                    Fa.comma("unit", "assetamount"),
                    new QFilter[]{new QFilter("id", "=", splitCard.getPkValue())});
            // The distinct financial card ids from every row feed one batched load below instead
            // of one query per row.
            Set<Long> finCardIds = befSplitEntry.stream().map(v -> v.getLong(Fa.id("bef_fincard"))).collect(Collectors.toSet());
            DynamicObject befSplitReal = befSplitEntry.get(0);
            //校验实物卡片计量单位是否发生变化
            long splitUnitId = befSplitReal.getLong(Fa.id("bef_unit"));
            long unitId = realCardInDB.getLong("unit");
            if (splitUnitId != unitId) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("实物卡片计量单位发生变化，请重新制单。",
                        "FaSplitBillDataChangeValidator_3", "fi-fa-opplugin"));
            }
            //校验实物卡片资产数量是否发生变化
            BigDecimal splitAssetAmount = befSplitReal.getBigDecimal("bef_assetamount");
            BigDecimal assetAmount = realCardInDB.getBigDecimal("assetamount");
            // compareTo ignores scale, so a snapshot of 10.00 and a stored value of 10 count as
            // unchanged.
            if (splitAssetAmount.compareTo(assetAmount) != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("实物卡片资产数量发生变化，请重新制单。",
                        "FaSplitBillDataChangeValidator_4", "fi-fa-opplugin"));
            }

            // 获取数据库中的财务卡片信息
            Map<Object, DynamicObject> finCardId2CardInDB = BusinessDataServiceHelper.loadFromCache("fa_card_fin",
                    Fa.comma("id", "originalval", "originalamount", "decval",
                            "preresidualval"), new QFilter[]{new QFilter("id", "in", finCardIds)});
            // The four amounts on each row are checked separately, so one changed card can add up
            // to four errors, and rows that share a card repeat those errors.
            for (DynamicObject befSplit : befSplitEntry) {
                long finCardId = befSplit.getLong(Fa.id("bef_fincard"));
                DynamicObject finCardInDB = finCardId2CardInDB.get(finCardId);
                //校验财务卡片资产原值是否发生变化
                BigDecimal splitOriginalVal = befSplit.getBigDecimal("bef_originalval");
                BigDecimal originalVal = finCardInDB.getBigDecimal("originalval");
                if (splitOriginalVal.compareTo(originalVal) != 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("财务卡片资产原值发生变化，请重新制单。",
                            "FaSplitBillDataChangeValidator_5", "fi-fa-opplugin"));
                }

                //校验财务卡片原币金额是否发生变化
                BigDecimal splitOriginalAmount = befSplit.getBigDecimal("bef_originalamount");
                BigDecimal originalAmount = finCardInDB.getBigDecimal("originalamount");
                if (splitOriginalAmount.compareTo(originalAmount) != 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("财务卡片原币金额发生变化，请重新制单。",
                            "FaSplitBillDataChangeValidator_6", "fi-fa-opplugin"));
                }

                //校验财务卡片减值准备是否发生变化
                BigDecimal splitDecVal = befSplit.getBigDecimal("bef_decval");
                BigDecimal decVal = finCardInDB.getBigDecimal("decval");
                if (splitDecVal.compareTo(decVal) != 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("财务卡片减值准备发生变化，请重新制单。",
                            "FaSplitBillDataChangeValidator_7", "fi-fa-opplugin"));
                }

                //校验财务卡片预计净残值是否发生变化
                BigDecimal splitPreResidualVal = befSplit.getBigDecimal("bef_preresidualval");
                BigDecimal preResidualVal = finCardInDB.getBigDecimal("preresidualval");
                if (splitPreResidualVal.compareTo(preResidualVal) != 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("财务卡片预计净残值发生变化，请重新制单。",
                            "FaSplitBillDataChangeValidator_8", "fi-fa-opplugin"));
                }
            }
        }

    }

    /**
     * 判断账簿当前期间是一致的
     *
     * @param org 核算组织
     * @return 账簿当前期间id
     */
    private long getAssetBookCurPeriodByOrgId(DynamicObject org) {
        // 固定资产账簿
        Map<Object, DynamicObject> assetBooks = BusinessDataServiceHelper.loadFromCache("fa_assetbook",
                new QFilter[]{new QFilter("org", "=", org.getPkValue())});
        // With no asset book for the org there is no current period to compare against, so a
        // business exception is thrown that names the org.
        if (assetBooks.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("核算组织【%s】不存在资产账簿。",
                    "FaSplitBillDataChangeValidator_9", "fi-fa-opplugin"), org.getString("name")));
        }
        // Zero marks that no book has been read yet. The first book's period is taken and every
        // later book must match it; for example, periods 5 and 5 return 5, while 5 and 6 throw.
        long periodId = 0L;
        for (Map.Entry<Object, DynamicObject> entry : assetBooks.entrySet()) {
            DynamicObject assetBook = entry.getValue();
            // 账簿当前期间
            long curPeriodId = assetBook.getLong(Fa.id("curperiod"));
            if (periodId == 0L) {
                periodId = curPeriodId;
            } else if (periodId != curPeriodId) {
                throw new KDBizException(String.format(ResManager.loadKDString("核算组织【%s】多账簿当前期间不一致。",
                        "FaSplitBillDataChangeValidator_10", "fi-fa-opplugin"), org.getString("name")));
            }
        }
        return periodId;
    }


}
