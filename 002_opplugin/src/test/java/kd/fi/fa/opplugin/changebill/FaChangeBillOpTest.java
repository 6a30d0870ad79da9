package kd.fi.fa.opplugin.changebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Change bills (fa_change_dept): save with its busy-change records, the audit and unaudit checks,
 * generate voucher, and the convert into a change bill, through the host.
 */
class FaChangeBillOpTest {

    @BeforeEach
    void load() {
        Host.reset();
        Host.loadResource("changebill/base.txt");
    }

    private static OperationResult run(String operation, Map<String, String> options, long... ids) {
        return Host.run("fa_change_dept", operation, Arrays.stream(ids).boxed().toArray(), options);
    }

    /** Every message of the run, by bill id (0 for messages that name no bill). */
    private static Map<Long, String> messages(OperationResult result) {
        Map<Long, String> byBill = new TreeMap<>();
        List<OperateErrorInfo> infos = result.getValidateResult().getAllErrorInfo();
        for (OperateErrorInfo info : infos) {
            long pk = info.getPkValue() == null ? 0L : Long.parseLong(info.getPkValue().toString());
            byBill.merge(pk, info.getMessage().trim(), (a, b) -> a + " | " + b);
        }
        if (result.getMessage() != null) {
            byBill.merge(0L, result.getMessage(), (a, b) -> a + " | " + b);
        }
        return byBill;
    }

    private static DynamicObject busyRecord(long billId) {
        DynamicObject[] records = BusinessDataServiceHelper.load("fa_busy_chg_record",
                "billid,billno,billentityname,billstatus,org,depreuse,period,busydate,billauditdate,isdelete,entryentity.realcardmasterid",
                new QFilter[]{new QFilter("billid", "=", billId)});
        assertEquals(1, records.length);
        return records[0];
    }

    private static String cardStatus(long cardId) {
        return BusinessDataServiceHelper.loadSingle(cardId, "fa_card_real").getString("bizstatus");
    }

    /** Save: change type detail, master ids, card status and the busy record; the record follows audit, unaudit and delete. */
    @Test
    void saveWritesBusyRecordThatFollowsTheBill() {
        Host.loadResource("changebill/save.txt");
        assertEquals(Map.of(), messages(run("save", null, 5001L)));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(5001L, "fa_change_dept");
        assertEquals("2", bill.getString("chtypedetail"));
        assertEquals(2001L, bill.getDynamicObjectCollection("fieldentry").get(0).getLong("realcardmasterid"));
        assertEquals("CHG", cardStatus(2001L));
        DynamicObject record = busyRecord(5001L);
        assertEquals("fa_change_dept CB001 A 10 2402 2024-02-10 false", String.join(" ", record.getString("billentityname"),
                record.getString("billno"), record.getString("billstatus"), record.getString("depreuse_id"),
                record.getString("period_id"), record.getString("busydate"), record.getString("isdelete")));
        assertEquals(2001L, record.getDynamicObjectCollection("entryentity").get(0).getLong("realcardmasterid"));

        assertEquals(Map.of(), messages(run("audit", null, 5001L)));
        assertEquals("C", busyRecord(5001L).getString("billstatus"));
        assertNotNull(busyRecord(5001L).getDate("billauditdate"));

        // no operation of the first commit applies an audited change to the card: give it back, with the new value
        DynamicObject card = BusinessDataServiceHelper.loadSingle(2001L, "fa_card_real");
        card.set("bizstatus", "READY");
        DynamicObject fin = BusinessDataServiceHelper.loadSingle(3001L, "fa_card_fin");
        fin.set("originalval", new BigDecimal("1200"));
        SaveServiceHelper.save(new DynamicObject[]{card});
        SaveServiceHelper.save(new DynamicObject[]{fin});
        Host.load("bill fa_change_dept id=5001"); // the stored bill, which reads the cards anew
        assertEquals(Map.of(), messages(run("unaudit", null, 5001L)));
        assertEquals("A", busyRecord(5001L).getString("billstatus"));
        assertNull(busyRecord(5001L).getDate("billauditdate"));

        assertEquals(Map.of(), messages(run("delete", null, 5001L)));
        assertTrue(busyRecord(5001L).getBoolean("isdelete"));
    }

