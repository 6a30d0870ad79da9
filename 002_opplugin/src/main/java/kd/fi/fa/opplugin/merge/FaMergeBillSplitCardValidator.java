/*
 * Blocks merging cards that were split, as the source card, in the merge period. For each bill it
 * uses the bill's merge period, or the organization's current period when none is set. It then
 * queries split bills in that period whose split card is one of the bill's cards, and reports
 * their numbers in one message.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * description: 合并卡片当期参与拆分的校验
 */
public class FaMergeBillSplitCardValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            DynamicObject mergePeriod = mergeBill.getDynamicObject("mergeperiod");
            if (mergePeriod == null) {
                // This fallback applies when the bill has no merge period; the organization
                // reference must then carry a current period.
                mergePeriod = mergeBill.getDynamicObject("org").getDynamicObject("curperiod");
            }
            Set<Long> ids = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
            // 查询合并期间内以这些卡片为被拆分卡片的拆分单
            DynamicObjectCollection splitBills = QueryServiceHelper.query("fa_assetsplitbill", "split_realcard.number",
                    new QFilter[]{new QFilter("splitperiod", "=", mergePeriod.getPkValue()),
                            new QFilter("split_realcard", "in", ids)});

            //获取所有被该当期拆分的卡片
            Set<String> numbers = splitBills.stream().map(v -> v.getString("split_realcard.number")).collect(Collectors.toSet());
            // Numbers are collected into a set, so a card split by several bills in the same
            // period appears only once.
            if (!numbers.isEmpty()) {
                String numbersStr = String.join("、", numbers);
                // Separate resource keys give the list wording and the single-card wording; for
                // example, two numbers joined by "、" use key _0, and one number uses key _1.
                if (numbers.size() > 1) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("下列卡片编码：%s 当期作为被拆分卡片参与过拆分，不允许做合并业务；",
                            "FaMergeBillSplitCardValidator_0", "fi-fa-opplugin",
                            new Object[]{}), numbersStr));
                } else {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片编码：%s 当期作为被拆分卡片参与过拆分，不允许做合并业务；",
                            "FaMergeBillSplitCardValidator_1", "fi-fa-opplugin",
                            new Object[]{}), numbersStr));
                }
            }
        }
    }
}
