/*
 * Checks the upgrade service that rewrites fmonthorigvalchg in t_fa_card_fin. Three rows are
 * written straight into the table, the service runs by class name through Host.upgrade, and the
 * column is read back keyed by fid.
 */
package kd.fi.fa.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.service.upgrade.UpgradeResult;

class FaMonthOrigvalChgUpgradeServiceTest {

    /** Opening-period rows (fbizperiodid 0) lose their month change; rows of later periods keep it. */
    @Test
    void zeroesOpeningPeriodRows() {
        Host.reset();
        Host.load("sql t_fa_card_fin fid=1 fbizperiodid=0 fmonthorigvalchg=12.5\n"
                + "sql t_fa_card_fin fid=2 fbizperiodid=0 fmonthorigvalchg=0\n"
                + "sql t_fa_card_fin fid=3 fbizperiodid=202401 fmonthorigvalchg=7\n");

        UpgradeResult result = Host.upgrade(FaMonthOrigvalChgUpgradeService.class.getName());

        assertTrue(result.isSuccess(), result.getErrorInfo());
        // A TreeMap sorts the rows by fid, so the toString below has a fixed order.
        Map<Long, String> rows = DB.query(DBRoute.of("fa"), "select fid, fmonthorigvalchg from t_fa_card_fin", rs -> {
            Map<Long, String> m = new TreeMap<>();
            while (rs.next()) {
                // stripTrailingZeros with toPlainString makes 0.00 read 0 and 7.00 read 7, with no
                // exponent form.
                m.put(rs.getLong("fid"), rs.getBigDecimal("fmonthorigvalchg").stripTrailingZeros().toPlainString());
            }
            return m;
        });
        // Row 2 was already 0, and row 3 of period 202401 keeps its 7.
        assertEquals("{1=0, 2=0, 3=7}", rows.toString());
    }
}
