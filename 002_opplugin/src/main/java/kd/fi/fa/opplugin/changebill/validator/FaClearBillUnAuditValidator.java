/*
 * Checks whether each fixed-asset clear bill sent for un-audit may be reversed, adding messages to
 * the bill for each blocking condition rather than throwing. For every bill, validate runs a chain
 * of checks in this order: the undo-operability check, lookups for a referencing restart bill and
 * for disposal records, the booking-period check, a check for vouchers on later depreciation
 * summaries, a comparison of each entry's stored snapshot with the current real and financial
 * cards, card business status, and finally rules tied to the bill's clear source. The operation
 * variables "ispatch", "unAuditFromLease", "unAuditFromMerge" and "unAuditFromSplit" relax
 * specific checks. A per-org cache of one system parameter is shared by all bills in one call.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.model.CompFieldsValuesPo;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/**
 * Problems are reported through addMessage or addErrorMessage on each ExtendedDataEntity, so one
 * failing bill does not stop the others from being checked.
 */
public class FaClearBillUnAuditValidator extends AbstractValidator {

    /**
     * Columns read from fa_card_real in checkSrcDispatch_RealCardStatus, which reads number and
     * billstatus from the returned row.
     */
    private static final String[] REAL_CARD_FIELDS = new String[]{"id",
            "number",
            "billstatus"};

