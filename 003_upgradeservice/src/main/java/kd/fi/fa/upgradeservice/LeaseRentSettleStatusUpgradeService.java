/*
 * Fills frentsettlestatus for lease contracts inside one transaction. upgrade reads the rows whose
 * fid equals fmasterid and picks each row's start date by source type. checkLeaseNeedRentSettle
 * then decides from the exemption flag, liability and pay plans whether settlement applies, and
 * checkLeaseHasRentSettle looks for existing settlement rows. One status per id is batch-written
 * to every row with that fmasterid, and any failure rolls the transaction back and is returned as
 * a failed result.
 */
package kd.fi.fa.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.business.enums.lease.LeaseContractRentSettleStatus;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;

/**
 * 初始化租金结算状态字段
 */
public class LeaseRentSettleStatusUpgradeService implements IUpgradeService {
    private static final Log LOG = LogFactory.getLog("kd.fi.fa.upgradeservice.LeaseRentSettleStatusUpgradeService");

    private static final DBRoute FA = DBRoute.of("fa");


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        // All of upgrade runs under this handle, so marking rollback on failure also discards the
        // batch update before the handle closes.
        try (final TXHandle h = TX.required()) {
            // 升级能否成功
            try {
                // 升级方法
                upgrade();
                upgradeResult.setSuccess(true);
            } catch (Exception ex) {
                //升级失败时的报错提示
                h.markRollback();
                // The exception is not rethrown; after the rollback mark it is reported only
                // through the result and its stack trace text.
                upgradeResult.setSuccess(false);
                LOG.info("FAUPGRADE_RENTSETTLESTATUS_ERROR");
                upgradeResult.setErrorInfo("FAUPGRADE_RENTSETTLESTATUS_ERROR " +
                        ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
        }
        return upgradeResult;
    }

    // 需要做升级的方法体
    private void upgrade() {
        // 查询租赁合同记录数据
        String leaseContractSql = "select fid, fisexempt, fleaseliab, fsourcetype, finitconfirmdate, fsysswitchdate from t_fa_lease_contract_new where fid = fmasterid";
        // The handler builds one LeaseContractTemp per row, and the fid = fmasterid filter limits
        // it to rows that are their own master.
        List<LeaseContractTemp> tempList = DB.query(FA, leaseContractSql, resultSet -> {
            List<LeaseContractTemp> resultList = new ArrayList<>(256);
            while (resultSet.next()) {
                Long contractId = resultSet.getLong("fid");
                String isExempt = resultSet.getString("fisexempt");
                BigDecimal leaseLiab = resultSet.getBigDecimal("fleaseliab");
                String sourceType = resultSet.getString("fsourcetype");
                Date intDetailBeginDate;
                // Only source type LeaseContractSourceType.A reads finitconfirmdate; any other
                // value, including null, falls back to fsysswitchdate.
                if (LeaseContractSourceType.A.name().equals(sourceType)) {
                    intDetailBeginDate = resultSet.getDate("finitconfirmdate");
                } else {
                    intDetailBeginDate = resultSet.getDate("fsysswitchdate");
                }
                resultList.add(new LeaseContractTemp(contractId, isExempt, leaseLiab, intDetailBeginDate));
            }
            return resultList;
        });

        // Keyed by contract id, so a repeated id keeps only the last status computed.
        Map<Long, String> idToStatusMap = new HashMap<>(tempList.size());
        for (LeaseContractTemp leaseContractTemp : tempList) {
            // Example: a non-exempt contract with leaseLiab 0 gets B here without any settlement
            // lookup, while a contract that needs settlement triggers one more query per contract.
            boolean needRentSettle = checkLeaseNeedRentSettle(leaseContractTemp);
            Long id = leaseContractTemp.getId();
            if (needRentSettle) {
                // 需要做租金结算流水
                boolean hasRentSettle = checkLeaseHasRentSettle(id);
                if (hasRentSettle) {
                    // 有租金结算流水
                    idToStatusMap.put(id, LeaseContractRentSettleStatus.C.name());
                } else {
                    // 无租金结算流水
                    idToStatusMap.put(id, LeaseContractRentSettleStatus.A.name());
                }
            } else {
                // 不需要做租金结算流水
                idToStatusMap.put(id, LeaseContractRentSettleStatus.B.name());
            }
        }

        // 批量更新
        List<Object[]> list = new ArrayList<>(idToStatusMap.size());
        for (Map.Entry<Long, String> idToStatus : idToStatusMap.entrySet()) {
            Long id = idToStatus.getKey();
            String status = idToStatus.getValue();
            list.add(new Object[]{status, id});
        }
        if (!list.isEmpty()) {
            // The update matches on fmasterid, so every row sharing a master id gets the status
            // computed from the master row; each array holds status then id, in placeholder order.
            DB.executeBatch(FA, "update t_fa_lease_contract_new set frentsettlestatus = ? where fmasterid = ?", list);
        }

    }

    private boolean checkLeaseHasRentSettle(Long id) {
        String rentSettleSql = "select fid from t_fa_lease_rent_settle where fleasecontractid = " + id;
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), FA, rentSettleSql);
             DataSet top = dataSet.top(1)) {
            if (top.hasNext()) {
                return true;
            }
        }
        return false;
    }

    private boolean checkLeaseNeedRentSettle(LeaseContractTemp leaseContractTemp) {
        String isExempt = leaseContractTemp.getIsExempt();
        Long id = leaseContractTemp.getId();
        // Only the exact string "0" counts as non-exempt; any other value, null included, takes
        // the exempt path below.
        if ("0".equals(isExempt)) {
            // 非豁免合同
            BigDecimal leaseLiab = leaseContractTemp.getLeaseLiab();
            // compareTo is used instead of equals so that a zero with another scale, such as 0.00,
            // also counts as zero.
            if (leaseLiab == null || BigDecimal.ZERO.compareTo(leaseLiab) == 0) {
                // 租赁负债为空或为0，不做租金结算流水
                return false;
            }
            // 查询租赁付款计划
            String payPlanSql = "select fid from t_fa_lease_pay_plan where fid = " + id;
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), FA, payPlanSql)) {
                // A single pay plan row matching the id is enough to require settlement.
                return !dataSet.isEmpty();
            }
        }

        // 豁免合同,查询付款计划，且开始执行日后，为计入损益的付款项目
        Date intDetailBeginDate = leaseContractTemp.getIntDetailBeginDate();
        // Because the condition on b.faccountingclass sits in WHERE, rows with no matching payment
        // item drop out, so the left join behaves as an inner join. When intDetailBeginDate is
        // null, the >= comparison matches no row and the method returns false.
        String payRuleSql = "select a.fid from t_fa_lease_pay_plan a " +
                "left join t_fa_payment_item b on a.fpayitemid = b.fid " +
                " where a.fid = ? " +
                "and a.fplanpaydate >= ? " +
                "and b.faccountingclass = 'A'";
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), FA, payRuleSql, new Object[]{id, intDetailBeginDate})) {
            return !dataSet.isEmpty();
        }
    }

    /**
     * Immutable holder for the columns read in upgrade, with intDetailBeginDate already chosen by
     * source type.
     */
    static class LeaseContractTemp {
        private final Long id;
        private final String isExempt;
        private final BigDecimal leaseLiab;
        private final Date intDetailBeginDate;

        public LeaseContractTemp(Long id, String isExempt, BigDecimal leaseLiab, Date intDetailBeginDate) {
            this.id = id;
            this.isExempt = isExempt;
            this.leaseLiab = leaseLiab;
            this.intDetailBeginDate = intDetailBeginDate;
        }

        public Long getId() {
            return id;
        }

        public String getIsExempt() {
            return isExempt;
        }

        public BigDecimal getLeaseLiab() {
            return leaseLiab;
        }

        public Date getIntDetailBeginDate() {
            return intDetailBeginDate;
        }
    }
}
