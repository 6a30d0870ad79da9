/*
 * Save-operation plugin for asset change bills. It registers a chain of validators that run before
 * saving: preusing amount, feature, lease card, an inline check, real-card change item, before
 * value and required fields. The inline check rejects bills whose entry cards are not operable for
 * the derived change type, bills with no before/after difference, and cards without a financial
 * card at the change date. Inside the save transaction, it stores the derived change type on each
 * bill, syncs master ids on field entries, and updates card business status. The public helpers
 * group field-entry financial cards by real card and append matching real and financial entries.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillBeforeValueValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillPreusingAmountValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillRealCardChangeItemValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeCheckMustValidator;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 变更暂存插件
 */
public class FaChangeBillSaveOp extends AbstractBusyRecordServicePlugin {

    long curTime = 0;

    private static final Log log = LogFactory.getLog(FaChangeBillSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Records the time at which property preparation started.
        curTime = System.currentTimeMillis();
        super.onPreparePropertys(e);

        List<String> fields = e.getFieldKeys();
        // Loads every field of the bill entity, so the validators and transaction steps below can
        // read any property.
        fields.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaChangeBillPreusingAmountValidator());
        e.addValidator(new FaChangeBillFeatureValidator());
        e.addValidator(new FaChangeBillLeaseCardValidator());
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();