    /**
     * Some failures stop a bill early: a failed undo check, a booking date outside the current
     * period, or a lease, merge or split source without its variable. The restart-bill and
     * disposal checks are exclusive branches. The later-voucher, snapshot and card-status checks
     * can each add messages for the same bill.
     */
    @Override
    public void validate() {

        Map<String, String> variables = getOption().getVariables();
        // "ispatch" is compared with "true". Only that exact value lets a real card in DISPATCH
        // status pass and keeps a dispatch-sourced bill from being rejected outright; null or any
        // other value keeps both rules strict.
        String isautodispatch = variables.get("ispatch");
        // 一个组织可能对应多张清理单，按组织缓存参数值
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {

            try {
                // Any exception from the undo check becomes an error message carrying its text,
                // and the bill is skipped, so none of the queries below run for it.
                FaOpUtils.checkUndoOperable(dataEntity.getDataEntity(), "fa_clearbill", "detail_entry", BusyTypeDetailEnum.REAL_FIN_CHG);
            } catch (Exception e) {
                addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
                continue;
            }
            // A bill named by any clear-restart bill entry cannot be reversed; the disposal check
            // runs only when no such reference exists.
            Boolean referenced = this.checkRefBill(dataEntity.getDataEntity());
            if (referenced) {
                String errStr = ResManager.loadKDString("该清理单已被清理重启单引用，不能反审核。",
                        "FaClearBillUnAuditValidator_0", "fi-fa-opplugin");
                this.addMessage(dataEntity, errStr, ErrorLevel.Error);
            } else {
                Boolean hasDisposal = this.checkDisposal(dataEntity.getDataEntity());
                if (hasDisposal) {
                    String errStr = ResManager.loadKDString("单据已生成处置单，不能反审核。",
                            "FaClearBillUnAuditValidator_1", "fi-fa-opplugin");
                    this.addMessage(dataEntity, errStr, ErrorLevel.Error);
                } else {
                    // The returned text is treated as a list of offending books. An empty result
                    // lets the bill pass; any other result blocks it and is appended to the
                    // caption after a colon.
                    String bookNames = FaOpUtils.checkAssetBookDate(dataEntity.getDataEntity(), "org", "cleardate");
                    if (!bookNames.isEmpty()) {

                        String msgCaption = ResManager.loadKDString("记账日期不在账簿当前期间", "FaClearBillUnAuditValidator_2",
                                "fi-fa-opplugin");
                        this.addErrorMessage(dataEntity, String.format("%s:%s。", msgCaption, bookNames));
                        continue;
                    }
                    boolean enableSumMutilVoucher = false;
                    Long orgId = dataEntity.getDataEntity().getLong("org.id");
                    // The cached Boolean is null only when this org has not been looked up yet in
                    // this call, so the parameter is read once per org, defaulting to false.
                    if (orgId2SumMutilVou.get(orgId) != null) {
                        enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
                    } else {
                        enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                        orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
                    }

                    // With the summed multi-voucher parameter on, only summaries in periods after
                    // the clear period count; with it off, the clear period itself is included.
                    // Example: for clear period id 5, the filter matches ids 6, 7, … when on and
                    // 5, 6, 7, … when off, comparing the ids numerically.
                    QFilter q1 = new QFilter("org.id", "=", dataEntity.getDataEntity().getDynamicObject("org").getLong("id"));
                    QFilter q2 = new QFilter("period.id", ">", dataEntity.getDataEntity().getDynamicObject("clearperiod").getLong("id"));
                    if (!enableSumMutilVoucher) {
                        q2 = new QFilter("period.id", ">=", dataEntity.getDataEntity().getDynamicObject("clearperiod").getLong("id"));
                    }
                    DynamicObjectCollection depreSumList = QueryServiceHelper.query(
                            "fa_depre_sum", "id",
                            new QFilter[]{q1, q2});

                    Set<Object> depreSumIdSet = new HashSet<>(16);
                    for (DynamicObject depreSum : depreSumList) {
                        depreSumIdSet.add(depreSum.get("id"));
                    }
                    // FaDepreUtil.hashVouncher is consulted only when at least one summary
                    // matched. A true result adds a message, but the bill still goes through the
                    // checks below.
                    if (depreSumIdSet.size() > 0) {
                        if (FaDepreUtil.hashVouncher(depreSumIdSet)) {
                            addMessage(dataEntity, ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。",
                                    "FaClearBillUnAuditValidator_3", "fi-fa-opplugin"));
                        }
                    }

                    // The snapshot comparison adds its messages without stopping the status and
                    // source checks that follow.
                    clearCompFieldValues(dataEntity);

                    DynamicObjectCollection clearEntries = dataEntity.getDataEntity().getDynamicObjectCollection("detail_entry");
                    boolean hasError = false;
                    // Every entry is checked so each blocked card gets its own message; hasError
                    // then holds back the source-specific checks until all cards pass.
                    for (DynamicObject clearEntry : clearEntries) {
                        String bizstatus = (String) clearEntry
                                .getDynamicObject("realcard").get("bizstatus");
                        //获取被清理实物卡片单号
                        String realCardNumber = clearEntry.getDynamicObject("realcard").getString("number");
                        // READY and DELETE are accepted in every case, and DISPATCH only when
                        // ispatch is "true". Example: a card in DISPATCH with ispatch null fails,
                        // because the third operand evaluates to true.
                        if (!"READY".equals(bizstatus) && !"DELETE".equals(bizstatus) && (isautodispatch == null || !isautodispatch.equals("true") || !"DISPATCH".equals(bizstatus))) {
                            hasError = true;
                            addMessage(dataEntity,
                                    String.format(ResManager.loadKDString("资产编码[%s]存在未完成业务,不允许反审核，请执行完未完成业务后再试。",
                                                    "FaClearBillUnAuditValidator_4", "fi-fa-opplugin"),
                                            realCardNumber), ErrorLevel.Error);
                        }
                    }
                    if (!hasError) {
                        DynamicObject clearBill = dataEntity.getDataEntity();
                        // The source bill id is kept for checkSrcDispatch_RealCardStatus, which
                        // uses it as the dispatch bill id.
                        long srcBillId = clearBill.getLong("srcbill");
                        String clearsource = clearBill.getString("clearsource");
                        // A dispatch-sourced bill without ispatch "true" is rejected here, but
                        // there is no continue, so it still reaches the receiving-card check
                        // below.
                        if (clearsource.equals(FaClearSourceEnum.DISPATCH.name())) {
                            if (isautodispatch == null || !isautodispatch.equals("true")) {
                                addMessage(dataEntity, ResManager.loadKDString("该清理单是由调拨产生，不能反审核。",
                                        "FaClearBillUnAuditValidator_5", "fi-fa-opplugin"), ErrorLevel.Error);
                            }
                        }
                        // The lease, merge and split sources each need their own variable. Only
                        // the key's presence is tested, not its value. Without it the bill is
                        // rejected and skips the final step.
                        if (FaClearSourceEnum.LEASE_TERMINATION.name().equals(clearsource) && !variables.containsKey("unAuditFromLease")) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("该清理单是由租赁终止产生，不能反审核。",
                                    "FaClearBillUnAuditValidator_6", "fi-fa-opplugin"));
                            continue;
                        }
                        if (FaClearSourceEnum.MERGE.name().equals(clearsource) && !variables.containsKey("unAuditFromMerge")) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("资产合并产生的清理单不允许反审核！",
                                    "FaClearBillUnAuditValidator_7", "fi-fa-opplugin"));
                            continue;
                        }
                        if (FaClearSourceEnum.SPLIT.name().equals(clearsource) && !variables.containsKey("unAuditFromSplit")) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("资产拆分产生的清理单不允许反审核。",
                                    "FaClearBillUnAuditValidator_8", "fi-fa-opplugin"));
                            continue;
                        }

                        // Acts only for DISPATCH sources. It checks the receiving-side real card
                        // that the dispatch bill produced.
                        checkSrcDispatch_RealCardStatus(dataEntity, srcBillId, clearsource);

                    }
                }
            }

        }

    }

    /**
     * For each entry, parses the compfieldsv snapshot with CompFieldsValuesUtils.convert and
     * checks that the cards have not changed since the clear. Quantity checks always run. Value
     * checks run only when a snapshot exists and its style is STYLE_CLEAR. Each mismatch adds a
     * message through addMessage; nothing here stops the caller's later checks.
     */
    private void clearCompFieldValues(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");
        for (DynamicObject clearEntryEntity : clearEntries) {
            String isclearall = clearEntryEntity.getString("isclearall");
            BigDecimal assetqty = clearEntryEntity.getBigDecimal("assetqty");
            BigDecimal qty_db = clearEntryEntity.getBigDecimal("realcard.assetamount");

            String compfieldsv = clearEntryEntity.getString("compfieldsv");
            CompFieldsValuesPo compFieldsValuesPo = CompFieldsValuesUtils.convert(compfieldsv);

            BigDecimal originalval_db = clearEntryEntity.getBigDecimal("fincard.originalval");
            BigDecimal decval_db = clearEntryEntity.getBigDecimal("fincard.decval");
            BigDecimal preresidualval_db = clearEntryEntity.getBigDecimal("fincard.preresidualval");

            String number = clearEntryEntity.getString("realcard.number");

            // A full clear is marked by isclearall "1". The entry's assetqty must equal the real
            // card's assetamount; compareTo ignores scale, so 1.00 equals 1.
            if (isclearall.equals("1")) {
                if (assetqty.compareTo(qty_db) != 0) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]清理后资产数量[%2$s]与实物卡片的数量[%3$s]不一致，请核对是否做了其他业务；",
                            "FaClearBillUnAuditValidator_9", "fi-fa-opplugin"), number, assetqty, qty_db));
                }
                if (compFieldsValuesPo == null || !compFieldsValuesPo.getStyle().equals(CompFieldsValuesPo.STYLE_CLEAR)) {
                    continue;
                }
                BigDecimal originalval = compFieldsValuesPo.getOriginalval();
                BigDecimal decval = compFieldsValuesPo.getDecval();
                BigDecimal preresidualval = compFieldsValuesPo.getPreresidualval();

                // For a full clear, the snapshot's original value, residual value and impairment
                // must equal the financial card's current values. A mismatch in original or
                // residual value ends the entry's checks, so at most one of those two messages is
                // added per entry.
                if (originalval.compareTo(originalval_db) != 0) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]清理后原值[%2$s]与财务卡片的原值[%3$s]不一致，请核对是否做了其他业务；",
                            "FaClearBillUnAuditValidator_10", "fi-fa-opplugin"), number, originalval, originalval_db));
                    continue;
                }

                if (preresidualval.compareTo(preresidualval_db) != 0) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]清理后残值[%2$s]与财务卡片的残值[%3$s]不一致，请核对是否做了其他业务；",
                            "FaClearBillUnAuditValidator_11", "fi-fa-opplugin"), number, preresidualval, preresidualval_db));
                    continue;
                }

                if (decval.compareTo(decval_db) != 0) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]清理后减值准备[%2$s]与财务卡片的减值准备[%3$s]不一致，请核对是否做了其他业务；",
                            "FaClearBillUnAuditValidator_12", "fi-fa-opplugin"), number, decval, decval_db));
                }
            } else {
                // For a partial clear, the cleared quantity and the cleared amounts are added back
                // to the current cards before comparing.
                BigDecimal clearqty = clearEntryEntity.getBigDecimal("clearqty");
                // With a snapshot quantity of one, both the cleared quantity and the card quantity
                // must also be one. Example: 1, 1 and 1 pass; a card quantity of 0 fails, and the
                // message shows clearqty.
                if (assetqty.compareTo(BigDecimal.ONE) == 0) {
                    if (clearqty.compareTo(BigDecimal.ONE) != 0 || qty_db.compareTo(BigDecimal.ONE) != 0) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]清理后资产数量[%2$s]与实物卡片的数量[%3$s]不一致，请核对是否做了其他业务；",
                                "FaClearBillUnAuditValidator_9", "fi-fa-opplugin"), number, clearqty, qty_db));
                    }
                }

                // With more than one, the snapshot quantity must equal cleared plus remaining.
                // Example: assetqty 10, clearqty 3 and card 7 pass; a card quantity of 6 fails,
                // and the message shows 9.
                if (assetqty.compareTo(BigDecimal.ONE) > 0) {
                    if (assetqty.compareTo(clearqty.add(qty_db)) != 0) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]清理后资产数量[%2$s]与实物卡片的数量[%3$s]不一致，请核对是否做了其他业务；",
                                "FaClearBillUnAuditValidator_9", "fi-fa-opplugin"), number, assetqty, clearqty.add(qty_db)));
                    }
                }

                if (compFieldsValuesPo == null || !compFieldsValuesPo.getStyle().equals(CompFieldsValuesPo.STYLE_CLEAR)) {
                    continue;
                }
                BigDecimal originalval = compFieldsValuesPo.getOriginalval();
                BigDecimal decval = compFieldsValuesPo.getDecval();
                BigDecimal preresidualval = compFieldsValuesPo.getPreresidualval();

                BigDecimal clearassetvalue = clearEntryEntity.getBigDecimal("assetvalue");
                BigDecimal cleardecval = clearEntryEntity.getBigDecimal("decval");
                BigDecimal clearpreresidualval = clearEntryEntity.getBigDecimal("preresidualval");

                // Each snapshot value must equal the current financial card value plus what this
                // entry cleared. Example: snapshot original value 1000, card now 700, cleared 300
                // gives 700 + 300 = 1000, so it passes. The first two mismatches end the entry, as
                // in the full-clear branch.
                if (originalval.compareTo(originalval_db.add(clearassetvalue)) != 0) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]清理后原值[%2$s]与财务卡片的原值[%3$s]不一致，请核对是否做了其他业务；",
                            "FaClearBillUnAuditValidator_10", "fi-fa-opplugin"), number, originalval, originalval_db.add(clearassetvalue)));
                    continue;
                }

                if (preresidualval.compareTo(preresidualval_db.add(clearpreresidualval)) != 0) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]清理后残值[%2$s]与财务卡片的残值[%3$s]不一致，请核对是否做了其他业务；",
                            "FaClearBillUnAuditValidator_11", "fi-fa-opplugin"), number, preresidualval, preresidualval_db.add(clearpreresidualval)));
                    continue;
                }

                if (decval.compareTo(decval_db.add(cleardecval)) != 0) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]清理后减值准备[%2$s]与财务卡片的减值准备[%3$s]不一致，请核对是否做了其他业务；",
                            "FaClearBillUnAuditValidator_12", "fi-fa-opplugin"), number, decval, decval_db.add(cleardecval)));
                }

            }

        }
    }

    /**
     * Returns true when any fa_clearrestartbill has an entry whose clearBillId equals this bill's
     * primary key; the query reads the store, not the in-memory bill.
     */
    Boolean checkRefBill(DynamicObject billDy) {
        QFilter filter = new QFilter(Fa.dot(new String[]{"detail_entry", "clearBillId"}), "=", billDy.getPkValue());
        return QueryServiceHelper.exists("fa_clearrestartbill", filter.toArray());
    }

    /**
     * Reloads this bill from fa_clearbill by id and collects the detail_entry value of every
     * returned row into entryIds. It then returns whether any fa_disposal detail has a
     * clearbill.id among those values.
     */
    private Boolean checkDisposal(DynamicObject billDy) {
        Set<Long> entryIds = new HashSet<>(10);
        DynamicObjectCollection clearEntrys = QueryServiceHelper
                .query("fa_clearbill", "id,detail_entry",
                        new QFilter[]{new QFilter("id", "=", billDy.getPkValue())});
        if (clearEntrys.size() > 0) {
            Iterator<DynamicObject> iterator = clearEntrys.iterator();

            while (iterator.hasNext()) {
                DynamicObject clearEntry = iterator.next();
                entryIds.add(clearEntry.getLong("detail_entry"));
            }
        }

        QFilter filter = new QFilter(Fa.dot(new String[]{"detail", "clearbill.id"}), "in", entryIds);
        return QueryServiceHelper.exists("fa_disposal", filter.toArray());
    }


    /**
     * 校验调拨生成的清理单，对应的调入方实物卡片状态
     *
     * @param dataEntity
     * @param dispatchBillId
     * @param clearsource
     */
    private void checkSrcDispatch_RealCardStatus(ExtendedDataEntity dataEntity, long dispatchBillId,
                                                 String clearsource) {

        //不是由调拨单产生的清理单，直接跳过此校验逻辑。
        if (!clearsource.equals(FaClearSourceEnum.DISPATCH.name())) {
            return;
        }

        // Finds the real card whose srcbillid is the dispatch bill and whose sourceflag is
        // DISPATCH, meaning the card that dispatch created on the receiving side.
        QFilter srcBillIdFilter = new QFilter("srcbillid", "=", dispatchBillId);
        QFilter sourceFlagFilter = new QFilter("sourceflag", "=", SourceFlagEnum.DISPATCH.name());
        QFilter[] selectCardRealFilter = {srcBillIdFilter, sourceFlagFilter};

        DynamicObject cardReal = QueryServiceHelper.queryOne("fa_card_real",
                Fa.join(REAL_CARD_FIELDS, ","), selectCardRealFilter);

        // No matching card means there is nothing to block, so the bill passes this check.
        if (cardReal == null) {
            return;
        }

        String cardRealNumber = cardReal.getString("number");
        String cardRealStatus = cardReal.getString("billstatus");
        // 审核完状态，不能反审核。
        if (cardRealStatus.equals(BillStatus.C.name())) {
            // The message names the receiving card's number so the user can find the audited card
            // that blocks the reversal.
            String msgCaption = String.format(ResManager.loadKDString(
                    "调拨生成的清理单，对应的调入方实物卡片【%s】是已审核状态，不允许反审核",
                    "FaClearBillUnAuditValidator_13", "fi-fa-opplugin"), cardRealNumber);
            addErrorMessage(dataEntity, msgCaption);
            return;
        }
    }
}
