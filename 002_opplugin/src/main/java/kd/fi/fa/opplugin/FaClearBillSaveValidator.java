/*
 * Validates clearing bills on save, one bill at a time. A bill with no org asset books, or with a
 * clear date outside the books' current periods, throws and ends validation for the whole batch.
 * Other problems add messages. Each detail row is checked for card presence, partial clearing in
 * the period the card was added, and its business date against the card's start date, financial
 * entry date and book end date. After the rows, it checks the org's book structure. If that
 * passes, it checks for depreciation adjustments not yet depreciated, for missing fin cards, and
 * for pending prior change bills.
 */
package kd.fi.fa.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.clear.ClearBillGeneratorHelper;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

public class FaClearBillSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //清理分录不可为空
            int entrySize = dataEntity.getDataEntity().getDynamicObjectCollection("detail_entry").size();
            // An empty entry list only records an error; the later checks still run, and the row
            // loop simply does nothing.
            if (entrySize == 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("清理单的分录为空。",
                        "FaClearBillSaveValidator_0", "fi-fa-opplugin", new Object[0]));
            }

            DynamicObject bill = dataEntity.getDataEntity();
            long orgId = bill.getLong("org_id");

            Date clearDate = bill.getDate("cleardate");
            List<DynamicObject> assetBooks = FaBizUtils.getAsstBooksByOrg(orgId);
            // Throwing here, instead of adding a message, stops validation of every remaining bill
            // in the batch.
            if (assetBooks.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("没有对应账簿,不能操作",
                        "FaClearBillSaveValidator_1", "fi-fa-opplugin", new Object[0]));
            }

            // A null clear date skips the current-period check entirely.
            if (clearDate != null) {
                boolean iscurr = FaBizUtils.isCurrentDate(clearDate, assetBooks);
                if (!iscurr) {
                    throw new KDBizException(ResManager.loadKDString("记账日期不在多个账簿当前期间的日期范围内。",
                            "FaClearBillSaveValidator_2", "fi-fa-opplugin", new Object[0]));
                }
            }

            // The clearing period is taken from the first book's current period and is used only
            // in the partial-clear rule below.
            long clearPeriod = assetBooks.get(0).getLong("curperiod");

            // The index is incremented before any continue, so messages count rows from 1 in entry
            // order; the third row reports 3.
            int rowIndex = 0;

            //获取账簿对应的结束日期
            Map<Long, Date> endDates = getEndDateAssbookByOrg(orgId);
            for (DynamicObject everyRow : bill.getDynamicObjectCollection("detail_entry")) {
                rowIndex++;

                DynamicObject realCardObj = everyRow.getDynamicObject("realcard");
                if (realCardObj == null) {
                    // A row with no real card throws, ending validation of the whole batch.
                    throw new KDBizException(String.format(ResManager.loadKDString("第%s行,卡片不存在，请先检查数据。",
                            "FaClearBillSaveValidator_3", "fi-fa-opplugin", new Object[0]), rowIndex));
                }
                String number = realCardObj.getString("number");
                Date realAccountDate = realCardObj.getDate("realaccountdate");
                Date bizDate = everyRow.getDate("bizdate");
                long depreuseId = everyRow.getLong(Fa.id("depreuse"));

                DynamicObject finCard = everyRow.getDynamicObject("fincard");
                // A row without a fin card gets message _9 after the rows; its row checks need the card.
                if (finCard == null) {
                    // Skipped rows get no row message here; the null fin card is reported after
                    // the loop.
                    continue;
                }
                String depreuseName = finCard.getString(Fa.dot("depreuse", "name"));
                long addPeriod = finCard.getLong("period_id");
                long cardBizPeriod = finCard.getLong("bizperiod_id");
                // Only the string "1" counts as clearing everything; any other value, including
                // null, means a partial clear.
                boolean clearAll = "1".equals(everyRow.getString("isclearall"));
                Date finaccountdate = finCard.getDate("finaccountdate");
                
                // This is looked up again for every row, with the same org id each time.
                boolean enableCurPeriodBiz = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);

                //卡片新增当期不能做部分清理
                if ((addPeriod == cardBizPeriod) && (clearPeriod == addPeriod) && (!clearAll) && !enableCurPeriodBiz) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，卡片新增当期不能做部分清理。",
                            "FaClearBillSaveValidator_4", "fi-fa-opplugin", new Object[0]), rowIndex, number, depreuseName));
                    continue;
                }

                // Each date check ends with continue, so a row gets at most one date message; the
                // checks run in order: missing date, before start date, before financial entry
                // date, after period end.
                if (bizDate == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，业务日期不能为空。",
                            "FaClearBillSaveValidator_5", "fi-fa-opplugin", new Object[0]), rowIndex, number, depreuseName));
                    continue;
                }

                // A negative comparison means bizDate is the earlier date.
                if (DateUtil.compareShortDate(bizDate, realAccountDate) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，业务日期不能小于启用日期。",
                            "FaClearBillSaveValidator_6", "fi-fa-opplugin", new Object[0]), rowIndex, number, depreuseName));
                    continue;
                }

                if (DateUtil.compareShortDate(bizDate, finaccountdate) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，业务日期不能小于财务入账日期。",
                            "FaClearBillSaveValidator_7", "fi-fa-opplugin", new Object[0]), rowIndex, number, depreuseName));
                    continue;
                }

                // The end date belongs to the book whose depreuse matches the row's depreuse.
                Date endDate = endDates.get(depreuseId);

                if (DateUtil.compareShortDate(bizDate, endDate) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码：%2$s，%3$s，业务日期不能大于当前期间结束日期。",
                            "FaClearBillSaveValidator_8", "fi-fa-opplugin", new Object[0]), rowIndex, number, depreuseName));
                }
            }
            DynamicObject org = (DynamicObject) dataEntity.getValue("org");
            String errorMsg = FaOpUtils.checkAssetBookStruts(org.getLong("id"));
            // A structure error replaces all the remaining checks for this bill.
            if (errorMsg != null) {
                addMessage(dataEntity, errorMsg, ErrorLevel.Error);
            } else {
                //卡片减值准备调整后，必须要在一次财务折旧后才能清理。
                Map<String, Date> checkResult = ClearBillGeneratorHelper.getCardDepReAdjust(bill);

                //如果存在该卡片折旧后，原值、累计折旧、减值准备调整但未折旧的情况，则该卡片无法做清理，
                //否则可能产生未折旧的月份无法带出的情况
                if (!checkResult.isEmpty()) {
                    // This only runs when some card has adjustments recorded; a non-empty result
                    // is added as a message.
                    String result = ClearBillGeneratorHelper.checkDepAdjustAfterFinCardClear(bill, checkResult);
                    if (!result.isEmpty()) {
                        addMessage(dataEntity, result);
                        // This moves on to the next bill, skipping the fin card check and the
                        // pending change bill check.
                        continue;
                    }
                }
                
                DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");
                List<DynamicObject> finCards = clearEntries.stream()
                    .map(v -> v.getDynamicObject("fincard")).collect(Collectors.toList());
                boolean finCardIsNull = false;
                // One message is added per row with no fin card, so two such rows give two
                // identical messages.
                for (DynamicObject finCard : finCards) {
                    if (finCard == null) {
                        addMessage(dataEntity, ResManager.loadKDString("财务卡片数据已发生变化，请重新制单",
                            "FaClearBillSaveValidator_9", "fi-fa-opplugin", new Object[0]));
                        finCardIsNull = true;
                    }
                }
                // The pending change bill check runs only when every row has a fin card.
                if (!finCardIsNull) {
                    try {
                        //制单前校验:前置变更单是否在处理中
                        FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "detail_entry", "realcard.masterid", "fa_clearbill");
                    } catch (Exception e) {
                        // Any exception is turned into an error-level message for this bill, so
                        // validation goes on with the next bill.
                        addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
                    }
                }
            }
            

        }
    }

    /**
     * 通过当前组织下的账簿获取对应的结束日期
     *
     * @param orgId 组织id
     * @return 折旧用途id和结束日期的集合
     */
    private Map<Long, Date> getEndDateAssbookByOrg(long orgId) {
        // Books sharing a depreuse overwrite each other, so the last one listed wins; an org with
        // no books gives an empty map.
        Map<Long, Date> result = new HashMap<>();
        //获取组织下的全部账簿
        DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);
        for (DynamicObject assetbook : assetBooks) {
            Date endDate = assetbook.getDate("enddate");
            result.put(assetbook.getLong("depreuse"), endDate);
        }
        return result;
    }
}
