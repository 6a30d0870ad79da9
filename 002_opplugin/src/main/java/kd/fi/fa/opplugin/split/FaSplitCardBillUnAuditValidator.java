/*
 * Checks whether audited asset split bills may be unaudited, adding errors to each bill that
 * fails. For each bill in status C it checks the split date against the current book period,
 * vouchers on the bill and on later depreciation summaries, later business on the split cards,
 * whether the newly created financial cards can be deleted, and finally whether the bill's
 * after-split figures still match the stored cards. The per-organization parameter map is shared
 * by every bill in one validate call. An exception thrown by any check, such as a missing card, is
 * caught and recorded as an error on that bill only.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaCheckBaseDataRef;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/**
 * Runs the unaudit checks for asset split bills; validate drives the private checks in a fixed
 * order for each bill in dataEntities.
 */
public class FaSplitCardBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Caches the enable_sum_mutil_voucher parameter by organization id for the whole batch, so
        // bills of the same organization read it only once; checkDepSumHasVouch fills it.
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            try {
                DynamicObject splitBill = dataEntity.getDataEntity();
                // Bills in any other status get no checks and no errors.
                if (BillStatus.C.name().equals(splitBill.getString("billstatus"))) {
                    // 1-1. 拆分日期应该在账簿当前期
                    String bookNames = FaOpUtils.checkAssetBookDate(dataEntity.getDataEntity(), "org", "splitdate");
                    if (!bookNames.isEmpty()) {
                        String msgCaption = ResManager.loadKDString("拆分日期不在账簿当前期间", "FaSplitCardBillUnAuditValidator_0", "fi-fa-opplugin");
                        addErrorMessage(dataEntity,  String.format("%s:%s。", msgCaption, bookNames));
                        continue;
                    }
                    // 1-2. 如果已经生成凭证不允许反审核
                    Object splitBillPkValue = splitBill.getPkValue();
                    // Unlike the period check, a voucher error does not stop the loop body, so the
                    // later checks still run and all problems for the bill are reported together.
                    boolean hasVoucher = FaDepreUtil.hashVouncherV2(Collections.singletonList(splitBillPkValue),"fa_assetsplitbill");
                    if (hasVoucher) {
                        addErrorMessage(dataEntity,  ResManager.loadKDString("资产拆分单已生成凭证，不允许反审核。", "FaSplitCardBillUnAuditValidator_1", "fi-fa-opplugin"));
                    }

                    // 2-1. 校验拆分后的卡片是否存在后续业务引用
                    checkSplitCardRefBiz(dataEntity);

                    // 2-2. 校验折旧汇总是否已生成凭证
                    checkDepSumHasVouch(orgId2SumMutilVou, dataEntity);

                    // 3. 收集拆分后的实物卡片和财务卡片ID
                    DynamicObjectCollection befSplitEntry =
                            splitBill.getDynamicObjectCollection("assetsplitentry");
                    // Sets remove duplicate ids; they gather the after-split cards from every
                    // before-split row, each of which holds its own nested subassetsplitentry
                    // rows.
                    Set<Long> aftRealCardIds = new HashSet<>(befSplitEntry.size());
                    Set<Long> aftFinCardIds = new HashSet<>(befSplitEntry.size());
                    Set<Long> aftNewFinCardIds = new HashSet<>(16);
                    for (DynamicObject befSplitEntity : befSplitEntry) {
                        DynamicObjectCollection aftSplitEntry =
                                befSplitEntity.getDynamicObjectCollection("subassetsplitentry");

                        for (DynamicObject aftSplitEntity : aftSplitEntry) {
                            long aftRealCardId = aftSplitEntity.getLong(Fa.id("aft_realcard"));
                            long aftFinCardId = aftSplitEntity.getLong(Fa.id("aft_fincard"));
                            aftRealCardIds.add(aftRealCardId);
                            aftFinCardIds.add(aftFinCardId);

                            // Rows not flagged issourcecard hold cards created by the split, and
                            // only those financial cards go to the deletion check in step 4.
                            if (!aftSplitEntity.getBoolean("issourcecard")) {
                                aftNewFinCardIds.add(aftFinCardId);
                            }
                        }
                    }

                    // 4. 校验新增的财务卡片
                    String checkVoucherResult = checkDepreSumHasVoucher(aftNewFinCardIds);
                    // checkDepreSumHasVoucher returns null for no new cards and an empty string
                    // when the validator reports nothing, and isNotEmpty rejects both.
                    if (StringUtils.isNotEmpty(checkVoucherResult)) {
                        addErrorMessage(dataEntity, checkVoucherResult);
                    }

                    // 5. 将拆分单的数据和实物卡片、财务卡片的数据进行比对
                    if (getValidateResult().getAllErrorInfo().stream().noneMatch(info -> splitBillPkValue.equals(info.getPkValue()))) {
                        checkSplitDataInDb(dataEntity, splitBill, aftFinCardIds, aftRealCardIds);
                    }
                }
            } catch (Exception e) {
                // Catches the KDBizException thrown by checkSplitDataInDb for a missing card, and
                // any other failure, as an error on this bill; the loop then continues with the
                // next bill.
                addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
            }
        }
    }

    /**
     * Adds a message when a depreciation summary of the bill's organization, in or after the split
     * period, already has a voucher.
     */
    private void checkDepSumHasVouch(Map<Long, Boolean> orgId2SumMutilVou, ExtendedDataEntity dataEntity) {
        DynamicObject splitBill = dataEntity.getDataEntity();
        Long orgId = splitBill.getLong(Fa.id("org"));
        boolean enableSumMutilVoucher;
        // A null entry means the parameter has not been read for this organization yet; false is
        // the default when it is not set.
        if (orgId2SumMutilVou.get(orgId) != null) {
            enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
        } else {
            enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
            orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
        }
        QFilter orgQFilter = new QFilter("org", "=", orgId);

        // 查询期间不早于拆分期间的折旧汇总单据（启用汇总多凭证时仅查询之后的期间）
        long splitPeriodId = splitBill.getLong(Fa.id("splitperiod"));
        QFilter periodQFilter;
        // With split period P, a disabled parameter selects summaries of P and later, while an
        // enabled one selects only those after P.
        if (!enableSumMutilVoucher) {
            periodQFilter = new QFilter("period", ">=", splitPeriodId);
        } else {
            periodQFilter = new QFilter("period", ">", splitPeriodId);
        }
        DynamicObjectCollection depreSumList =
                QueryServiceHelper.query("fa_depre_sum","id", new QFilter[]{orgQFilter, periodQFilter});

        // 校验折旧汇总是否已经生成凭证
        List<Object> depreSumIds = new ArrayList<>();
        for (DynamicObject depreSum : depreSumList) {
            depreSumIds.add(depreSum.get("id"));
        }
        // An empty id list skips the voucher lookup.
        if (!depreSumIds.isEmpty() && FaDepreUtil.hashVouncherV2(depreSumIds, "fa_depre_sum")) {
            addMessage(dataEntity,  ResManager.loadKDString("折旧汇总已生成凭证",
                    "FaSplitCardBillUnAuditValidator_2", "fi-fa-opplugin"));
        }
    }

    /**
     * Compares the after-split values in the bill with the current real and financial cards,
     * adding an error per mismatch and throwing when a card no longer exists.
     */
    private void checkSplitDataInDb(ExtendedDataEntity dataEntity, DynamicObject bill, Set<Long> aftFinCardIds, Set<Long> aftRealCardIds) {
        long realCardId = bill.getLong(Fa.id("split_realcard"));
        // 获取单据的拆分类型
        String bizType = bill.getString("biztype");
        // Only biztype A counts as a partial split; every other value takes the else branch for
        // the source-card row below.
        boolean isPartSplit = "A".equals(bizType);
        String realSelFields = Fa.comma("id", "assetamount", "bizstatus", "number");
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real",
                realSelFields, new QFilter("id", "in", aftRealCardIds).toArray());
        // The query is by id, so each id appears once and toMap does not meet a duplicate key.
        Map<Long, DynamicObject> realCardMap = realCards.stream().collect(
                Collectors.toMap(v -> v.getLong("id"), v -> v));

        DynamicObjectCollection befSplitEntry =
                bill.getDynamicObjectCollection("assetsplitentry");

        // The status and quantity checks cover only the after-split rows under the first
        // before-split row.
        DynamicObjectCollection mainAftSplitEntry = befSplitEntry.get(0).getDynamicObjectCollection("subassetsplitentry");
        for (DynamicObject aftSplitEntity : mainAftSplitEntry) {
            long aftRealCardId = aftSplitEntity.getLong(Fa.id("aft_realcard"));
            DynamicObject realCard = realCardMap.get(aftRealCardId);
            // The exception leaves this method and is recorded by validate, ending the checks for
            // this bill.
            if (realCard == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("拆分后的实物卡片“ID = %s”不存在了，请检查是否已被删除。",
                        "FaSplitCardBillUnAuditValidator_3", "fi-fa-opplugin"), aftRealCardId));
            }
            boolean isMainRow = aftSplitEntity.getBoolean("issourcecard");
            String bizStatus = realCard.getString("bizstatus");
            // 验证实物卡片的业务状态
            if (isPartSplit || !isMainRow) {
                if (!BizStatusEnum.READY.name().equals(bizStatus)) {
                    String number = realCard.getString("number");
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分后卡片[%s]存在未完成业务,不允许反审核，" +
                                    "请执行完未完成业务后再试。",
                            "FaSplitCardBillUnAuditValidator_4", "fi-fa-opplugin"), number));
                }
            }  else {
                // 源卡片对应的实物卡片业务状态应为已清理
                if (!BizStatusEnum.DELETE.name().equals(bizStatus)) {
                    String number = realCard.getString("number");
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("拆分后卡片[%s]存在未完成业务,不允许反审核，请执行完未完成业务后再试。",
                                    "FaSplitCardBillUnAuditValidator_4", "fi-fa-opplugin"), number));
                }
            }

            // 拆分前的实物卡片需核对拆分后的数量
            if (realCardId == aftRealCardId) {
                BigDecimal aftAssetAmount = aftSplitEntity.getBigDecimal("aft_assetamount");
                BigDecimal aftAssetAmountDb = realCard.getBigDecimal("assetamount");
                if (aftAssetAmount.compareTo(aftAssetAmountDb) != 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分后资产数量与实物卡片的数量"
                                    + "不一致，请核对是否做了"
                                    + "其他业务，拆分后数量：%1$s，卡片数量：%2$s；",
                            "FaSplitCardBillUnAuditValidator_5", "fi-fa-opplugin"), aftAssetAmount,
                            aftAssetAmountDb));
                }
            }

        }
        // Unlike the real-card pass, this pass covers the after-split rows of every before-split
        // row.
        String finSelFields = Fa.comma("id", "originalval", "preresidualval", "decval");
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
                finSelFields, new QFilter("id", "in", aftFinCardIds).toArray());
        Map<Long, DynamicObject> finCardMap = finCards.stream().collect(
                Collectors.toMap(v -> v.getLong("id"), v -> v));
        for (DynamicObject befSplitEntity : befSplitEntry) {
            DynamicObjectCollection aftSplitEntry =
                    befSplitEntity.getDynamicObjectCollection("subassetsplitentry");

            for (DynamicObject aftSplitEntity : aftSplitEntry) {
                // 通过财务卡片id找卡片，没找到提示卡片已删除
                long aftFinCardId = aftSplitEntity.getLong(Fa.id("aft_fincard"));
                DynamicObject finCard = finCardMap.get(aftFinCardId);
                // A missing financial card throws just like a missing real card above.
                if (finCard == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("拆分后的财务卡片“ID = %s”不存在了，请检查是否已被删除。",
                            "FaSplitCardBillUnAuditValidator_6", "fi-fa-opplugin"), aftFinCardId));
                }
                // 拆分前的实物卡片对应的行需核对财务数据
                long aftRealCardId = aftSplitEntity.getLong("aft_realcard.id");
                // Original value, residual value and impairment are compared only on rows whose
                // real card is the one being split.
                if (realCardId == aftRealCardId) {
                    // 明细表原值与卡片一致
                    BigDecimal aftOriginalVal = aftSplitEntity.getBigDecimal("aft_originalval");
                    BigDecimal aftOriginalValDb = finCard.getBigDecimal("originalval");
                    // As with quantity, compareTo treats 100.00 and 100 as equal.
                    if (aftOriginalVal.compareTo(aftOriginalValDb) != 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分后原值与财务卡片的原值"
                                        + "不一致，请核对是否做了"
                                        + "其他业务，拆分后原值：%1$s，卡片原值：%2$s；",
                                "FaSplitCardBillUnAuditValidator_7", "fi-fa-opplugin"), aftOriginalVal,
                                aftOriginalValDb));
                    }
                    // 明细表预估残值与卡片一致
                    BigDecimal aftPreResidualVal = aftSplitEntity.getBigDecimal("aft_preresidualval");
                    BigDecimal aftPreResidualValDb = finCard.getBigDecimal("preresidualval");
                    if (aftPreResidualVal.compareTo(aftPreResidualValDb) != 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分后残值与财务卡片的残值"
                                        + "不一致，请核对是否做了"
                                        + "其他业务，拆分后残值：%1$s，卡片残值：%2$s；",
                                "FaSplitCardBillUnAuditValidator_8", "fi-fa-opplugin"), aftPreResidualVal,
                                aftPreResidualValDb));
                    }
                    // 明细表减值准备与卡片一致
                    BigDecimal aftDecVal = aftSplitEntity.getBigDecimal("aft_decval");
                    BigDecimal aftDecValDb = finCard.getBigDecimal("decval");
                    if (aftDecVal.compareTo(aftDecValDb) != 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分后减值准备与财务卡片的减值准备"
                                        + "不一致，请核对是否做了"
                                        + "其他业务，拆分后减值准备：%1$s，卡片减值准备：%2$s；",
                                "FaSplitCardBillUnAuditValidator_9", "fi-fa-opplugin"), aftDecVal,
                                aftDecValDb));
                    }
                }
            }
        }
    }

    // 校验新增的财务卡片是否允许删除，返回汇总的错误信息
    private String checkDepreSumHasVoucher(Set<Long> aftFinCardIds) {
        // Null tells validate that there is nothing to report.
        if (CollectionUtils.isEmpty(aftFinCardIds)) {
            return null;
        }

        Set<String> msgSet = new HashSet<>(aftFinCardIds.size());
        Map<Object, DynamicObject> finCardMap =  BusinessDataServiceHelper.loadFromCache(aftFinCardIds.toArray(),"fa_card_fin");
        List<DynamicObject> finCards = finCardMap.values().stream().collect(Collectors.toList());
        // The cards are checked with the same rules used when deleting initial financial cards;
        // the result maps keys to lists of messages.
        FinCardValidator validator = FinCardValidator.getInstanceForSeparateCard(finCards);
        Map<Integer, List<String>> errInfo = validator.validateInitFinCardForDelete();
        if (null != errInfo && errInfo.size() > 0) {
            for (Map.Entry<Integer, List<String>> entry : errInfo.entrySet()) {
                List<String> msgList = entry.getValue();
                // Each list is joined with commas and the lists with semicolons; the HashSet drops
                // identical lists and keeps no order. If there are no errors the result is an
                // empty string.
                msgSet.add(msgList.stream().collect(Collectors.joining(",")));
            }
        }
        return msgSet.stream().collect(Collectors.joining("; "));
    }

    // 校验拆分后的卡片是否存在后续业务引用
    private void checkSplitCardRefBiz(ExtendedDataEntity dataEntity) {
        DynamicObject billDy = dataEntity.getDataEntity();
        StringBuilder result = new StringBuilder();
        Set<Object> splitCardIds = getSplitCardIds(billDy);
        // With no split cards both the later-business check and the reference check are skipped.
        if (splitCardIds.isEmpty()) {
            return;
        }
        Object orgId = billDy.getLong("org.id");
        // The checker gets the bill id, organization, card ids, the bill's modifytime and the
        // REAL_FIN_CHG type; a present result describes the later business found.
        Optional<String> checkResult = new FutureBizChecker(billDy.getPkValue(), orgId,
                splitCardIds, billDy.getDate("modifytime"), BusyTypeDetailEnum.REAL_FIN_CHG)
                .checkWhenun();
        if (checkResult.isPresent()) {
            result.append(String.format(ResManager.loadKDString("拆分后的卡片存在后续业务引用，不允许操作：%s",
                    "FaSplitCardBillUnAuditValidator_10", "fi-fa-opplugin"), checkResult.get()));
        }
        OperateOption operate = OperateOption.create();
        DynamicObject mainBefSplit = billDy.getDynamicObjectCollection("assetsplitentry").get(0);
        DynamicObjectCollection mainAftSplitEntry = mainBefSplit
                .getDynamicObjectCollection("subassetsplitentry");

        Map<Object, String> idToNumber = new HashMap<>(mainAftSplitEntry.size());
        for (DynamicObject aftSplit : mainAftSplitEntry) {
            // Only new cards under the first before-split row are checked for references, keyed by
            // id with their number for the message.
            if (!aftSplit.getBoolean("issourcecard")) {
                DynamicObject aftRealCard = aftSplit.getDynamicObject("aft_realcard");
                Object id = aftRealCard.get("id");
                String number = aftRealCard.getString("number");
                idToNumber.put(id, number);
            }
        }
        // 校验新增实物卡片的基础资料引用
        try {
            Map<String, String> checkRefResult = FaCheckBaseDataRef
                    .checkRef("fa_card_real_base", operate, idToNumber);
            for (Map.Entry<String, String> entry : checkRefResult.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Messages are separated by line breaks; no newline comes before the first one.
                if (!result.toString().isEmpty()) {
                    result.append("\n");
                }
                String msg = String.format(ResManager.loadKDString("拆分后卡片[%1$s]%2$s",
                        "FaSplitCardBillUnAuditValidator_11", "fi-fa-opplugin"), key, value);
                result.append(msg);
            }
        } catch (Exception e) {
            addErrorMessage(dataEntity, e.getMessage());
        }

        // One error holds all the collected messages, so a bill with none gets no error here.
        if (!StringUtils.isEmpty(result)) {
            addErrorMessage(dataEntity, result.toString());
        }
    }

    // 获取拆分后的实物卡片ID，拆分类型为B时剔除拆分前的实物卡片
    private Set<Object> getSplitCardIds(DynamicObject billDy) {
        Set<Object> splitCardIds = new HashSet<>();
        String bizType = billDy.getString("biztype");

        DynamicObjectCollection befRowDys = billDy.getDynamicObjectCollection("assetsplitentry");
        DynamicObjectCollection aftRowDys = befRowDys.get(0).getDynamicObjectCollection("subassetsplitentry");
        for (DynamicObject aftRowDy :aftRowDys) {
            DynamicObject aftRealDy = aftRowDy.getDynamicObject("aft_realcard");
            if (aftRealDy != null) {
                splitCardIds.add(aftRealDy.getLong("id"));
            }
        }
        // For biztype B the card being split is removed, so only the other after-split cards are
        // checked for later business.
        if ("B".equals(bizType)) {
            long splitCardId = billDy.getLong(Fa.id("split_realcard"));
            splitCardIds.remove(splitCardId);
        }
        return splitCardIds;
    }
}
