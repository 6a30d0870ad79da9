/*
 * Fills the financial-info snapshots on asset change bills during a validation step and saves the
 * bills. For each bill, the validator queries every asset book of the bill's org. A book is
 * processed only when at least one financial entry for that book's depreciation use has no
 * before-info yet. The bill's change date must resolve to a period. If that period is not the
 * book's current period and unprocessed future-change records exist, the bill gets an error
 * instead. Otherwise generateFinInfo picks one financial card per asset number and writes its
 * snapshot into the matching entries. All collected bills are then saved in one call.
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
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.operate.FaChangeCmd;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 业务描述: 变更生成凭证
 */
public class FaChangeBillGenVoucherOp extends AbstractOperationServicePlugIn {
    /**
     * Columns read for each asset book; of these, the code here uses id, periodtype, curperiod and
     * depreuse.
     */
    private static final String QUERY_BOOK_FIELD = Fa.comma("id", "periodtype", "basecurrency", "curperiod", "startperiod", "depresystem", "status", "org", "enable","depreuse");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Makes sure the bill's change date and the real/financial entry fields read and written
        // by the validator below are loaded.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("changedate");
        fieldKeys.add("realentry");
        fieldKeys.add("realcard");
        fieldKeys.add("finentry");
        fieldKeys.add("bf_fin_info");
        fieldKeys.add("af_fin_info");
        fieldKeys.add("depreuse");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                //期间对应的期间数据
                Map<Date, DynamicObject> periodMap = new HashMap<>(dataEntities.length);
                //需要更新的变更单数据
                List<DynamicObject> updateData = new ArrayList<>(dataEntities.length);
                for (ExtendedDataEntity dataEntity : dataEntities) {

                    DynamicObject changeBill = dataEntity.getDataEntity();
                    // Books are looked up per bill by the bill's org, so bills from different orgs
                    // are checked against different book sets.
                    Long orgId = changeBill.getDynamicObject("org").getLong("id");
                    //查询出组织下的账簿
                    QFilter orgF = new QFilter("org", "=", orgId);
                    DynamicObjectCollection bookList = QueryServiceHelper.query("fa_assetbook", QUERY_BOOK_FIELD, new QFilter[]{orgF});

                    for (DynamicObject book : bookList) {
                        // Skips books where every financial entry for the book's depreciation use
                        // already has a before-snapshot, so already-filled entries are not
                        // rebuilt.
                        if(checkBfFinInfo(changeBill,book.getLong("depreuse"))){
                            Long curPeriodId = book.getLong("curperiod");
                            Long periodType = book.getLong("periodtype");
                            //获取业务日期对应的期间
                            Date changeDate = changeBill.getDate("changedate");
                            DynamicObject changePeriod = periodMap.get(changeDate);
                            if (changePeriod == null) {
                                changePeriod = FaUtils.getPeriodByDate(changeDate, periodType);
                            }
                            // A date with no period aborts the whole operation with an exception,
                            // rather than flagging only this bill.
                            if (changePeriod == null) {
                                throw new KDBizException(String.format(ResManager.loadKDString("获取业务日期对应的期间数据异常,请检查! 日期：%s", "FaChangeBillGenVoucherOp_0", "fi-fa-opplugin", new Object[0]), changeDate));
                            }
                            //只有业务日期对应的期间与当前期间相等 或者变更单分录中的卡片没有对应期间的数据， 才更新
                            if (changePeriod.getLong("id") != curPeriodId && checkUnGeneratedFinInPeriod(changeBill,book.getLong("depreuse"))) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("实物卡片不存在记账日期对应期间的财务卡片，请先结账到对应期间。", "FaChangeBillGenVoucherOp_1", "fi-fa-opplugin", new Object[0]));
                                continue;
                            }
                            generateFinInfo(changeBill, book, updateData);
                        }
                    }
                }
                // Bills are saved once, after every bill and book has been processed, and only
                // when at least one book generated data.
                if (! updateData.isEmpty()) {
                    SaveServiceHelper.save(updateData.toArray(new DynamicObject[0]));
                }

            }
        });
    }

    /**
     * 计算财务卡片
     *
     * @param changeBill
     * @param book
     * @param updateData
     */
    private void generateFinInfo(DynamicObject changeBill, DynamicObject book, List<DynamicObject> updateData) {

        // Builds, for one book, the financial card each asset number should use, then copies that
        // card's snapshot into the bill's financial entries for the book's depreciation use.
        Long orgId = changeBill.getDynamicObject("org").getLong("id");
        Long assetBookId = book.getLong("id");
        Long curPeriodId = book.getLong("curperiod");
        DynamicObjectCollection realEntry = changeBill.getDynamicObjectCollection("realentry");
        //获取当前账簿的所有财务卡片,一次查询所有
        Set<String> numbers = realEntry.stream().map(v -> v.getDynamicObject("realcard").getString("number")).collect(Collectors.toSet());
        // Cards after the book's current period are excluded, and the descending period order lets
        // the loop below see the current-period card before older ones.
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("assetbook", "=", assetBookId),
                new QFilter("number", "in", numbers),
                //当前期间以后不需要认为是有效的数据
                new QFilter("bizperiod", "<=", curPeriodId)
        };
        // 按期间倒序排序
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", Fa.comma("id", "number", "bizperiod", "originaldata"), filters, "bizperiod DESC");

        //分析当前期间财务卡片与以前期间的财务卡片,计算出需要更新的ID
        //存在两个卡片时,需要过滤当前期间的卡片
        //存在一个卡片时,需要判断卡片的期间,如果期间为当前期间时,需要查询上个期间,用于使用;期间为以前期间,需要使用当期财务卡片的数据
        //不存在当期财务卡片时,使用以前期间


        Map<String, Integer> numberAndCount = new HashMap<>(finCards.size());
        // Holds the card id last chosen per number; a later row can overwrite it while the
        // number's step is still 1.
        Map<String, Object> numberToFinCardId = new HashMap<>(finCards.size());
        // Step logic, traced with the current period at 5. Number A has cards at 5 and 4: the
        // period-5 card sets step 1, then the period-4 card overwrites the id and sets step 2, and
        // further rows are skipped. A number with only a period-4 card is chosen at once with step
        // 2. A number with only a period-5 card keeps it with step 1. The result is the newest
        // card before the current period, falling back to the current-period card.
        for (DynamicObject finCard : finCards) {
            //原始数据不参与逻辑判断
            Boolean originalData = finCard.getBoolean("originaldata");
            if (originalData) {
                continue;
            }
            String number = finCard.getString("number");
            // 出现次数为0,1 才参与逻辑计算
            Integer step = numberAndCount.get(number);
            if (step != null && step != 1) {
                continue;
            }
            numberToFinCardId.put(number, finCard.get("id"));
            Long bizPeriodId = finCard.getLong("bizperiod");
            if (bizPeriodId.longValue() == curPeriodId.longValue()) {
                step = (step == null) ? 1 : 2;
            } else {
                step = 2;
            }
            numberAndCount.put(number, step);
        }

        //遍历变更单, 获取财务变更动作
        Long depreUseId = book.getLong("depreuse");
        // The command is bound to the bill's primary key and builds a snapshot object from the
        // chosen financial card id.
        FaChangeCmd changeCmd = new FaChangeCmd(changeBill.getPkValue());

        for (DynamicObject real : realEntry) {
            DynamicObject realCard = real.getDynamicObject("realcard");
            String number = realCard.getString("number");

            Object finCardId = numberToFinCardId.get(number);

            // A number with no qualifying card passes a null id here.
            DynamicObject finCardSnapshot = changeCmd.createFinCardSnapshot(finCardId);

            //填充变更前后的财务信息
            DynamicObjectCollection finEntry = real.getDynamicObjectCollection("finentry");

            for (DynamicObject fin : finEntry) {

                Long depreUseId2Fin = fin.getDynamicObject("depreuse").getLong("id");
                // Only entries for this book's depreciation use are filled; entries for other uses
                // are left to their own book's pass.
                if (depreUseId2Fin.longValue() != depreUseId.longValue()) {
                    continue;
                }
                // Before and after info receive the same snapshot object.
                fin.set("bf_fin_info", finCardSnapshot);
                fin.set("af_fin_info", finCardSnapshot);
            }
        }
        // The bill is added once for each book that reaches this point.
        updateData.add(changeBill);
    }
    /**
     * 校验每一分录是否财务卡片为空 财务卡片为空，认为实体卡片在该期间时没有卡片的
     *
     * @param changeBill
     * @param depreuseId
     * @return
     */
    private boolean checkBfFinInfo(DynamicObject changeBill, Long depreuseId) {

        // Returns true at the first entry for the given depreciation use whose before-snapshot is
        // null. It returns false when all such entries are filled or when there are none.
        DynamicObjectCollection realEntry = changeBill.getDynamicObjectCollection("realentry");

        for (DynamicObject real : realEntry) {
            DynamicObjectCollection finEntry = real.getDynamicObjectCollection("finentry");

            for (DynamicObject fin : finEntry) {
                Long depreUseId2Fin = fin.getDynamicObject("depreuse").getLong("id");
                if (depreUseId2Fin.longValue() != depreuseId.longValue()) {
                    continue;
                }
                DynamicObject bfFinInfo = fin.getDynamicObject("bf_fin_info");
                //财务卡片为空,认为实体卡片在该期间时没有卡片的
                if (bfFinInfo == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断变更单在该折旧用途下是否存在未生成财务卡片的记录 存在，返回true，不存在，返回false
     * @param changeBill
     * @param depreUseId
     * @return
     */
    private boolean checkUnGeneratedFinInPeriod(DynamicObject changeBill, Long depreUseId) {

        // Looks for future-change financial relation rows of this bill and depreciation use that
        // are neither generated nor deleted; existence alone decides the result.
        Long changBillId = changeBill.getLong("id");

        QFilter[] filters = {new QFilter("changebillid", "=", changBillId), new QFilter("isgenfin", "=", Boolean.FALSE),new QFilter("isdeleted", "=", Boolean.FALSE),new QFilter("depreuse", "=", depreUseId)};
        return QueryServiceHelper.exists("fa_future_chg_fin_rel", filters);
    }




}
