/*
 * Drives the fixed-asset close jobs end to end through Host. Each test resets the host, loads
 * close/base.txt and then its own data file, runs an operation by entity, operation key and ids,
 * and checks the OperationResult messages. It also reads back what BusinessDataServiceHelper,
 * QueryServiceHelper or a direct SQL query now find in storage. The helpers share no state of
 * their own, only what Host holds. Messages are matched by a part of their text, so a message may
 * carry more than the part checked.
 */
package kd.fi.fa.opplugin.close;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.pclock.FaMutexLocks;

/**
 * Dispatch submit, disposal, drawback unaudit, period close and reverse close through the host's
 * pipeline, and the lease push-card close check. Data: close/base.txt plus one file a job.
 */
class CloseJobsTest {

    /**
     * A row for book 1001, the same id the base data uses, whose current period 202404 has no
     * period after it. Loaded after close.txt, it moves the book there, so close has nowhere to go
     * and unclose can step back from it.
     */
    private static final String BOOK_AT_LAST_PERIOD = "row fa_assetbook id=1001 number=B1 name=\"Main book\" org=100 depreuse=1"
            + " periodtype=10 curperiod=202404 startperiod=202401 basecurrency=7 ismainbook=true status=C";

    @BeforeEach
    void load() {
        // Drops whatever the previous test loaded or ran, so each test starts from base.txt alone.
        Host.reset();
        Host.loadResource("close/base.txt");
    }

    /**
     * The long varargs are boxed because Host.run takes Object ids, and no options are passed; the
     * period close test that needs an option calls Host.run itself.
     */
    private static OperationResult run(String entity, String operation, long... ids) {
        return Host.run(entity, operation, Arrays.stream(ids).boxed().toArray(), Collections.emptyMap());
    }

    /**
     * Flattens the error and validation entries of every bill into plain message texts, in the
     * order the result gives them.
     */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * Passes when any message contains the part; on failure the text lists all messages, to show
     * what came instead.
     */
    private static void assertHas(OperationResult result, String part) {
        assertTrue(messages(result).stream().anyMatch(m -> m.contains(part)), part + " not in " + messages(result));
    }

