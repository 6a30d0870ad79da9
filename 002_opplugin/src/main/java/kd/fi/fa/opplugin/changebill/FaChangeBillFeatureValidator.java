/*
 * Validates change bills whose change date falls outside a book's current period, then checks the
 * cards of each remaining bill against vouchered future real change bills. When the book check
 * names books, only a real change with future change turned on passes. All books must then share
 * one current period, the date must not precede it, the org must be listed for future changes, and
 * the two excluded items are refused. Whether future change is on comes from the org parameter
 * "futurechangesystemparameter" together with the bill parameter FUTURE_CHANG_TYPE. Bills that
 * pass then reach the voucher check for their cards, cut off at the main book's current period
 * end, and financial changes also get the future real change bill check.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.enums.FutureChangeTypeEnum;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/*
 * @Description: 变更单 未来实物变更时 校验逻辑
 *
 */
public class FaChangeBillFeatureValidator  extends AbstractValidator {

    /**
     * Change items that a future real change may not contain. Capacity 2 with
     * load factor 1 fits the two entries exactly.
     */
    private static Set<String> excludeItemSet = new HashSet<>(2,1);
    /**
     * Holds the values TWO and THREE that turn future real change on; it is matched against both
     * the bill parameter and the org parameter.
     */
    private static Set<String> futureParameterSet = new HashSet<>(2,1);

    static {
        excludeItemSet.add("realaccountdate");
        excludeItemSet.add("usestatus");
        futureParameterSet.add(FutureChangeTypeEnum.TWO.getValue());
        futureParameterSet.add(FutureChangeTypeEnum.THREE.getValue());
    }

