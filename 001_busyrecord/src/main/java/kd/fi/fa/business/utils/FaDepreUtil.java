/*
 * Tells whether depreciation summaries or other bills already have vouchers, by testing for
 * ai_daptracker rows that have one of them as source bill. hasVoucher collects the summary ids for
 * one org, depreciation use and period, or from that period on, and passes them to hashVouncher.
 */
package kd.fi.fa.business.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 折旧相关公共方法
 */
public class FaDepreUtil {

    /**
     * 折旧汇总是否已生成凭证：凭证跟踪（ai_daptracker）中有以这些折旧汇总为来源单据的记录。
     *
     * @param depreSumIds 折旧汇总（fa_depre_sum）id
     */
    public static boolean hashVouncher(Set<Object> depreSumIds) {
        // Null or empty ids return false without a query.
        if (depreSumIds == null || depreSumIds.isEmpty()) {
            return false;
        }
        return QueryServiceHelper.exists("ai_daptracker",
                new QFilter[]{new QFilter("sourcebillid", "in", depreSumIds)});
    }

    /**
     * 账簿（组织 + 折旧用途）在该期间的折旧汇总是否已生成凭证。
     *
     * @param onlyThisPeriod 为 TRUE 时只看该期间；为 FALSE（或空）时也看之后的期间
     */
    public static boolean hasVoucher(long orgId, Long depreUseId, Long periodId, Boolean onlyThisPeriod) {
        // A null period returns false before any query.
        if (periodId == null) {
            return false;
        }
        // A null or FALSE onlyThisPeriod uses ">=", so summaries of later periods count too.
        String periodOp = Boolean.TRUE.equals(onlyThisPeriod) ? "=" : ">=";
        Set<Object> depreSumIds = new HashSet<>();
        for (DynamicObject depreSum : QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("period", periodOp, periodId)})) {
            depreSumIds.add(depreSum.get("id"));
        }
        // With no summaries found the set is empty, and the result is false.
        return hashVouncher(depreSumIds);
    }

    /**
     * 单据是否已生成凭证：凭证跟踪（ai_daptracker）中有以这些单据为来源、来源单据类型为该实体的记录。
     *
     * @param billIds    单据id
     * @param entityName 单据实体标识，如 fa_assetsplitbill、fa_depre_sum
     */
    public static boolean hashVouncherV2(Collection<?> billIds, String entityName) {
        if (billIds == null || billIds.isEmpty()) {
            return false;
        }
        // Unlike hashVouncher, this also matches the source bill type, so the same id belonging to
        // another entity does not count.
        return QueryServiceHelper.exists("ai_daptracker", new QFilter[]{new QFilter("sourcebillid", "in", billIds),
                new QFilter("sourcebilltype", "=", entityName)});
    }
}
