/*
 * Validates a merge bill on save against the cards it references. For each bill it first checks
 * the real cards: source flag, the expense-only flag, later business found by FutureBizChecker,
 * entry dates of their open financial cards and their zero original values. It then checks that no
 * incoming entry's residual value exceeds its original value. Every problem is added as an error
 * message on the bill instead of stopping at the first one.
 */
package kd.fi.fa.opplugin.merge;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.common.util.Fa;

/**
 * description: 保存校验器
 */
public class FaMergeBillSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkCardValidator(dataEntity);

            DynamicObject mergeBill = dataEntity.getDataEntity();
            // 原值>=预计净残值的校验
            DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
            for (DynamicObject inEntry : inEntryEntity) {
                BigDecimal inOriginalVal = inEntry.getBigDecimal("inoriginalval");
                BigDecimal inPreResidualVal = inEntry.getBigDecimal("inpreresidualval");
                // Equal values pass: an original value of 100 with a residual of 120 is flagged,
                // while 100 with 100 is accepted.
                if (inOriginalVal.compareTo(inPreResidualVal) < 0) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("折旧用途为[%1$s]的转入分录，转入净残值大于转入原值。",
                                    "FaMergeBillSaveValidator_0", "fi-fa-opplugin", new Object[0]),
                                    inEntry.getString(Fa.dot("indepreuse", "name"))));
                }
            }


        }
    }

    private void checkCardValidator(ExtendedDataEntity dataEntity) {
        DynamicObject mergeBill = dataEntity.getDataEntity();
        // This one set of card ids drives three lookups: the real card query, the future business
        // check and the financial card query.
        Set<Long> realCardIds = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
        String queryField = Fa.comma("id", "number", "bizstatus", "sourceflag", "justrealcard");
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", queryField,
                new QFilter[]{new QFilter("id", "in", realCardIds)});
        List<String> leaseContractSourceFlag = Arrays.asList("LEASECONTRACT", "INITLEASECONTRACT");
        for (DynamicObject realCard : realCards) {
            String sourceFlag = realCard.getString("sourceflag");
            // 不支持租入合同建立的资产
            if (leaseContractSourceFlag.contains(sourceFlag)) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("资产编码[%s]是费用化资产不允许做该业务。",
                                "FaMergeBillSaveValidator_1", "fi-fa-opplugin", new Object[0]),
                                realCard.getString("number")));
            }

            // 不支持费用化卡片
            boolean isJustRealCard = realCard.getBoolean("justrealcard");
            if (isJustRealCard) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("资产编码[%s]是费用化资产不允许做该业务。",
                                "FaMergeBillSaveValidator_1", "fi-fa-opplugin", new Object[0]),
                                realCard.getString("number")));
            }

            // 不支持数据卡片
            if (SourceFlagEnum.DATAASSET.name().equals(sourceFlag)) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("资产编码[%s]建卡方式为【数据卡片】，不支持做该业务。",
                                "FaMergeBillSaveValidator_2", "fi-fa-opplugin", new Object[0]),
                                realCard.getString("number")));
            }
        }

        long orgId = mergeBill.getLong(Fa.id("org"));
        // 资产合并，后续检查
        Optional<String> optional = (new FutureBizChecker(mergeBill.getPkValue(), orgId, new HashSet<>(realCardIds),
                mergeBill.getDate("mergedate"), BusyTypeDetailEnum.REAL_FIN_CHG)).check();
        // The checker receives this bill's primary key, the card ids, the merge date and the
        // change type; a present result is text that is placed into the message.
        if (optional.isPresent()) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("选择的卡片存在后续业务，无法操作：%s。",
                    "FaMergeBillSaveValidator_3", "fi-fa-opplugin", new Object[0]),
                    optional.get()
            ));
        }
        // 财务卡片入账日期须早于对应账簿当前期间起始日期
        long realCardId = mergeBill.getLong(Fa.id("realcard"));
        // 使用map进行缓存,提升性能
        DynamicObjectCollection books = FaBizUtils.getAllBookByOrg(orgId);
        // Maps each depreciation use to its book's current period begin date; Collectors.toMap
        // throws IllegalStateException if two books of the organization share a depreciation use.
        Map<Long, Date> depreUse2CurPeriodBeginDate = books.stream()
                .collect(Collectors.toMap(v -> v.getLong("depreuse"), v -> v.getDate("begindate")));
        // Financial cards are matched on realcardmasterid against the bill's card ids and limited
        // to those whose endperiod equals FaConstants.OPEN_END_PERIOD.
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
                Fa.comma("depreuse", "number", "realcard", "originalval", "finaccountdate",
                Fa.dot("depreuse", "name")),
                new QFilter[]{new QFilter("realcardmasterid", "in", realCardIds),
                        new QFilter("endperiod", "=", FaConstants.OPEN_END_PERIOD)});
        for (DynamicObject finCard : finCards) {
            Long depreUseId = finCard.getLong("depreuse");
            Date finAccountDate = finCard.getDate("finaccountdate");
            Date curPeriodBeginDate = depreUse2CurPeriodBeginDate.get(depreUseId);
            boolean enableCurPeriodBiz = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);
            // A card passes when its entry date is strictly before the period's begin date, or
            // when the organization has current-period split enabled; for example, an entry date
            // equal to the begin date fails unless that flag is on.
            if (!(finAccountDate.before(curPeriodBeginDate) || enableCurPeriodBiz)) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("资产编码[%1$s]入账日期不在账簿当前期间之前:[%2$s]。",
                                "FaMergeBillSaveValidator_4", "fi-fa-opplugin", new Object[0]),
                                finCard.getString("number"), finCard.getString(Fa.dot("depreuse", "name"))));
            }
            long finRealCardId = finCard.getLong("realcard");
            // The zero-value rule skips financial cards belonging to the bill's head realcard, so
            // only the other cards must have a non-zero original value.
            if (finRealCardId != realCardId) {
                BigDecimal original = finCard.getBigDecimal("originalval");
                if (original.compareTo(BigDecimal.ZERO) == 0) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("资产编码[%1$s]原值为0:[%2$s]。",
                                    "FaMergeBillSaveValidator_5", "fi-fa-opplugin", new Object[0]),
                                    finCard.getString("number"), finCard.getString(Fa.dot("depreuse", "name"))));
                }
            }
        }
    }
}