    @Override
    public void validate() {


        // The bill parameter is read once, with no org, and reused for every bill of the batch.
        String billParamV = FaBillParamUtils.queryOne(null, null, null, "FUTURE_CHANG_TYPE", "1");

        for (ExtendedDataEntity dataEntity : this.dataEntities) {

            DynamicObject changeBill = dataEntity.getDataEntity();

            // A non-empty result names the books whose current period does not hold the change
            // date, and only then are the future checks below applied.
            String bookNames = FaOpUtils.checkAssetBookDate(dataEntity.getDataEntity(),"org","changedate");
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection changeFieldEntry = bill.getDynamicObjectCollection("fieldentry");
            BusyTypeDetailEnum changeTypeDetail = FaChangeBillUtil.getChangeTypeDetail(changeFieldEntry);

            Long orgId2 = changeBill.getDynamicObject("org").getLong("id");
            // The org's future change setting, read with "1" as its default.
            String fuChSysPara = SystemParamHelper.getStringParam("futurechangesystemparameter", orgId2, "1");

            // The bill is rejected if it is not a real change, or if the org setting is ONE and
            // the bill parameter is neither TWO nor THREE.
            if (!bookNames.isEmpty()) {
                //非实物变更，或实物变更但未开启未来实物业务时拦截
                if (!changeTypeDetail.name().equals(BusyTypeDetailEnum.REAL_CHG.name()) ||
                        (changeTypeDetail.name().equals(BusyTypeDetailEnum.REAL_CHG.name())
                                && fuChSysPara.equals(FutureChangeTypeEnum.ONE.getValue())
                                && !futureParameterSet.contains(billParamV)
                        )) {
                    String msgCaption = ResManager.loadKDString("记账日期不在账簿当前期间","FaChangeBillFeatureValidator_0", "fi-fa-opplugin", new Object[0]);

                    addErrorMessage(dataEntity,String.format("%s:%s", msgCaption, bookNames));
                    continue;
                }

                // This holds the same value as orgId2, since both are read from the bill's org
                // field.
                Long orgId = changeBill.getDynamicObject("org").getLong("id");

                //  校验组织下各账簿当前期间是否一致
                DynamicObject assetBook = FaBizUtils.checkAllBooksCurPeriod(orgId);
                // A null book means the org's books differ in current period, so the dates cannot
                // be compared against one period.
                if (null == assetBook) {
                    addErrorMessage(dataEntity,ResManager.loadKDString("核算组织对应的账簿当前期间不一致。", "FaChangeBillFeatureValidator_1","fi-fa-opplugin", new Object[0]));
                    continue;
                }

                Date startDate = assetBook.getDate("begindate");
                Date changeDate = changeBill.getDate("changedate");

                // A null change date passes this check.
                if (changeDate != null && changeDate.before(startDate)) {
                    addErrorMessage(dataEntity,ResManager.loadKDString("记账日期早于账簿当前期间，不允许操作", "FaChangeBillFeatureValidator_2","fi-fa-opplugin", new Object[0]));
                    continue;
                }

                // After the first check, a ONE setting here always has billParamV in
                // futureParameterSet, so this error only arises when the org is missing from
                // FUTURE_CHANG_ORGIDS.
                if (fuChSysPara.equals(FutureChangeTypeEnum.ONE.getValue())
                        && (!futureParameterSet.contains(billParamV)
                        || FaBillParamUtils.queryOne(orgId,0L,"","FUTURE_CHANG_ORGIDS") == null)) {
                    addErrorMessage(dataEntity,ResManager.loadKDString("记账日期在未来期间，系统参数\"未来实物业务\"未开启，不支持做未来实物业务。","FaChangeBillFeatureValidator_3","fi-fa-opplugin", new Object[0]));
                    continue;
                }

                // Reached when the org setting is ONE or is itself TWO or THREE. Such future
                // changes must not contain realaccountdate or usestatus.
                if ((fuChSysPara.equals(FutureChangeTypeEnum.ONE.getValue()) && futureParameterSet.contains(billParamV)) || futureParameterSet.contains(fuChSysPara)) {
                    boolean include = FaChangeBillUtil.checkChangeItemIn(changeFieldEntry,excludeItemSet);
                    if (include) {
                        addErrorMessage(dataEntity,ResManager.loadKDString("未来实物变更不能包含启用日期、使用状态两个变更项。","FaChangeBillFeatureValidator_4","fi-fa-opplugin", new Object[0]));
                        continue;
                    }
                }
            }

            // These checks run for every bill that no continue skipped, whether or not its date
            // lies in the current period.
            DynamicObject assetBook = FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(orgId2);
            DynamicObject curPeriodDy = assetBook.getDynamicObject("curperiod");
            Date endDate = curPeriodDy.getDate("enddate");

            //检查卡片的未来实物业务变更单是否已生成凭证
            DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            // Maps each real card id to its number, so a card repeated across entries appears
            // once.
            Map<Long, String> realId2numberMap = new HashMap<>(fieldEntry.size(), 1);
            for (DynamicObject fieldEntryDy : fieldEntry) {
                realId2numberMap.put(fieldEntryDy.getLong(Fa.id("realcard1")), fieldEntryDy.getString("realcard1.number"));
            }

            // Any bill numbers returned are listed in one error on this bill.
            Set<String> billNos = FaChangeBillUtil.getGenVoucherChangeBillNo(orgId2, endDate, realId2numberMap.keySet());
            if (billNos != null && billNos.size() > 0) {
                addErrorMessage(dataEntity,String.format(ResManager.loadKDString("卡片在未来实物业务变更单%s已生成凭证。",
                        "FaChangeBillFeatureValidator_5", "fi-fa-opplugin",
                        new Object[0]), billNos.toString()));
            }

            // Only financial changes check for existing future real change bills on their cards,
            // and the error lists the card numbers returned.
            if (changeTypeDetail.name().equals(BusyTypeDetailEnum.FIN_CHG.name())) {

                Set<String> billNumbers = FaChangeBillUtil.checkhaveFutureRealChangeBill(orgId2, endDate, realId2numberMap);
                if (billNumbers != null && billNumbers.size() > 0) {
                    //错误提示：卡片编码XXX存在未来实物业务，开启"未来实物业务"相应参数或删除未来实物业务。
                    addErrorMessage(dataEntity,String.format(ResManager.loadKDString("卡片编码%s存在未来实物业务，开启\"未来实物业务\"相应参数或删除未来实物业务。", "FaChangeBillFeatureValidator_6", "fi-fa-opplugin", new Object[0]),
                            billNumbers.toString()));
                }
            }
        }
    }
}