    /** Re-saved as a department change, which no book's record holds, the bill keeps no live busy record. */
    @Test
    void resaveThatMapsNoCardDropsTheBusyRecord() {
        Host.loadResource("changebill/save.txt");
        assertEquals(Map.of(), messages(run("save", null, 5001L)));
        Host.load("bill fa_change_dept id=5001 changetype=510\n"
                + "  entry fieldentry id=5011 depreuse1=0 field=fa_card_real.headusedept beforevalue=301 aftervalue=302\n");
        assertEquals(Map.of(), messages(run("save", null, 5001L)));
        assertEquals(0, BusinessDataServiceHelper.load("fa_busy_chg_record", "billid", new QFilter[]{
                new QFilter("billid", "=", 5001L), new QFilter("isdelete", "=", Boolean.FALSE)}).length);
    }

    /** Each save validator refuses its case; a card that another unfinished bill holds stops the save. */
    @Test
    void saveRefusesWhatItsValidatorsCheck() {
        Host.loadResource("changebill/save-refused.txt");
        Map<Long, String> messages = messages(run("save", null, 5101L, 5102L, 5103L, 5104L, 5105L, 5106L, 5107L, 5108L, 5109L));
        assertEquals("资产编码：A001，录入的变更后的值的精度应小于等于单位精度0。", messages.get(5101L));
        assertEquals("记账日期不在账簿当前期间:Main book,Tax book", messages.get(5102L));
        assertEquals("资产编码：A003的originalval字段只能通过租赁变更进行变更。", messages.get(5103L));
        assertEquals("变更前后的值没有变化。", messages.get(5104L));
        assertEquals("1张实物卡片在记账日期所在期间没有财务卡片：A004。", messages.get(5105L));
        assertEquals("资产编码为【A005】的实物卡片建卡方式是【数据资产】，不支持变更【启用日期】。", messages.get(5106L));
        assertEquals("卡片[A001]信息已经发生变化，请重新制单。", messages.get(5107L));
        assertEquals("主账簿变动存在必录字段使用部门变更为空，所在行号：1。 | 主账簿变动卡片需计提，预计使用期间数不允许变更为空，所在行号：1。",
                messages.get(5108L));
        assertEquals("下列卡片编码：A002 不允许做未来适用到最近的拆分单记账日期之前的变更。", messages.get(5109L));
        assertEquals(9, messages.size());

        Host.loadResource("changebill/save.txt");
        Host.loadResource("changebill/held.txt");
        assertEquals(Map.of(0L, "资产编码[A001]存在未完成的业务[QL001]，请先完成该业务。"), messages(run("save", null, 5001L)));
        assertEquals("READY", cardStatus(2001L));
    }

