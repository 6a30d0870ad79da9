package kd.fi.fa.opplugin.clear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Clear bills (save, submit, audit, unaudit) and the clear-apply audit, through the host's pipeline.
 */
class FaClearBillOpTest {

    @BeforeEach
    void load() {
        Host.reset();
        Host.loadResource("clear/clear-base.txt");
    }

    private static List<String> run(String entity, String operation, Map<String, String> options, long... ids) {
        Object[] pks = java.util.Arrays.stream(ids).boxed().toArray();
        OperationResult result = Host.run(entity, operation, pks, options);
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    private static List<String> clear(String operation, long id) {
        return run("fa_clearbill", operation, Collections.emptyMap(), id);
    }

    private static DynamicObject stored(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    private static void assertHas(List<String> messages, String part) {
        assertTrue(messages.stream().anyMatch(m -> m.contains(part)), part + " not in " + messages);
    }

    /** The two cards' state: status and quantity of the real cards, values, net values and clear period of the fin cards. */
    private static String cards() {
        DynamicObject a1 = stored(2001L, "fa_card_real");
        DynamicObject a2 = stored(2002L, "fa_card_real");
        DynamicObject f1 = stored(3001L, "fa_card_fin");
        DynamicObject f2 = stored(3002L, "fa_card_fin");
        return String.join(" ", a1.getString("bizstatus"), f1.getString("clearperiod"),
                a2.getString("bizstatus"), a2.getBigDecimal("assetamount").stripTrailingZeros().toPlainString(),
                f2.getBigDecimal("originalval").stripTrailingZeros().toPlainString(),
                f2.getBigDecimal("accumdepre").stripTrailingZeros().toPlainString(),
                f2.getBigDecimal("decval").stripTrailingZeros().toPlainString(),
                f2.getBigDecimal("preresidualval").stripTrailingZeros().toPlainString(),
                f2.getBigDecimal("networth").stripTrailingZeros().toPlainString(),
                f2.getBigDecimal("netamount").stripTrailingZeros().toPlainString());
    }

    /**
     * Save, submit, audit, unaudit of one bill. Save: clear period, numbering, master ids, the cards in clearing and
     * the clear values reset from the fin cards. Submit: checked, recalculated, submitted. Audit: the whole clear marks
     * the fin card cleared and the card deleted, the part clear takes its share off. Unaudit: the cards go back.
     */
    @Test
    void lifecycleClearsCardsAndTakesItBack() {
        Host.loadResource("clear/clear-bill.txt");
        assertEquals(List.of(), clear("save", 5001L));
        DynamicObject bill = stored(5001L, "fa_clearbill");
        assertFalse(bill.getString("billno").isEmpty());
        assertEquals(202402L, bill.getLong("clearperiod_id"));
        DynamicObject part = bill.getDynamicObjectCollection("detail_entry").get(1);
        assertEquals(2002L, part.getLong("realcardmasterid"));
        assertAmount("10", part.getBigDecimal("assetqty"));
        assertAmount("0.4", part.getBigDecimal("clearrate"));
        assertAmount("2000", part.getBigDecimal("assetvalue"));
        assertAmount("400", part.getBigDecimal("addupdepre"));
        assertAmount("40", part.getBigDecimal("decval"));
        assertAmount("100", part.getBigDecimal("preresidualval"));
        assertAmount("1560", part.getBigDecimal("netamount"));
        assertEquals("S1;originalval=5000;decval=100;preresidualval=250", part.getString("compfieldsv"));
        String inClearing = "CLEAR_ALL 0 CLEAR_PART 10 5000 1000 100 250 4000 3900";
        assertEquals(inClearing, cards());

        assertEquals(List.of(), clear("submit", 5001L));
        bill = stored(5001L, "fa_clearbill");
        assertEquals("B", bill.getString("billstatus"));
        assertAmount("1000", bill.getDynamicObjectCollection("detail_entry").get(0).getBigDecimal("assetvalue"));

        assertEquals(List.of(), clear("audit", 5001L));
        assertNotNull(stored(5001L, "fa_clearbill").getDate("auditdate"));
        assertEquals("DELETE 202402 READY 6 3000 600 60 150 2400 2340", cards());

        assertEquals(List.of(), clear("unaudit", 5001L));
        bill = stored(5001L, "fa_clearbill");
        assertEquals("A", bill.getString("billstatus"));
        assertNull(bill.getDate("auditdate"));
        assertEquals(inClearing, cards());
    }

    /** Clear-apply audit: a bill audited within the main book's period generates its clear bill; one audited after it does not. */
    @Test
    void clearApplyAuditGeneratesClearBill() {
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        Host.load(String.join("\n",
                "row bos_org id=200 number=O2 name=\"Org two\"",
                "row bd_period id=209901 number=NOW name=Now periodtype=10 begindate=" + first + " enddate=" + first.plusMonths(1).minusDays(1),
                "row fa_assetbook id=1002 number=B2 name=\"Book two\" org=200 depreuse=1 periodtype=10 curperiod=209901 basecurrency=7 ismainbook=true status=C",
                "row fa_card_real id=2103 masterid=2103 number=B001 name=Chairs org=200 assetamount=5 bizstatus=READY billstatus=C realaccountdate=2023-06-01",
                "row fa_card_fin id=3103 number=B001 org=200 realcard=2103 realcardmasterid=2103 depreuse=1 assetbook=1002 basecurrency=7 period=202401 bizperiod=202401 endperiod=99999999999 clearperiod=0 finaccountdate=2023-06-01 originalval=500 accumdepre=100 decval=0 preresidualval=25",
                "bill fa_clearapplybill id=6001 billno=SQ1 org=200 cleardate=" + first + " billstatus=B",
                "  entry clrapplybill_entry id=6101 realcard=2103 clearqty=2",
                "bill fa_clearapplybill id=6002 billno=SQ2 org=100 cleardate=2024-02-05 billstatus=B",
                "  entry clrapplybill_entry id=6102 realcard=2002 clearqty=3"));
        assertEquals(List.of(), run("fa_clearapplybill", "audit", Collections.emptyMap(), 6001L, 6002L));

        assertTrue(stored(6001L, "fa_clearapplybill").getBoolean("isgenclearbill"));
        assertFalse(stored(6002L, "fa_clearapplybill").getBoolean("isgenclearbill"));
        DynamicObjectCollection generated = QueryServiceHelper.query("fa_clearbill",
                "id,srcbill,clearsource,billstatus,detail_entry.clearqty,detail_entry.assetvalue,detail_entry.isclearall",
                new QFilter[0]);
        assertEquals(1, generated.size());
        DynamicObject row = generated.get(0);
        assertEquals(6001L, row.getLong("srcbill"));
        assertEquals("CLEARAPPLY A 0", String.join(" ", row.getString("clearsource"), row.getString("billstatus"),
                row.getString("detail_entry.isclearall")));
        assertAmount("2", row.getBigDecimal("detail_entry.clearqty"));
        assertAmount("200", row.getBigDecimal("detail_entry.assetvalue"));
        assertEquals("CLEAR_PART", stored(2103L, "fa_card_real").getString("bizstatus"));
        // the generated draft has its business-change record, as a saved clear bill has
        assertTrue(QueryServiceHelper.exists("fa_busy_chg_record", new QFilter[]{
                new QFilter("billentityname", "=", "fa_clearbill"), new QFilter("billid", "=", row.getLong("id"))}));
    }

    /** Save refuses each thing its validators check. */
    @Test
    void saveRefusesWhatItsValidatorsCheck() {
        Host.loadResource("clear/clear-rules.txt");
        assertEquals(List.of("清理单的分录为空。"), clear("save", 5002L));
        assertEquals(List.of("财务卡片数据已发生变化，请重新制单"), clear("save", 5003L));
        assertHas(clear("save", 5004L), "第1行，资产编码：A001，Accounting use，业务日期不能小于启用日期。");
        List<String> addPeriod = clear("save", 5005L);
        assertHas(addPeriod, "资产编码：A003，Accounting use，卡片新增当期不能做部分清理。");
        assertHas(addPeriod, "资产编码[A003]在本期折旧后调整了原值、累计折旧或减值准备");
        assertHas(clear("save", 5006L), "记账日期不在多个账簿当前期间的日期范围内。");
        assertHas(clear("save", 5007L), "资产编码[A005]存在未完成的业务[BG001]");
        assertHas(clear("save", 5008L), "资产编码：A004，租赁合同生成的卡片只能由租赁合同业务处理");
        List<String> a002 = clear("save", 5009L);
        assertHas(a002, "资产编码[A002]本期做了折旧调整，业务日期只能在当期期间");
        assertHas(a002, "资产编码[A002]清理的业务日期不能早于该卡片最近一次合并单记账日期所在期间的第一天。");
        assertHas(a002, "资产编码[A002]当期存在折旧调整后的减值业务，不允许做清理。");
        assertHas(a002, "资产：A002存在未生成变更单的变更申请单。");
        assertEquals(List.of("资产编码[A001]存在未完成的业务[QL010]，请先完成该业务。"), clear("save", 5021L));
        assertHas(clear("save", 5022L), "资产编码[A006]当期存在折旧调整后的减值业务，不允许做清理。");
        List<String> noDate = clear("save", 5023L);
        assertHas(noDate, "第1行，资产编码：A002，Accounting use，业务日期不能为空。");
        // the validators after the business-date checks still run
        assertHas(noDate, "资产：A002存在未生成变更单的变更申请单。");
        assertEquals("READY", stored(2001L, "fa_card_real").getString("bizstatus"));
    }

    /** Submit refuses a busy card, a quantity above the card's, a stale quantity, a second clear that day and a restart bill. */
    @Test
    void submitRefusesWhatItsValidatorsCheck() {
        Host.loadResource("clear/clear-rules.txt");
        List<String> busy = clear("submit", 5011L);
        assertHas(busy, "资产编码[A005]存在未完成的业务[BG001]");
        assertHas(busy, "卡片“A005”正在做别的业务，请检查。");
        assertHas(clear("submit", 5012L), "第1行，资产编码：A002，Accounting use，清理数量不能大于资产数量。");
        List<String> stale = clear("submit", 5013L);
        assertHas(stale, "卡片[A002]清理前资产数量[8]与实物卡片的数量[10]不一致");
        assertHas(stale, "该卡片已经在当期做过清理，同期限制做多次清理。");
        assertHas(clear("submit", 5014L), "资产编码：A001，清理当期存在重启单。");
    }

    /** Audit refuses a date outside the book's period and a stale comparison value; a voucher on the period's summary blocks unless the summary may span periods. */
    @Test
    void auditRefusesDateVoucherAndStaleValues() {
        Host.loadResource("clear/clear-rules.txt");
        assertEquals(List.of("记账日期不在账簿当前期间:Main book"), clear("audit", 5015L));
        assertEquals(List.of("卡片[A001]清理前原值[900]与财务卡片的原值[1000]不一致，请核对是否做了其他业务；"), clear("audit", 5016L));
        Host.load("row ai_daptracker id=8101 sourcebillid=8001");
        assertHas(clear("audit", 5016L), "当期或后续期间折旧汇总已生成凭证，操作失败。");
        Host.load("row fa_systemparam id=8102 org=100 param=enable_sum_mutil_voucher value=true");
        assertEquals(1, clear("audit", 5016L).size());
    }

    /** Unaudit refuses bills made by other businesses, a busy card, a disposal, a restart and later business; an option lets a merge's bill through. */
    @Test
    void unauditRefusesWhatItsValidatorsCheck() {
        Host.loadResource("clear/clear-rules.txt");
        assertEquals(List.of("资产合并产生的清理单不允许反审核！"), clear("unaudit", 5017L));
        assertEquals(List.of("该清理单是由调拨产生，不能反审核。"), clear("unaudit", 5019L));
        assertHas(clear("unaudit", 5020L), "资产编码[A005]存在未完成业务,不允许反审核");
        Host.load("row fa_disposal id=8201 billno=CZ001\n  entry detail id=8211 clearbill=5281");
        assertEquals(List.of("单据已生成处置单，不能反审核。"), clear("unaudit", 5018L));
        Host.load("row fa_clearrestartbill id=8301 billno=QC001\n  entry detail_entry id=8311 clearBillId=5018");
        assertEquals(List.of("该清理单已被清理重启单引用，不能反审核。"), clear("unaudit", 5018L));
        Host.load("row fa_busy_chg_record id=8401 billid=8402 billno=BG003 billentityname=fa_change_dept billstatus=C isdelete=false busydate=2024-02-20\n  entry entryentity id=8411 realcardmasterid=2002");
        assertEquals(List.of("卡片存在后续业务[BG003]，请先反审核后续业务。"), clear("unaudit", 5018L));

        assertEquals(List.of(), run("fa_clearbill", "unaudit", Map.of("unAuditFromMerge", "true"), 5017L));
        assertEquals("CLEAR_ALL", stored(2001L, "fa_card_real").getString("bizstatus"));
    }

    /** The clear-apply audit refuses a future card, part of a single card, nothing to clear and more than the card has. */
    @Test
    void clearApplyAuditRefusesItsRows() {
        Host.loadResource("clear/clear-rules.txt");
        assertEquals(List.of("第1行,存在后续业务或者是未来期间入账的卡片，不可做当前业务。",
                "第2行,资产已做变更或拆分业务，需要重新提交清理申请。",
                "第3行,清理数量不能小于等于零。",
                "第4行,清理数量不能大于资产数量。"), run("fa_clearapplybill", "audit", Collections.emptyMap(), 6003L));
        assertNull(stored(6003L, "fa_clearapplybill"));
    }

    /** The change-apply lock, registered for a fin card's unaudit: a card with a change apply not yet made into a change bill. */
    @Test
    void changeApplyLocksFinCardUnaudit() {
        Host.loadResource("clear/clear-rules.txt");
        assertEquals(List.of("资产：A002存在未生成变更单的变更申请单。"),
                run("fa_card_fin", "unaudit", Collections.emptyMap(), 3002L));
    }
}