    /**
     * Reloads from storage so checks see what the operation saved; a deleted bill reads back as
     * null, which the drawback test relies on.
     */
    private static DynamicObject stored(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Compares with compareTo so scale is ignored: "150" matches 150.00.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void dispatchSubmitFillsEntriesFromTheFinCardOfThePeriod() {
        Host.loadResource("close/dispatch.txt");
        assertTrue(run("fa_dispatch", "submit", 8001).isSuccess());
        // Entries are read in stored order: index 0 is A001, 1 is A002, 2 is A003.
        List<DynamicObject> rows = stored(8001, "fa_dispatch").getDynamicObjectCollection("dispatchentry");
        // A001: version of 2024-01, two periods (01, 02) predicted: 610 x 2 / 50 = 24.40
        assertAmount("1000", rows.get(0).getBigDecimal("originalval"));
        // 324.40 is the version's 300 plus the 24.40 predicted above, and networth follows as 1000
        // - 324.40 = 675.60.
        assertAmount("324.40", rows.get(0).getBigDecimal("totaldepre"));
        assertAmount("675.60", rows.get(0).getBigDecimal("networth"));
        // netamount sits 50 below networth in this data: 675.60 - 50 = 625.60.
        assertAmount("625.60", rows.get(0).getBigDecimal("netamount"));
        // A002: audited adjustment in 2024-03, the version of that period as it is
        assertAmount("150", rows.get(1).getBigDecimal("totaldepre"));
        assertAmount("1850", rows.get(1).getBigDecimal("netamount"));
        // A003: no fin card in 2024-03, the entry keeps its values
        assertAmount("9", rows.get(2).getBigDecimal("originalval"));
        assertAmount("1", rows.get(2).getBigDecimal("totaldepre"));

        // Bill 8002's A001 has a change apply that produced no change bill yet, and submit must
        // refuse it for that.
        Host.loadResource("close/dispatch-held.txt");
        OperationResult held = run("fa_dispatch", "submit", 8002);
        assertFalse(held.isSuccess());
        assertHas(held, "A001存在未生成变更单的变更申请单");
    }

    /**
     * Disposal submit refuses a missing main book, a late clear date and merge-made clear bills; the one
     * that passes locks its clear-detail rows for the operation only. The one direct lock in the tests:
     * another operation holding a row is stood for by FaMutexLocks, as no run can hold it during another.
     */
    @Test
    void disposalSubmitChecksAndLocksItsClearDetailRows() {
        Host.loadResource("close/disposal.txt");
        // A lock owner distinct from anything the operation uses, standing in for a second
        // operation.
        Object other = new Object();
        // 5003 pairs QL001 with A002, a card CZ001 does not dispose of: not its row
        assertTrue(FaMutexLocks.tryLock(List.of("fa_cleardetail_base#5003"), other, "fa_disposal audit").isEmpty());
        // Four bills in one run; each refused bill reports on its own while 6001 alone goes
        // through.
        OperationResult result = run("fa_disposal", "submit", 6001, 6002, 6003, 6004);
        assertEquals(List.of(6001L), result.getSuccessPkIds());
        assertHas(result, "清理单[QL002]由合并单产生");
        assertHas(result, "分录第1行：资产清理业务日期不能大于");
        assertHas(result, "核算组织【Org two】对应的主账簿不存在");
        // Exactly the three messages above and nothing for 6001.
        assertEquals(3, messages(result).size());
        assertEquals("B", stored(6001, "fa_disposal").getString("billstatus"));
        // released when the operation ended; while another operation holds it, the disposal is refused
        assertTrue(FaMutexLocks.tryLock(List.of("fa_cleardetail_base#5001"), other, "fa_disposal audit").isEmpty());
        OperationResult refused = run("fa_disposal", "audit", 6001);
        // Released before the asserts, so a failing assert cannot leave these keys held for later
        // tests.
        FaMutexLocks.unlock(List.of("fa_cleardetail_base#5001", "fa_cleardetail_base#5003"), other);
        assertFalse(refused.isSuccess());
        assertHas(refused, "A001");
        // The refused audit changed nothing: the status is still the submitted B.
        assertEquals("B", stored(6001, "fa_disposal").getString("billstatus"));
    }

    @Test
    void drawbackUnauditDeletesItsChangeBillsAndTakesTheCardsBack() {
        Host.loadResource("close/drawback.txt");
        assertTrue(run("fa_asset_drawback", "unaudit", 5601).isSuccess());
        assertNull(stored(5701, "fa_change_dept"));
        assertTrue(stored(5801, "fa_busy_chg_record").getBoolean("isdelete"));
        assertEquals("DRAWBACKING", stored(2001, "fa_card_real").getString("bizstatus"));
        assertEquals("A", stored(5601, "fa_asset_drawback").getString("billstatus"));
        // The BOTP tracker is read straight from the sys route; after the unaudit only link row 2
        // remains.
        List<Long> links = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet("links", DBRoute.of("sys"), "SELECT fid FROM t_botp_billtracker")) {
            rows.forEach(row -> links.add(row.getLong("fid")));
        }
        assertEquals(List.of(2L), links);

        // 5602's change bill BG002 is audited, so its unaudit is refused. The checks after it show
        // the whole bill left as it was: change bill kept, status C, card still READY.
        OperationResult refused = run("fa_asset_drawback", "unaudit", 5602);
        assertFalse(refused.isSuccess());
        assertHas(refused, "资产变更单【BG002】已审核，不能删除");
        assertNotNull(stored(5702, "fa_change_dept"));
        assertEquals("C", stored(5602, "fa_asset_drawback").getString("billstatus"));
        assertEquals("READY", stored(2002, "fa_card_real").getString("bizstatus"));
    }

