/*
 * Checks the upgrade service that sets frentsettlestatus on t_fa_lease_contract_new. Each test
 * reloads the lease data file, runs the service by class name and reads every contract's status
 * back keyed by fid. The second test drops the pay plan table first so that the run fails.
 */
package kd.fi.fa.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.service.upgrade.UpgradeResult;

class LeaseRentSettleStatusUpgradeServiceTest {

    private static final String SERVICE = LeaseRentSettleStatusUpgradeService.class.getName();

    @BeforeEach
    void load() {
        Host.reset();
        Host.loadResource("lease-rent-settle.txt");
    }

    private static Map<Long, String> statuses() {
        // A TreeMap sorted by fid gives a fixed toString, and a status that was never set reads as
        // null.
        return DB.query(DBRoute.of("fa"), "select fid, frentsettlestatus from t_fa_lease_contract_new", rs -> {
            Map<Long, String> m = new TreeMap<>();
            while (rs.next()) {
                m.put(rs.getLong("fid"), rs.getString("frentsettlestatus"));
            }
            return m;
        });
    }

    /** Each contract's status by the rules (the data file says why), version rows by their master. */
    @Test
    void setsEachContractsStatus() {
        UpgradeResult result = Host.upgrade(SERVICE);

        assertTrue(result.isSuccess(), result.getErrorInfo());
        // Eleven rows; version row 1041 gets A, like its master 104.
        assertEquals("{101=B, 102=B, 103=B, 104=A, 105=C, 106=C, 107=B, 108=A, 109=B, 110=B, 1041=A}",
                statuses().toString());
    }

    @Test
    void failingRunReportsTheErrorAndWritesNothing() {
        // Without this table the run fails, and the error text below has to name it.
        DB.execute(DBRoute.of("fa"), "drop table t_fa_lease_pay_plan");

        UpgradeResult result = Host.upgrade(SERVICE);

        assertFalse(result.isSuccess());
        // The error text starts with this code, followed by the cause.
        assertTrue(result.getErrorInfo().startsWith("FAUPGRADE_RENTSETTLESTATUS_ERROR "), result.getErrorInfo());
        assertTrue(result.getErrorInfo().contains("t_fa_lease_pay_plan"), result.getErrorInfo());
        // Every status is still null as loaded, so the failed run wrote no contract; the second
        // statuses() call only builds the failure text.
        assertTrue(statuses().values().stream().allMatch(s -> s == null), statuses().toString());
    }
}