    /** Future real changes (save, then submit, which does the save's work): the org must be listed, start date and use status are excluded, and vouchered or pending future bills block. */
    @Test
    void saveChecksFutureRealChanges() {
        Host.loadResource("changebill/feature.txt");
        Map<Long, String> messages = messages(run("save", null, 5801L, 5802L));
        assertEquals("记账日期在未来期间，系统参数\"未来实物业务\"未开启，不支持做未来实物业务。", messages.get(5801L));
        assertEquals("卡片在未来实物业务变更单[CB701]已生成凭证。 | 卡片编码[A002]存在未来实物业务，开启\"未来实物业务\"相应参数或删除未来实物业务。",
                messages.get(5802L));

        Host.load("row fa_billparam id=7103 org=100 param=FUTURE_CHANG_ORGIDS value=100");
        assertEquals(Map.of(5803L, "未来实物变更不能包含启用日期、使用状态两个变更项。"), messages(run("submit", null, 5801L, 5803L)));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(5801L, "fa_change_dept").getString("chtypedetail"));
    }

    /** Audit: a depreciation adjustment, a dispatched card dated before its fin period, and a voucher on the period's summary. */
    @Test
    void auditRefusesWhatItsValidatorChecks() {
        Host.loadResource("changebill/audit.txt");
        Map<Long, String> messages = messages(run("audit", null, 5201L, 5203L));
        assertEquals("本期已存在折旧调整，不允许做影响折旧的变更。", messages.get(5201L));
        assertEquals("调拨生成的卡片做未来适用变更时，业务日期对应期间不得早于财务入账日期对应期间。", messages.get(5203L));

        Host.loadResource("changebill/voucher.txt");
        assertEquals(Map.of(5202L, "后续期间折旧汇总已生成凭证，操作失败。 | 审核的变更单存在当期折旧汇总已生成凭证，不允许做影响折旧以及分摊维度的变更。"),
                messages(run("audit", null, 5202L)));
    }

    /** Audit: a vouchered summary refuses only the bill with a depreciation item that reaches its period, each row by its own date; a date with no period passes. */
    @Test
    void auditRefusesVoucheredSummaryPerBill() {
        Host.loadResource("changebill/summary.txt");
        assertEquals(Map.of(5205L, "审核的变更单存在当期折旧汇总已生成凭证，不允许做影响折旧以及分摊维度的变更。"),
                messages(run("audit", null, 5204L, 5205L, 5206L, 5207L)));
    }

    /** Unaudit: self-service source (unless allowed), a card in another business, a later bill, a card value changed since, a voucher. */
    @Test
    void unauditRefusesWhatItsValidatorChecks() {
        Host.loadResource("changebill/unaudit.txt");
        Map<Long, String> messages = messages(run("unaudit", null, 5301L, 5302L, 5303L, 5304L));
        assertEquals("变更单反审核失败，人人资产端生成的变更单不允许反审核。", messages.get(5301L));
        assertEquals("资产编码[A007]存在未完成业务,不允许反审核，请执行完未完成业务后再试。", messages.get(5302L));
        assertEquals("资产编码[A001]存在后续业务[CB999]，不允许反审核，请先处理后续业务。", messages.get(5303L));
        assertEquals("资产编码[A010]属性[originalval]变更后值：1200与卡片中的值：1300不一致，请核对是否做了其它业务。", messages.get(5304L));

        Host.loadResource("changebill/voucher.txt");
        assertEquals(Map.of(5301L, "后续期间折旧汇总已生成凭证，操作失败。"),
                messages(run("unaudit", Map.of("allowDeleteAssetChange", "true"), 5301L)));
    }

    /** Generate voucher: fin rows get their snapshot per book; a period without the fin card gets its message. */
    @Test
    void genVoucherFillsFinSnapshots() {
        Host.loadResource("changebill/genvoucher.txt");
        assertEquals(Map.of(5402L, "实物卡片不存在记账日期对应期间的财务卡片，请先结账到对应期间。"),
                messages(run("genvoucher", null, 5401L, 5402L)));
        DynamicObjectCollection finRows = BusinessDataServiceHelper.loadSingle(5401L, "fa_change_dept")
                .getDynamicObjectCollection("realentry").get(0).getDynamicObjectCollection("finentry");
        for (DynamicObject fin : finRows) {
            DynamicObject snapshot = fin.getDynamicObject("bf_fin_info");
            assertEquals(fin.getLong("fincard_id"), snapshot.getLong("fincard_id"));
            assertEquals(0, snapshot.getBigDecimal("originalval").compareTo(new java.math.BigDecimal("1000")));
            assertEquals(snapshot.getPkValue(), fin.getDynamicObject("af_fin_info").getPkValue());
        }
        assertEquals(2, finRows.size());
    }

    /** Convert: change items from the type, the change date in the main book's period, field and real rows per book, the adjust flag from the items. */
    @Test
    void convertBuildsChangeBillFromApplyAndDrawback() {
        Host.loadResource("changebill/convert.txt");
        DynamicObject bill = Host.convert("fa_change_apply", "fa_change_dept", new Object[]{5501L})[0];
        assertEquals(Collections.singletonList(401L), bill.getDynamicObjectCollection("changeitem").stream()
                .map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList()));
        assertEquals("2024-02-12", new java.text.SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("changedate")));
        DynamicObject field = bill.getDynamicObjectCollection("fieldentry").get(0);
        assertEquals("fa_card_fin.originalval 1000 1500 3001 10 2024-02-01", String.join(" ", field.getString("field"),
                field.getString("beforevalue"), field.getString("aftervalue"), field.getString("fincard1_id"),
                field.getString("depreuse1_id"), field.getString("bizdate1")));
        DynamicObject real = bill.getDynamicObjectCollection("realentry").get(0);
        assertEquals("[3001, 3011]", real.getDynamicObjectCollection("finentry").stream()
                .map(v -> v.getLong("fincard_id")).sorted().collect(Collectors.toList()).toString());

        DynamicObject fromDrawback = Host.convert("fa_asset_drawback", "fa_change_dept", new Object[]{5601L})[0];
        DynamicObject deptRow = fromDrawback.getDynamicObjectCollection("fieldentry").get(0);
        assertEquals("fa_card_real.headusedept 301 302", String.join(" ", deptRow.getString("field"),
                deptRow.getString("beforevalue"), deptRow.getString("aftervalue")));

        // the use status item makes the rows adjust depreciation, whatever the start date item says
        DynamicObject fromStatus = Host.convert("fa_asset_drawback", "fa_change_dept", new Object[]{5602L})[0];
        assertEquals("[1, 1]", fromStatus.getDynamicObjectCollection("fieldentry").stream()
                .map(v -> v.getString("isadjustdepre1")).collect(Collectors.toList()).toString());
    }
}