    @Test
    void periodCloseMovesTheBookOnAndDoesItsFollowUps() {
        Host.loadResource("close/close.txt");
        // Calls Host.run directly because this close needs the closeCacheKey option, which the run
        // helper does not pass.
        assertTrue(Host.run("fa_periodclosebill", "close", new Object[]{9001L}, Map.of("closeCacheKey", "center")).isSuccess());
        // Book and lease initialisation both move to 202403, so the period closed is 202402,
        // matching the log's period name.
        assertEquals(202403L, stored(1001, "fa_assetbook").getLong("curperiod_id"));
        assertEquals(202403L, stored(9101, "fa_lease_init").getLong("curperiod_id"));
        DynamicObject log = QueryServiceHelper.queryOne("fa_operation_log", "status,periodname", new QFilter[0]);
        assertEquals("SUCCESS", log.getString("status"));
        assertEquals("2024-02", log.getString("periodname"));
        // The clear bill the close generated from apply bill 9201; its id is needed for the
        // busy-record check below.
        long generated = QueryServiceHelper.queryOne("fa_clearbill", "id", new QFilter[]{new QFilter("srcbill", "=", 9201L)}).getLong("id");
        assertTrue(stored(9201, "fa_clearapplybill").getBoolean("isgenclearbill"));
        // Apply bill 9202 produced no clear bill, so its flag stays false.
        assertFalse(stored(9202, "fa_clearapplybill").getBoolean("isgenclearbill"));
        assertNull(stored(9251, "fa_bizctr"));
        // the old deleted record is gone; the generated clear bill has its record like a saved one
        Set<Long> busyRecordBills = QueryServiceHelper.query("fa_busy_chg_record", "billid", new QFilter[0]).stream()
                .map(v -> v.getLong("billid")).collect(Collectors.toSet());
        // Bills 2 and 3 keep their records from the data. The exact set rules out both a leftover
        // deleted record and a missing one for the generated bill.
        assertEquals(Set.of(2L, 3L, generated), busyRecordBills);
    }

    @Test
    void periodCloseFailsAsAnError() {
        Host.loadResource("close/close.txt");
        Host.load(BOOK_AT_LAST_PERIOD);
        // With book 1001 at 202404, close has no later period to move to.
        OperationResult last = run("fa_periodclosebill", "close", 9001);
        assertFalse(last.isSuccess());
        assertHas(last, "期间【2024-04】之后没有期间");
        // The failed close leaves the book's period where it was.
        assertEquals(202404L, stored(1001, "fa_assetbook").getLong("curperiod_id"));
    }

    @Test
    void reverseCloseReopensPeriodByPeriodBackToTheChosenOne() {
        Host.loadResource("close/close.txt");
        // 9004 picks a period after the book's current one in close.txt.
        assertHas(run("fa_periodclosebill", "unclose", 9004), "选择期间大于当前期间");
        Host.load(BOOK_AT_LAST_PERIOD);
        // From here on the book is at 202404, and 9003 picks a period before the start period
        // 202401.
        assertHas(run("fa_periodclosebill", "unclose", 9003), "选择期间小于启用期间");
        assertEquals(202404L, stored(1001, "fa_assetbook").getLong("curperiod_id"));
        // 9002 takes the book from 202404 back to the start period 202401, reopening the periods
        // in between.
        assertTrue(run("fa_periodclosebill", "unclose", 9002).isSuccess());
        assertEquals(202401L, stored(1001, "fa_assetbook").getLong("curperiod_id"));
        // A second unclose at the start period is refused, since nothing before it can be
        // reopened.
        assertHas(run("fa_periodclosebill", "unclose", 9002), "当前期间为启用期间");
    }

    @Test
    void leasePushCardCheckListsContractsWithoutAuditedFinCards() {
        Host.loadResource("close/lease.txt");
        // The check is named by class and run by Host.closeCheck with org 100, a period id and
        // that period's end date.
        String check = "kd.fi.fa.opplugin.MonthClose.LeaseContractPushCardCheck";
        // the lease initialisation starts after 2023-12
        assertTrue(Host.closeCheck(check, 100L, 202312L, Date.valueOf("2023-12-31")).getIsSuccess());
        CheckResult result = Host.closeCheck(check, 100L, 202402L, Date.valueOf("2024-02-29"));
        assertFalse(result.getIsSuccess());
        assertEquals(List.of("存在3张合同还未生成审核财务卡片。"), result.getMessages());
        assertEquals("fa_lease_contract", result.getOnlineViewId());
        // LC1 unaudited, LC2 still to create cards, LC4 without a fin card
        Set<String> ids = Set.of(result.getOnlineQueryParams().replaceAll("[^0-9,]", "").split(","));
        assertEquals(Set.of("9401", "9402", "9404"), ids);
    }
}
