/*
 * Checks an asset split bill when it is submitted and adds error messages to each failing bill
 * instead of stopping at the first problem. validate runs the checks for each bill in order: the
 * split card must be present and belong to the bill's org, the card must be operable, the split
 * date must fall in the book period, other blocking business must not exist, and the split rows
 * must be consistent. checkDisableBiz looks for workload, clear, change and depreciation
 * adjustment bills on the card and joins what it finds into one message. checkSplitData walks each
 * before-split row and its after-split sub-rows and compares the summed amounts against the before
 * values. checkAftSplitData writes computed net worth and net amount back into each after-row, so
 * this validator also changes the bill data.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpQueryUtils;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 资产拆分单提交校验
 */
public class FaSplitCardBillSubmitValidator extends AbstractValidator {

    /**
     * Each pair holds a before-field and an after-field key; only index 1 (the after-field) is
     * read, to check that value is not negative. The aft_networth and aft_netamount keys are in
     * this list, so calcNetWorthAndNetAmount must fill them before the loop that calls
     * checkAmount.
     */
    private static final String[][] AMOUNT_FIELD_INFO_ARR = {{"bef_originalval", "aft_originalval"}, {"bef_accumdepre", "aft_accumdepre"},
            {"bef_decval", "aft_decval"}, {"bef_preresidualval", "aft_preresidualval"}, {"bef_networth", "aft_networth"},
            {"bef_netamount", "aft_netamount"}};

    /**
     * Index 0 holds the before-split entry type and index 1 the after-split sub-entry type;
     * checkAmount reads index 1 to turn a field key into its localized display name for the error
     * text.
     */
    private static final EntryType[] ENTRY_TYPE_ARR = new EntryType[2];

    static {
        // These lookups run once, when the class is loaded; subassetsplitentry is nested inside
        // assetsplitentry, so its type is reached through the outer entry's type.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_assetsplitbill");
        EntryType befEntryType = (EntryType) ((EntryProp) dataEntityType.getProperty("assetsplitentry")).getItemType();
        EntryType aftEntryType = (EntryType) ((EntryProp) befEntryType.getProperty("subassetsplitentry")).getItemType();
        ENTRY_TYPE_ARR[0] = befEntryType;
        ENTRY_TYPE_ARR[1] = aftEntryType;
    }