                    //检查本次变更的变更项目，是否要判断“单据分录单据状态在‘接口非正常出入库待确认’‘作废待确认’’出入库待确认‘状态下不能进行操作
                    DynamicObjectCollection changeFieldEntry = bill.getDynamicObjectCollection("fieldentry");
                    // The change type is derived from the field entries, and it is the type used
                    // to decide whether the real cards, identified by master id, may be operated
                    // on.
                    BusyTypeDetailEnum changeTypeDetail = FaChangeBillUtil.getChangeTypeDetail(changeFieldEntry);
                    FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "realentry", "realcard.masterid", "fa_change_dept", changeTypeDetail);

                    // 变更前后的值没有变化时不允许保存
                    Map<Long, List<DynamicObject>> changeMap = FaChangeBillSubmitOp.getCardChangeMap(bill);
                    if (changeMap.size() == 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("变更前后的值没有变化。", "FaChangeBillSaveOp_0", "fi-fa-opplugin", new Object[0]));
                    }

                    Long orgId = bill.getDynamicObject("org").getLong("id");
                    Date changeDate = bill.getDate("changedate");
                    DynamicObjectCollection realEntry = bill.getDynamicObjectCollection("realentry");
                    Set<String> numbers = realEntry.stream().map(v -> v.getDynamicObject("realcard").getString("number")).collect(Collectors.toSet());
                    // The card check runs only when a change date is set. Example: for cards A, B
                    // and C where only B has a financial card at that date, errCount is 2 and the
                    // joined text is "A、C", which is passed to the error message builder.
                    if (changeDate != null){
                        Set<String> existCards = FaUtils.getRealCardCurFin4Numbers(changeDate, orgId, numbers);
                        int errCount = 0;
                        StringBuilder sb = new StringBuilder();
                        for (DynamicObject real : realEntry) {
                            String number = real.getDynamicObject("realcard").getString("number");
                            if (!existCards.contains(number)) {
                                errCount++;
                                if (sb.length() > 0) {
                                    sb.append("、");
                                }
                                sb.append(number);
                            }
                        }
                        if (sb.length() > 0) {
                            String errorMessage = FaUtils.getErrorRealCardMsg(errCount, sb.toString());
                            addErrorMessage(dataEntity, errorMessage);
                        }
                    }

                }


            }
        });
        e.addValidator(new FaChangeBillRealCardChangeItemValidator());
        e.addValidator(new FaChangeBillBeforeValueValidator());
        e.addValidator(new FaChangeCheckMustValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // The base class runs first. The change type is then written onto each bill before master
        // ids and card business status are updated in the same transaction.
        super.beginOperationTransaction(e);

        updateChtypedetail(e.getDataEntities());

        FaOpUtils.updateMasterIdByRealCard4Entries(e.getDataEntities(), "fieldentry", "realcard1");

        // Moves the business status of the real cards on the real entries between the change and
        // ready states.
        FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, "realentry", "realcard", BizStatusEnum.CHG, BizStatusEnum.READY);
    }


    /**
     * 更新单据分录对应的卡片变更类型
     * @param dataEntities
     */
    private void updateChtypedetail(DynamicObject[] dataEntities) {
        for (DynamicObject changeBill : dataEntities) {
            DynamicObjectCollection fieldList = changeBill.getDynamicObjectCollection("fieldentry");

            BusyTypeDetailEnum changeTypeDetail = FaChangeBillUtil.getChangeTypeDetail(fieldList);
            // The stored value is the one derived from the field entries, matching what the
            // validator used.
            changeBill.set("chtypedetail", changeTypeDetail.getValue());

            DynamicObjectCollection realList = changeBill.getDynamicObjectCollection("realentry");
            // This loop only writes each real entry's financial entry count to standard output; it
            // changes nothing on the bill.
            for (DynamicObject realEntry : realList) {
                DynamicObjectCollection finList = realEntry.getDynamicObjectCollection("finentry");
                System.out.println("finList : " + finList.size());
            }

        }
    }

    /**
     * @Title: setChangeCardDetail
     * @Description: 更新单据分录
     *   都具有相同的卡片时，一组
     * @Return: void
     * @Param: [billDy]
     */
    public void setChangeCardDetail(DynamicObject billDy) {
            // Appends new real entries and does not clear existing ones. Each real card id gets
            // one real entry with the same card on before and after, plus one financial entry per
            // grouped financial card.
            Map<Long, List<DynamicObject>> changeCardMap = getReal2FinCardMap(billDy);
            for (Map.Entry<Long, List<DynamicObject>> realMap : changeCardMap.entrySet()) {
                DynamicObjectCollection realEntries = billDy.getDynamicObjectCollection("realentry");

                DynamicObject realEntry = realEntries.addNew();
                DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
                realEntry.set("realcard", realMap.getKey());
                realEntry.set("aftrealcard", realMap.getKey());

                for (DynamicObject finDy : realMap.getValue()) {
                    // Currency and depreciation use are copied as ids from the financial card, so
                    // both must be set on it.
                    Long currencyId = finDy.getDynamicObject("currency").getLong("id");
                    Long deperuseId = finDy.getDynamicObject("depreuse").getLong("id");
                    DynamicObject finEntry = finEntries.addNew();
                    finEntry.set("fincard", finDy.getPkValue());
                    finEntry.set("currency", currencyId);
                    finEntry.set("depreuse", deperuseId);
                }

            }
    }

    /**
     * @Title: getReal2FinCardMap
     * @Description: 按实物卡片分组字段分录中的财务卡片
     * @Return: java.util.Map<java.lang.Long, java.util.List < kd.bos.dataentity.entity.DynamicObject>>
     * @Param: [billDy]
     */
    public Map<Long, List<DynamicObject>> getReal2FinCardMap(DynamicObject billDy) {
        // Groups field-entry financial cards by real card id in first-seen order. Example: entries
        // (R1,F1), (R1,F1), (R1,F2), (R2,F3) give R1 → [F1, F2] and R2 → [F3].
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        List<Long> finIds = new ArrayList<>();
        DynamicObjectCollection fieldDys = billDy.getDynamicObjectCollection("fieldentry");
        for (int i = 0; i < fieldDys.size(); i++) {
            DynamicObject realCard = fieldDys.get(i).getDynamicObject("realcard1");
            DynamicObject finCard =  fieldDys.get(i).getDynamicObject("fincard1");
            // Entries missing either card are ignored.
            if (realCard == null || finCard == null) continue;
            Long finID = finCard.getLong("id");
            Long realID = realCard.getLong("id");
            // A financial card already grouped is not added again, even under another real card.
            if (finIds.contains(finID)) continue;
            if (result.containsKey(realID)) {
                result.get(realID).add(finCard);
            } else {
                ArrayList<DynamicObject> curInitFinLst = new ArrayList<>();
                curInitFinLst.add(finCard);
                result.put(realID, curInitFinLst);
            }
            finIds.add(finID);
        }
        return result;
    }

}
