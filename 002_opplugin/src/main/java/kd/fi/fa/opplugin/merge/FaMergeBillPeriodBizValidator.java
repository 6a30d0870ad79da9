/*
 * Shared base for the merge validators that block a merge when another business bill touches the
 * merge's cards in the merge period. Each subclass fixes the bill entity and card field through
 * the constructor and supplies the period filters and the message. validate combines these for
 * each merge bill into one query and adds at most one error per bill.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * description: 合并卡片当期存在其他业务的校验：查询同组织、合并期间内引用了合并单卡片的业务单据，
 * 有时报错，提示其中的资产编码
 */
abstract class FaMergeBillPeriodBizValidator extends AbstractValidator {

    /** 业务单据标识 */
    private final String entityName;
    /** 业务单据上的实物卡片字段（分录.字段） */
    private final String realCardField;

    protected FaMergeBillPeriodBizValidator(String entityName, String realCardField) {
        this.entityName = entityName;
        this.realCardField = realCardField;
    }

    /**
     * 业务单据在合并期间内的过滤条件
     */
    protected abstract QFilter[] getPeriodFilters(DynamicObject mergePeriod);

    /**
     * 错误提示，%s 为资产编码
     */
    protected abstract String getErrorMessage();

    /**
     * 业务日期字段在合并期间内（含首尾两天）
     */
    protected static QFilter[] dateInPeriod(String dateField, DynamicObject mergePeriod) {
        // Both bounds are inclusive, so a bill dated on the first or the last day of the period
        // matches.
        return new QFilter[]{new QFilter(dateField, ">=", mergePeriod.getDate("begindate")),
                new QFilter(dateField, "<=", mergePeriod.getDate("enddate"))};
    }

    @Override
    public void validate() {
        String numberField = Fa.dot(realCardField, "number");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            Set<Long> ids = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);
            DynamicObject mergePeriod = FaMergeBillUtils.getMergePeriod(mergeBill);
            if (ids.isEmpty() || mergePeriod == null) {
                continue;
            }
            QFilter[] periodFilters = getPeriodFilters(mergePeriod);
            // The filters run in this order: organization first, then the subclass filters, then
            // the card list. The array is two longer than the subclass filters to hold the two
            // extra filters.
            QFilter[] filters = new QFilter[periodFilters.length + 2];
            filters[0] = new QFilter("org", "=", mergeBill.getLong(Fa.id("org")));
            System.arraycopy(periodFilters, 0, filters, 1, periodFilters.length);
            filters[filters.length - 1] = new QFilter(realCardField, "in", ids);
            DynamicObjectCollection bizBills = QueryServiceHelper.query(entityName, numberField, filters);
            // Each matching entry row returns a number, so the TreeSet drops repeats and sorts the
            // rest. For example, if cards C2 and C1 are each on two bills, one message lists
            // C1、C2.
            Set<String> numbers = new TreeSet<>();
            for (DynamicObject bizBill : bizBills) {
                numbers.add(bizBill.getString(numberField));
            }
            if (!numbers.isEmpty()) {
                addErrorMessage(dataEntity, String.format(getErrorMessage(), String.join("、", numbers)));
            }
        }
    }
}