    @Override
    public void validate() {
        // Each bill is checked on its own, and messages accumulate, so one bill can collect
        // several errors from different checks.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // Any exception thrown by a check, such as a null reference object being dereferenced,
            // is caught here and reported as an error on this bill only, so the remaining bills
            // are still validated.
            try {
                DynamicObject splitBill = dataEntity.getDataEntity();
                // 校验 1.被拆分卡片是否填写
                DynamicObject realCard = splitBill.getDynamicObject("split_realcard");
                // Every later check dereferences the split card, so they all run only when it is
                // set.
                if (realCard == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写被拆分卡片。", "FaSplitCardBillSubmitValidator_0", "fi-fa-opplugin", new Object[0]));
                } else {
                    // 校验 2.卡片是否属于核算组织
                    this.checkSplitCardInOrg(dataEntity);
                    // 校验 3.拆分前卡片是否可操作
                    FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "assetsplitentry"
                            , Fa.dot(new String[]{"realcard", "masterid"}),
                            "fa_assetsplitbill");
                    // 校验 4.拆分日期是否在账簿当前期间
                    String bookNames = FaOpUtils.checkAssetBookDate(dataEntity.getDataEntity(), "org", "splitdate");
                    // checkAssetBookDate returns the names of books whose current period does not
                    // contain splitdate; an empty result means every book passed.
                    if (!bookNames.isEmpty()) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分日期不在账簿当前期间：%s。",
                                "FaSplitCardBillSubmitValidator_1", "fi-fa-opplugin", new Object[0]), bookNames));
                    }
                    checkDisableBiz(dataEntity);//校验禁用业务
                    this.checkSplitData(dataEntity);//校验拆分数据
                }
            } catch (Exception e) {
                // The raw exception message becomes the error text at Error level.
                this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
            }
        }
    }

    /**
     * 校验被拆分卡片是否属于核算组织
     */
    private void checkSplitCardInOrg(ExtendedDataEntity dataEntity) {
        DynamicObject splitBill = dataEntity.getDataEntity();
        DynamicObject realCard = splitBill.getDynamicObject("split_realcard");
        // The card passes only when an fa_card_real record matches both filters in the array: this
        // id together with the bill's org.
        Long realCardId = realCard.getLong("id");
        DynamicObject org = splitBill.getDynamicObject("org");
        Long orgId = org.getLong("id");
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", realCardId),
                new QFilter("org", "=", orgId)
        };
        if (!QueryServiceHelper.exists("fa_card_real", filters)) {
            String orgNumber = org.getString("number");
            String realCardNumber = realCard.getString("number");
            String msgCaption = String.format(ResManager.loadKDString("核算组织[%1$s]不存在卡片编码[%2$s]。",
                    "FaSplitCardBillSubmitValidator_2", "fi-fa-opplugin", new Object[0]), orgNumber, realCardNumber);
            this.addErrorMessage(dataEntity, msgCaption);
        }
    }

    private void checkSplitData(ExtendedDataEntity dataEntity) {
        // 校验 单据行数为空拦截
        DynamicObject splitBill = dataEntity.getDataEntity();
        DynamicObjectCollection befRows = splitBill.getDynamicObjectCollection("assetsplitentry");
        // With no before-rows there is nothing to compare, so the row checks are skipped and only
        // this error is added.
        if (befRows.isEmpty()) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("拆分前的卡片不能为空。", "FaSplitCardBillSubmitValidator_3",
                    "fi-fa-opplugin", new Object[0]));
        } else {
            this.checkSplitDataByBef(dataEntity, befRows);
        }
    }

    /**
     * Reads the bill-level settings once and then checks every before-row that has a card. Each
     * row is checked for period rules, presence and count of sub-rows, and quantity-split rules,
     * and is then handed to checkAftSplitData.
     */
    private void checkSplitDataByBef(ExtendedDataEntity dataEntity, DynamicObjectCollection befRows) {
        DynamicObject splitBill = dataEntity.getDataEntity();
        DynamicObject splitRealCard = splitBill.getDynamicObject("split_realcard");

        BigDecimal assetAmount = splitRealCard.getBigDecimal("assetamount");
        String splitType = splitBill.getString("splittype");
        boolean isPartSplit = "A".equals(splitBill.getString("biztype"));
        // Biz type A expects exactly splitqty after-rows, and other biz types expect one extra
        // row. For example, with splitqty 3, type A needs 3 rows and type B needs 4.
        int subEntryLine = isPartSplit ? splitBill.getInt("splitqty") : splitBill.getInt("splitqty") + 1;
        // This org-level flag decides whether a card first recorded in the split period may still
        // be split.
        boolean enableCurPeriodSplit = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(splitBill.getLong(Fa.id("org")));
        long splitPeriod = splitBill.getLong(Fa.id("splitperiod"));
        for (DynamicObject befRowDy : befRows) {
            DynamicObject realDy = befRowDy.getDynamicObject("realcard");
            if (realDy != null) {
                String assetNumber = realDy.getString("number");

                // 校验 被拆分卡片是否为当期之前新增的卡片
                DynamicObject finDy = befRowDy.getDynamicObject("bef_fincard");
                DynamicObject curPeriod = finDy.getDynamicObject("period");
                if (curPeriod != null) {
                    long finPeriodId = curPeriod.getLong("id");
                    // The financial card's period being equal to the split period means the card
                    // was recorded in that same period.
                    if (finPeriodId == splitPeriod) {
                        if (enableCurPeriodSplit) {
                            // The query filters only on the card id, so any fa_change_dept row
                            // that references the card blocks the split.
                            boolean existsChangeBill = QueryServiceHelper.exists("fa_change_dept",
                                    new QFilter[]{new QFilter("fieldentry.realcard1", "=", realDy.getLong("id"))
                                    });
                            if (existsChangeBill) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”当期已存在变更业务，不支持拆分。",
                                        "FaSplitCardBillSubmitValidator_26", "fi-fa-opplugin", new Object[0]), assetNumber));
                            }
                        } else {
                            this.addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("卡片“%s”不为当期之前新增的卡片，请检查。", "FaSplitCardBillSubmitValidator_4", "fi-fa-opplugin", new Object[0]), assetNumber));
                        }
                    }
                }

                DynamicObjectCollection aftSplitEntryColl = befRowDy.getDynamicObjectCollection("subassetsplitentry");
                // Either a null or an empty sub-entry means the split was never run for this row.
                if (aftSplitEntryColl == null || aftSplitEntryColl.isEmpty()) {
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("卡片“%s”没有执行卡片拆分。", "FaSplitCardBillSubmitValidator_5", "fi-fa-opplugin", new Object[0]), assetNumber));
                } else {
                    // 校验 资产数量为1时不能按数量拆分
                    if (assetAmount.compareTo(BigDecimal.ONE) == 0 && "A".equalsIgnoreCase(splitType)) {
                        this.addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("卡片“%s”拆分前后的资产数量为1，不能进行数量拆分。", "FaSplitCardBillSubmitValidator_6", "fi-fa-opplugin", new Object[0]), assetNumber));
                    }

                    // 校验 拆分数量校验 拆分后卡片数量和拆分卡片数量不一致
                    if (subEntryLine != aftSplitEntryColl.size()) {
                        String errStr = String.format(ResManager.loadKDString("卡片“%s”拆分后卡片数量和拆分卡片数量不一致，请重新执行拆分。", "FaSplitCardBillSubmitValidator_7", "fi-fa-opplugin", new Object[0]), assetNumber);
                        this.addErrorMessage(dataEntity, errStr);
                    }

                    this.checkAftSplitData(dataEntity, befRowDy, aftSplitEntryColl);
                }
            }
        }
    }

    /**
     * Checks each after-row on its own (quantity, non-negative amounts, net amount against
     * residual, year depreciation). It then compares the after-row sums of quantity, original
     * value, accumulated depreciation, impairment and input tax against the before-row values.
     */
    private void checkAftSplitData(ExtendedDataEntity dataEntity, DynamicObject befRowDy,
                                   DynamicObjectCollection aftSplitEntryColl) {
        DynamicObject splitBill = dataEntity.getDataEntity();
        DynamicObject splitRealCard = splitBill.getDynamicObject("split_realcard");
        // The card number and the quantity come from the bill header's split card, not from
        // befRowDy's card.
        String assetNumber = splitRealCard.getString("number");

        BigDecimal assetAmount = splitRealCard.getBigDecimal("assetamount");
        String splitType = splitBill.getString("splittype");
        String bizType = splitBill.getString("biztype");

        // These before-row values are the totals that the after-row sums must equal exactly.
        BigDecimal totalOriginalVal = befRowDy.getBigDecimal("bef_originalval");
        BigDecimal totalAccumDepre = befRowDy.getBigDecimal("bef_accumdepre");
        BigDecimal totalDecVal = befRowDy.getBigDecimal("bef_decval");
        BigDecimal totalIncomeTax = befRowDy.getBigDecimal("bef_incometax");

        BigDecimal sumAssetAmount = BigDecimal.ZERO;
        BigDecimal sumOriData = BigDecimal.ZERO;
        BigDecimal sumAccumDepreData = BigDecimal.ZERO;
        BigDecimal sumDecValData = BigDecimal.ZERO;
        BigDecimal sumIncomeTax = BigDecimal.ZERO;
        int rowIndex = 0;
        // 校验 拆分后卡片的金额字段
        for (DynamicObject aftDy : aftSplitEntryColl) {
            // rowIndex is 1-based, so it matches the row number shown in the messages.
            rowIndex++;
            BigDecimal afterAssetAmount = aftDy.getBigDecimal("aft_assetamount");
            // 校验 拆分后资产数量不大于0拦截
            if (afterAssetAmount.compareTo(BigDecimal.ZERO) <= 0) {
                this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("拆分后卡片第%s行数量必须大于0，请检查。", "FaSplitCardBillSubmitValidator_8", "fi-fa-opplugin", new Object[0]), rowIndex));
            }
            // 计算拆分后净值和净额数据
            this.calcNetWorthAndNetAmount(aftDy);

            for (String[] fieldInfo : AMOUNT_FIELD_INFO_ARR) {
                this.checkAmount(dataEntity, assetNumber, aftDy, fieldInfo[1], rowIndex);
            }

            // The net amount is recomputed here rather than read from aft_netamount. For example,
            // original 1000, accumulated 300 and impairment 50 give 650; a residual of 700 would
            // then raise the error below.
            BigDecimal aftNetAmount = aftDy.getBigDecimal("aft_originalval").subtract(
                    aftDy.getBigDecimal("aft_accumdepre")).subtract(aftDy.getBigDecimal("aft_decval"));

            BigDecimal aftPreResidualVal = aftDy.getBigDecimal("aft_preresidualval");
            DynamicObject depreUse = aftDy.getDynamicObject("aft_depreuse");
            String depreUseName = depreUse.getString("name");
            // 校验 净额是否小于残值
            if (aftNetAmount.compareTo(aftPreResidualVal) < 0) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s，卡片[ %2$s ] 拆分后卡片第%3$s行净额小于残值，请检查。",
                        "FaSplitCardBillSubmitValidator_9", "fi-fa-opplugin", new Object[0]), depreUseName, assetNumber, rowIndex));
            }

            // 拆分后卡片的资产数量总和是否等于拆分前卡片的资产数量
            boolean ignoreFlag = "B".equalsIgnoreCase(bizType) && aftDy.getBoolean("issourcecard");
            if (!ignoreFlag) {
                // 业务类型为B时需排除源卡片的资产数量
                sumAssetAmount = sumAssetAmount.add(aftDy.getBigDecimal("aft_assetamount"));
            }
            sumOriData = sumOriData.add(aftDy.getBigDecimal("aft_originalval"));
            sumAccumDepreData = sumAccumDepreData.add(aftDy.getBigDecimal("aft_accumdepre"));
            sumDecValData = sumDecValData.add(aftDy.getBigDecimal("aft_decval"));
            sumIncomeTax = sumIncomeTax.add(aftDy.getBigDecimal("aft_incometax"));

            // 源卡片行可忽略本年累计折旧校验
            if (!aftDy.getBoolean("issourcecard") && aftDy.getBigDecimal("aft_addupyeardepre").compareTo(BigDecimal.ZERO) != 0) {
                this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("%1$s，卡片[ %2$s ] 拆分后卡片第%3$s行本年累计折旧值不等于0，请检查。",
                                "FaSplitCardBillSubmitValidator_25", "fi-fa-opplugin", new Object[0]), depreUseName, assetNumber, rowIndex));
            }
        }

        // 校验 拆分前后的资产数量是否一致
        if ("A".equalsIgnoreCase(splitType) && assetAmount.compareTo(sumAssetAmount) != 0) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("按数量拆分方式，卡片“%s”拆分前后的资产数量不一致，请检查。", "FaSplitCardBillSubmitValidator_11", "fi-fa-opplugin", new Object[0]),
                    assetNumber));
        }

        // 校验 拆分前后的资产原值是否一致
        if (sumOriData.compareTo(totalOriginalVal) != 0) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”拆分前后的资产原值不一致，请检查。",
                    "FaSplitCardBillSubmitValidator_12", "fi-fa-opplugin", new Object[0]), assetNumber));
        }

        // 校验 拆分前后的累计折旧是否一致
        if (sumAccumDepreData.compareTo(totalAccumDepre) != 0) {
            this.addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("卡片“%s”拆分前后的累计折旧不一致，请检查。", "FaSplitCardBillSubmitValidator_13", "fi-fa-opplugin", new Object[0]), assetNumber));
        }

        // 校验 拆分前后的减值准备是否一致
        if (sumDecValData.compareTo(totalDecVal) != 0) {
            this.addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("卡片“%s”拆分前后的减值准备不一致，请检查。", "FaSplitCardBillSubmitValidator_14", "fi-fa-opplugin", new Object[0]), assetNumber));
        }
        // 校验 拆分前后的进项税额是否一致
        if (sumIncomeTax.compareTo(totalIncomeTax) != 0) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”拆分前后的进项税额不一致，请检查。",
                    "FaSplitCardBillSubmitValidator_15", "fi-fa-opplugin", new Object[0]), assetNumber));
        }
    }

    /**
     * Treats a null amount as zero. For example, original 1000, accumulated 300 and impairment 50
     * give net worth 700 and net amount 650.
     */
    private void calcNetWorthAndNetAmount(DynamicObject aftDy) {
        BigDecimal originalVal = aftDy.getBigDecimal("aft_originalval") == null
                ? BigDecimal.ZERO : aftDy.getBigDecimal("aft_originalval");
        BigDecimal accumDep = aftDy.getBigDecimal("aft_accumdepre") == null
                ? BigDecimal.ZERO : aftDy.getBigDecimal("aft_accumdepre");
        BigDecimal decVal = aftDy.getBigDecimal("aft_decval") == null
                ? BigDecimal.ZERO : aftDy.getBigDecimal("aft_decval");
        // Net worth leaves out impairment, while net amount subtracts it as well.
        aftDy.set("aft_networth", originalVal.subtract(accumDep));
        aftDy.set("aft_netamount", originalVal.subtract(accumDep).subtract(decVal));
    }

    /**
     * Adds at most one error for the given after-field, naming the depreciation use, card, row and
     * the field's display name when the value is below zero.
     */
    private void checkAmount(ExtendedDataEntity dataEntity, String assetNumber, DynamicObject aftDy, String afterField,
                             int rowIndex) {
        String errStr = null;
        BigDecimal afterAmount = aftDy.getBigDecimal(afterField);
        // 不能小于0
        if (afterAmount.compareTo(BigDecimal.ZERO) < 0) {
            EntryType afterEntryType = ENTRY_TYPE_ARR[1];
            DynamicObject depreUse = aftDy.getDynamicObject("aft_depreuse");
            String depreUseName = depreUse.getString("name");
            String afterFieldDesc = afterEntryType.getProperty(afterField).getDisplayName().getLocaleValue();
            errStr = String.format(ResManager.loadKDString("%1$s，卡片[ %2$s ] 拆分后卡片第%3$s行%4$s不能小于0，请检查",
                    "FaSplitCardBillSubmitValidator_16", "fi-fa-opplugin", new Object[0]), depreUseName, assetNumber, rowIndex, afterFieldDesc);
        }
        // errStr stays null for zero or positive values, so nothing is added then.
        if (errStr != null) {
            this.addErrorMessage(dataEntity, errStr);
        }
    }

    /**
     * 其他禁用的业务校验
     */
    private void checkDisableBiz(ExtendedDataEntity dataEntity) {
        DynamicObject splitBill = dataEntity.getDataEntity();
        String errStr = null;
        List<String> errList = new ArrayList<>();
        DynamicObject realDy = splitBill.getDynamicObject("split_realcard");
        long realCardId = realDy.getLong("id");
        // The book found for the org supplies org, begindate, enddate, curperiod and periodtype to
        // the clear, change and depreciation adjustment checks.
        long orgId = splitBill.getLong(Fa.id("org"));
        //资产账簿
        DynamicObject assetBookDy = FaBizUtils.getAsstBookByOrg(orgId);

        // 校验 存在工作量维护单
        String workloadErrStr = this.checkWorkloadBiz(realCardId, splitBill);
        // Each helper returns null when it finds nothing, and StringUtils.isEmpty treats null as
        // empty, so only real findings are collected.
        if (!StringUtils.isEmpty(workloadErrStr)) {
            errList.add(workloadErrStr);
        }

        // 校验 存在当期清理业务
        String clearErrStr = this.checkClearBiz(realCardId, assetBookDy);
        if (!StringUtils.isEmpty(clearErrStr)) {
            errList.add(clearErrStr);
        }

        // 校验 存在变更业务
        String changeErrStr = this.checkChangeBiz(realCardId, assetBookDy, splitBill);
        if (!StringUtils.isEmpty(changeErrStr)) {
            errList.add(changeErrStr);
        }

        // 校验 存在当期折旧调整业务
        String depAdjustErrStr = this.checkDepAdjustBiz(realCardId, assetBookDy);
        if (!StringUtils.isEmpty(depAdjustErrStr)) {
            errList.add(depAdjustErrStr);
        }

        // All findings go into one message joined by commas, so the bill gets a single error
        // listing every blocking business.
        if (!errList.isEmpty()) {
            String formatStr = ResManager.loadKDString("卡片[ %1$s ] 当期存在以下业务不支持卡片拆分业务:  %2$s", "FaSplitCardBillSubmitValidator_17", "fi-fa-opplugin", new Object[0]);
            errStr = String.format(formatStr, realDy.getString("number"), String.join(",", errList));
        }
        if (!StringUtils.isEmpty(errStr)) {
            this.addErrorMessage(dataEntity, errStr);
        }
    }

    /**
     * 校验 是否存在追溯调整的变更或未来适用到过去的变更
     */
    private String checkChangeBillDoIsAdjustDepre(DynamicObject splitBill, long realCardId) {
        // Finds status-C change bills for the card in the org that are built to match either: a
        // depreciation-adjusting row whose bizdate1 falls outside the split period, or a
        // non-adjusting row whose field is in SYS_INIT_DEPRE_ITEM. The matching bill numbers are
        // returned in one message.
        DynamicObject splitPeriod = splitBill.getDynamicObject("splitperiod");
        Long orgId = splitBill.getLong(Fa.dot("org", "id"));
        // When the bill has no split period, the current period of the org's main book is used
        // instead.
        if (Objects.isNull(splitPeriod)) {
            DynamicObject mainBookByOrg = FaUtils.getMainBookDyByOrg(orgId);
            splitPeriod = mainBookByOrg.getDynamicObject("curperiod");
        }
        // The period is reloaded by its key so that begindate and enddate can be read.
        splitPeriod = PeriodUtil.getPeriodDynById(splitPeriod.getPkValue());
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter billStatusFilter = new QFilter("billstatus", "=", BillStatus.C.name());
        QFilter realFilter = new QFilter(Fa.dot("fieldentry", "realcard1"),
                "=", realCardId);
        //变更项在 SYS_INIT_DEPRE_ITEM 中
        QFilter fieldFilter = new QFilter(Fa.dot("fieldentry", "field"), "in",
                FaChangeItem.SYS_INIT_DEPRE_ITEM);

        //是否调整折旧为true 并且 业务日期不在拆分期间内
        QFilter isAdjustdepreEqualsTrueQFilter = new QFilter("fieldentry.isadjustdepre1", "=", true);
        String bizDate = Fa.dot("fieldentry", "bizdate1");
        // A business date after the period's end or before its start counts as outside the split
        // period.
        QFilter bizdateQFilter = new QFilter(bizDate, ">", splitPeriod.getDate("enddate"))
                .or(new QFilter(bizDate, "<", splitPeriod.getDate("begindate")));
        //是否调整折旧为false 并且 变更项在 SYS_INIT_DEPRE_ITEM 中
        QFilter isAdjustdepreEqualsFalseQFilter = new QFilter("fieldentry.isadjustdepre1", "=", false);
        QFilter filter = realFilter.and(isAdjustdepreEqualsTrueQFilter.and(bizdateQFilter)
                .or(isAdjustdepreEqualsFalseQFilter.and(fieldFilter)));
        DynamicObjectCollection itemDys = QueryServiceHelper.query("fa_change_dept", "billno", new QFilter[]{filter, orgFilter, billStatusFilter});
        String formatStr;
        String errStr = null;
        if (itemDys != null && !itemDys.isEmpty()) {
            // The set removes bill numbers repeated across several entry rows of the same bill;
            // the joined order is not fixed.
            Set<String> billSet = itemDys.stream().map(dy -> dy.getString("billno")).collect(Collectors.toSet());
            formatStr = ResManager.loadKDString("变更业务[ %s ] 存在追溯调整的变更或未来适用到过去的变更", "FaSplitCardBillSubmitValidator_24", "fi-fa-opplugin", new Object[0]);
            errStr = String.format(formatStr, String.join(",", billSet));
        }
        return errStr;
    }

    /**
     * 校验 变更业务在下期存在影响下期折旧的变更
     */
    private String checkChangeBillDoNextPeriodDepBiz(DynamicObject splitBill, long realCardId) {
        // Finds status-C change bills for the card in the org whose bizdate1 falls inside the
        // period after the split period and whose changed field is in SYS_INIT_DEPRE_ITEM.
        DynamicObject splitPeriod = splitBill.getDynamicObject("splitperiod");
        Long orgId = splitBill.getLong(Fa.dot("org", "id"));
        if (Objects.isNull(splitPeriod)) {
            DynamicObject mainBookByOrg = FaUtils.getMainBookDyByOrg(orgId);
            splitPeriod = mainBookByOrg.getDynamicObject("curperiod");
        }
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter billStatusFilter = new QFilter("billstatus", "=", BillStatus.C.name());
        QFilter realFilter = new QFilter(Fa.dot("fieldentry", "realcard1"),
                "=", realCardId);
        QFilter fieldFilter = new QFilter(Fa.dot("fieldentry", "field"), "in",
                FaChangeItem.SYS_INIT_DEPRE_ITEM);
        String formatStr;
        String errStr = null;
        // 获取下期
        DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(splitPeriod, 1);
        // With no next period, no query runs and null is returned.
        if (Objects.nonNull(nextPeriod)) {
            String bizDate = Fa.dot("fieldentry", "bizdate1");
            // Both bounds are inclusive, so business dates on the first and last day of the next
            // period both match.
            QFilter largeDateFilter = new QFilter(bizDate, ">=", nextPeriod.getDate("begindate"));
            QFilter lessDateFilter = new QFilter(bizDate, "<=", nextPeriod.getDate("enddate"));
            DynamicObjectCollection itemDys = QueryServiceHelper.query("fa_change_dept", "billno", new QFilter[]{
                    orgFilter, billStatusFilter, largeDateFilter, lessDateFilter, realFilter, fieldFilter});
            if (itemDys != null && !itemDys.isEmpty()) {
                Set<String> billSet = itemDys.stream().map(dy -> dy.getString("billno")).collect(Collectors.toSet());
                formatStr = ResManager.loadKDString("变更业务[ %s ] 做了影响下期折旧的变更", "FaSplitCardBillSubmitValidator_27", "fi-fa-opplugin", new Object[0]);
                errStr = String.format(formatStr, String.join(",", billSet));
            }
        }
        return errStr;
    }

    private String checkWorkloadBiz(long realCardId, DynamicObject splitBill) {
        long periodId = splitBill.getLong(Fa.dot("splitperiod", "id"));
        Long orgId = splitBill.getLong(Fa.dot("org", "id"));
        // A period id of 0 means splitperiod is unset, so the period is derived from the split
        // date through the main book.
        if (periodId == 0L) {
            Date splitDate = splitBill.getDate("splitdate");
            periodId = PeriodUtil.getMainBookBizPeriodPK(orgId, splitDate);
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("period", "=", periodId),
                new QFilter("realcard", "=", realCardId)
        };
        DynamicObjectCollection workloadDys = QueryServiceHelper.query("fa_workload", "realcard.number", filters);
        String formatStr;
        String errStr = null;
        if (Objects.nonNull(workloadDys) && !workloadDys.isEmpty()) {
            // The message lists card numbers from the matching workload records, not bill numbers.
            Set<String> billSet = workloadDys.stream().map(dy -> dy.getString("realcard.number")).collect(Collectors.toSet());
            formatStr = ResManager.loadKDString("工作量维护业务[ %s ]", "FaSplitCardBillSubmitValidator_22", "fi-fa-opplugin", new Object[0]);
            errStr = String.format(formatStr, String.join(",", billSet));
        }
        return errStr;
    }

    private String checkClearBiz(long realCardId, DynamicObject assetBookDy) {
        String formatStr;
        String errStr = null;
        QFilter orgFilter = new QFilter("org", "=", assetBookDy.getLong("org"));
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatus.C.name());
        // Clear dates on the first and last day of the book's current period both match, because
        // both bounds are inclusive.
        QFilter largeDateFilter = new QFilter("cleardate", ">=", assetBookDy.getDate("begindate"));
        QFilter lessDateFilter = new QFilter("cleardate", "<=", assetBookDy.getDate("enddate"));
        QFilter realFilter = new QFilter(Fa.dot("detail_entry", "realcard"),
                "=", realCardId);
        DynamicObjectCollection itemDys = QueryServiceHelper.query("fa_clearbill", "billno",
                new QFilter[]{orgFilter, statusFilter, largeDateFilter, lessDateFilter, realFilter});
        if (itemDys != null && !itemDys.isEmpty()) {
            Set<String> billSet = itemDys.stream().map(dy -> dy.getString("billno")).collect(Collectors.toSet());
            formatStr = ResManager.loadKDString("清理业务[ %s ]", "FaSplitCardBillSubmitValidator_18", "fi-fa-opplugin", new Object[0]);
            errStr = String.format(formatStr, String.join(",", billSet));
        }

        return errStr;
    }

    /**
     * Looks for status-C change bills on the card that change a field in SYS_INIT_DEPRE_ITEM. A
     * bill parameter picks either the date-window query or the latest-effect-date rule, and the
     * method returns a message or null.
     */
    private String checkChangeBiz(long realCardId, DynamicObject assetBookDy, DynamicObject splitBill) {
        String formatStr;
        String errStr = null;

        QFilter orgFilter = new QFilter("org", "=", assetBookDy.getLong("org"));
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatus.C.name());
        QFilter realFilter = new QFilter(Fa.dot("fieldentry", "realcard1"),
                "=", realCardId);
        QFilter fieldFilter = new QFilter(Fa.dot("fieldentry", "field"), "in",
                FaChangeItem.SYS_INIT_DEPRE_ITEM);

        // The parameter is read with all three scope arguments null, and it selects which of the
        // two queries below runs.
        boolean enableOldVersionSplitBillSubmitCheckChangeBiz = FaBillParamUtils.getBooleanValue(null, null, null, "enableOldVersionSplitBillSubmitCheckChangeBiz");
        if (enableOldVersionSplitBillSubmitCheckChangeBiz) {
            // 按变更日期在账簿当前期间内查询
            QFilter largeDateFilter = new QFilter("changedate", ">=", assetBookDy.getDate("begindate"));
            QFilter lessDateFilter = new QFilter("changedate", "<=", assetBookDy.getDate("enddate"));

            // All matching bills dated inside the book's current period are listed together.
            DynamicObjectCollection itemDys = QueryServiceHelper.query("fa_change_dept", "billno",
                    new QFilter[]{orgFilter, statusFilter, largeDateFilter, lessDateFilter, realFilter, fieldFilter});
            if (itemDys != null && !itemDys.isEmpty()) {
                Set<String> billSet = itemDys.stream().map(dy -> dy.getString("billno")).collect(Collectors.toSet());
                formatStr = ResManager.loadKDString("变更业务[ %s ]", "FaSplitCardBillSubmitValidator_19", "fi-fa-opplugin", new Object[0]);
                errStr = String.format(formatStr, String.join(",", billSet));
            }
        } else {
            // 取影响日期最晚的变更单，其所在期间不早于拆分期间时拦截
            String selectFields = Fa.comma("billno", "changedate",
                    Fa.dot("fieldentry", "bizdate1"),
                    Fa.dot("fieldentry", "isadjustdepre1"));
            // This path has no date filter; every matching bill is read, and only the single
            // latest one can block the split.
            DynamicObjectCollection itemDys = QueryServiceHelper.query("fa_change_dept", selectFields,
                    new QFilter[]{orgFilter, statusFilter, realFilter, fieldFilter});

            String finalBillNo = null;
            Date finalMaxDate = null;
            if (itemDys != null && !itemDys.isEmpty()) {
                for (DynamicObject dyObj : itemDys) {
                    Date bizDate = dyObj.getDate(Fa.dot("fieldentry", "bizdate1"));
                    Date changeDate = dyObj.getDate("changedate");
                    // Rows with neither date set cannot be placed in a period, so they are
                    // skipped.
                    if (Objects.isNull(bizDate) && Objects.isNull(changeDate)) {
                        continue;
                    }

                    boolean isAdjustDepre = dyObj.getBoolean(Fa.dot("fieldentry", "isadjustdepre1"));
                    // A row that does not adjust depreciation takes effect on its change date, so
                    // bizdate1 is replaced by that date and both inputs to getMaxDate become
                    // equal.
                    if (!isAdjustDepre) {
                        bizDate = changeDate;
                    }
                    // For an adjusting row this picks the later of bizdate1 and changedate. For
                    // example, a business day of 5 and a change day of 1 give day 5.
                    Date maxDate = getMaxDate(bizDate, changeDate);
                    if (Objects.isNull(maxDate)) {
                        continue;
                    }

                    // The first usable row seeds the running maximum.
                    if (Objects.isNull(finalMaxDate)) {
                        finalMaxDate = maxDate;
                        finalBillNo = dyObj.getString("billno");
                        continue;
                    }

                    // Only a strictly later date replaces the current bill, so on ties the first
                    // row read is kept.
                    if (maxDate.compareTo(finalMaxDate) > 0) {
                        finalMaxDate = maxDate;
                        finalBillNo = dyObj.getString("billno");
                    }
                }
            }

            if (Objects.nonNull(finalBillNo) && Objects.nonNull(finalMaxDate)) {
                long periodType = assetBookDy.getLong("periodtype");
                DynamicObject splitPeriod = splitBill.getDynamicObject("splitperiod");
                Long orgId = splitBill.getLong(Fa.dot("org", "id"));
                // When the bill has no split period, the current period of the main book is used,
                // as in the other helpers.
                if (Objects.isNull(splitPeriod)) {
                    DynamicObject mainBookByOrg = FaUtils.getMainBookDyByOrg(orgId);
                    splitPeriod = mainBookByOrg.getDynamicObject("curperiod");
                }
                // The period key is cast to Long, so it must be a Long value.
                long splitPeriodId = (Long) splitPeriod.getPkValue();
                DynamicObject finalMaxDatePeriod = FaOpQueryUtils.getPeriodByDate(finalMaxDate, periodType);
                // The period containing the latest effective date is found with the book's period
                // type, and that period's id is compared with the split period's id. An id equal
                // to or above the split period's id blocks the split.
                if (finalMaxDatePeriod.getLong("id") >= splitPeriodId) {
                    formatStr = ResManager.loadKDString("变更业务[ %s ]", "FaSplitCardBillSubmitValidator_19", "fi-fa-opplugin", new Object[0]);
                    errStr = String.format(formatStr, finalBillNo);
                }
            }
        }
        return errStr;
    }

    /**
     * On equal dates the change date is returned. A null date gives the other one (null when both
     * are null).
     */
    private Date getMaxDate(Date bizDate, Date changeDate) {
        // For example, a null change date with a business day of 3 returns day 3.
        if (bizDate == null || changeDate != null && changeDate.compareTo(bizDate) >= 0) {
            return changeDate;
        }
        return bizDate;
    }

    private String checkDepAdjustBiz(long realCardId, DynamicObject assetBookDy) {
        String formatStr;
        String errStr = null;
        QFilter orgFilter = new QFilter("org", "=", assetBookDy.getLong("org"));
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatus.C.name());
        // Only status-C depreciation adjustment bills in the book's current period count.
        QFilter periodFilter = new QFilter("period", "=", assetBookDy.getLong("curperiod"));
        // The filter matches the card id against the masterid of the real card in the adjustment
        // entry.
        QFilter cardFilter = new QFilter(Fa.dot("entryentity", "realcard", "masterid"),
                "=", realCardId);

        DynamicObjectCollection itemDys = QueryServiceHelper.query("fa_depreadjustbill", "billno",
                new QFilter[]{orgFilter, statusFilter, periodFilter, cardFilter});
        if (itemDys != null && !itemDys.isEmpty()) {
            Set<String> billSet = itemDys.stream().map(dy -> dy.getString("billno")).collect(Collectors.toSet());
            formatStr = ResManager.loadKDString("折旧调整业务[ %s ]", "FaSplitCardBillSubmitValidator_21", "fi-fa-opplugin", new Object[0]);
            errStr = String.format(formatStr, String.join(",", billSet));
        }
        return errStr;
    }


}
