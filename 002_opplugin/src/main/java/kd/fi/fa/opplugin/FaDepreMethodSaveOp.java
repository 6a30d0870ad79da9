/*
 * Save plug-in for depreciation methods that loads the yearly rate field and adds one inline
 * validator. For straight-line methods (type "1") the validator requires a nonzero number of
 * years. It also requires every year's rate to be nonzero and equal to the sum of that year's
 * period rates, and the yearly rates to add up to no more than 100. For type "51" it refuses
 * records that have not been saved yet while allowing edits of existing ones.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 折旧方法保存操作插件
 */
public class FaDepreMethodSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // 年折旧率
        fieldKeys.add("yeardeprerate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is added before the base class's validators because super is called last.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dpMethodEDEntitys = getDataEntities();
                for (ExtendedDataEntity dpMethodEDEntity : dpMethodEDEntitys) {
                    String type = (String) dpMethodEDEntity.getValue("type");
                    //  年限平均法
                    if ("1".equals(type)) {
                        // 检查年折旧率
                        checkDepreMethodYear(dpMethodEDEntity);
                    }
                    //新增按日折旧方法时，提示不允许。可能会存在历史数据，编辑时是允许的。
                    if("51".equals(type)&&(dpMethodEDEntity.getBillPkId()==null|| dpMethodEDEntity.getBillPkId().equals(0L))){
                        // A null or zero primary key means the record has not been saved yet, so
                        // only new by-day methods are refused.
                        addErrorMessage(dpMethodEDEntity,ResManager.loadKDString("不允许新增类型为”按日“的折旧方法。","FaDepreMethodSaveOp_4","fi-fa-opplugin",new Object[0]));
                    }
                }
            }
            /**
             * 年限平均法。检查每一年折旧率
             *
             * @param dpMethodEDEntity 折旧方法实体
             */
            public void checkDepreMethodYear(ExtendedDataEntity dpMethodEDEntity) {
                DynamicObject depreMethodDyn = dpMethodEDEntity.getDataEntity();
                int yearDepre = depreMethodDyn.getInt("yeardepreamount");
                // Zero years adds one error and returns without checking any yearly row.
                if (yearDepre == 0) {
                    addErrorMessage(dpMethodEDEntity, ResManager.loadKDString(
                            "请输入折旧年限", "FaDepreMethodSaveOp_0", "fi-fa-opplugin", new Object[]{}));
                    return;
                }
                DynamicObjectCollection depreMethodYear = depreMethodDyn.getDynamicObjectCollection("entry_year");
                BigDecimal yearsRateCount = BigDecimal.ZERO;
                // Example: year rows of 40, 30 and 40 each pass their own checks but sum to 110,
                // which is over 100 and adds an error.
                for (int i = 0; i < depreMethodYear.size(); i++) {
                    // 年次
                    int yearNumber = depreMethodYear.get(i).getInt("yearnumber");
                    // 一年的折旧率
                    BigDecimal yearDepReRate = depreMethodYear.get(i).getBigDecimal("yeardeprerate");
                    // 年折旧率 = 0
                    if (yearDepReRate.compareTo(BigDecimal.ZERO) == 0) {
                        addErrorMessage(dpMethodEDEntity, String.format(
                                ResManager.loadKDString(
                                        "%d年折旧率不能为0或者为空，请修改。", "FaDepreMethodSaveOp_1", "fi-fa-opplugin", new Object[]{}), yearNumber));
                        // Stops at the first zero-rate year, so later years are neither
                        // period-checked nor summed; the over-100 check still runs on the years
                        // summed so far.
                        break;
                    }
                    // 检查期间
                    DynamicObjectCollection depreMethodPeriod = depreMethodYear.get(i).getDynamicObjectCollection("entry_period");
                    // Each year must also have period rates that add up to its yearly rate.
                    checkDepreMethodPeriod(dpMethodEDEntity, depreMethodPeriod, yearNumber, yearDepReRate);
                    yearsRateCount = yearsRateCount.add(yearDepReRate);
                }

                // 年折旧率之和不能大于100%
                if (yearsRateCount.compareTo(BigDecimal.valueOf(100)) > 0) {
                    addErrorMessage(dpMethodEDEntity, ResManager.loadKDString(
                            "年折旧率相加不能大于100%，请修改。", "FaDepreMethodSaveOp_2", "fi-fa-opplugin", new Object[]{}));
                }
            }

            /**
             * 检查期折旧率总和是否等于年折旧率
             *
             * @param dpMethodEDEntity   折旧方法实体
             * @param depreMethodPeriod  期折旧率集合
             * @param yearNumber         年次
             * @param yearDepreRate 年折旧率
             */
            public void checkDepreMethodPeriod(ExtendedDataEntity dpMethodEDEntity, DynamicObjectCollection depreMethodPeriod,
                                                int yearNumber, BigDecimal yearDepreRate) {

                // 检查月折旧率的和是否=年折旧率
                BigDecimal periodsRateCount = BigDecimal.ZERO;
                for (int i = 0; i < depreMethodPeriod.size(); i++) {
                    BigDecimal periodDepReRate = depreMethodPeriod.get(i).getBigDecimal("perioddeprerate");
                    // Zero period rates are skipped; adding them would leave the sum unchanged
                    // anyway.
                    if (periodDepReRate.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    periodsRateCount = periodsRateCount.add(periodDepReRate);
                }
                // compareTo ignores scale, so periods summing to 20.00 match a yearly rate of 20;
                // any other total, including zero for a year with no periods, adds an error naming
                // that year.
                if (periodsRateCount.compareTo(yearDepreRate) != 0) {
                    addErrorMessage(dpMethodEDEntity, String.format(
                            ResManager.loadKDString(
                                    "第%s年的期折旧率相加不等于该年的折旧率，请修改", "FaDepreMethodSaveOp_3", "fi-fa-opplugin", new Object[]{}), yearNumber));
                }
            }
        });
        super.onAddValidators(e);
    }
}
