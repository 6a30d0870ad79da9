/*
 * Runs operations of fa_assetsplitbill through Host against the split data file and checks the
 * messages returned and the bill saved afterward. Each test starts from a reset store. run gives
 * the text of every error and validation message, so an empty list means the operation passed, and
 * an exact list fixes both the checks that fire and their order. Rows added with Host.load supply
 * the business records, code rules, vouchers or references that make a bill pass or fail.
 */
package kd.fi.fa.opplugin.split;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FaSplitBillValidatorTest {

    @BeforeEach
    void load() {
        // Resetting keeps bill statuses and rows written by an earlier test out of this one.
        Host.reset();
        Host.loadResource("split/split.txt");
    }

    private static List<String> run(String operation, long billId) {
        // The bill id is the only selected primary key, and no option variables are passed.
        OperationResult result = Host.run("fa_assetsplitbill", operation, new Object[]{billId}, Collections.emptyMap());
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    private static void assertHas(List<String> messages, String part) {
        // The part only has to appear inside some message, so text around it does not matter.
        assertTrue(messages.stream().anyMatch(m -> m.contains(part)), part + " not in " + messages);
    }

    /** Submit of a split that adds up: no message, the rows get their net worth and net amount. */
    @Test
    void submitPassesAndComputesNetValues() {
        // An empty list: no check of the submit raised anything.
        assertEquals(List.of(), run("submit", 6001L));

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(6001L, "fa_assetsplitbill");
        assertEquals("B", bill.getString("billstatus"));
        DynamicObject row = bill.getDynamicObjectCollection("assetsplitentry").get(0)
                .getDynamicObjectCollection("subassetsplitentry").get(1);
        // compareTo, so a stored 270.00 equals 270 whatever its scale.
        assertEquals(0, row.getBigDecimal("aft_networth").compareTo(new java.math.BigDecimal("270")));
        assertEquals(0, row.getBigDecimal("aft_netamount").compareTo(new java.math.BigDecimal("270")));
    }

    /** Submit refuses business of the period, rows that do not add up, no card, a card of another org or held by another bill. */
    @Test
    void submitRefusesBusinessOfThePeriodAndBadRows() {
        List<String> messages = run("submit", 6002L);
        assertHas(messages, "工作量维护业务[ C102 ],清理业务[ QL201 ],变更业务[ BG201 ],折旧调整业务[ TZ201 ]");
        assertHas(messages, "拆分后卡片数量和拆分卡片数量不一致");
        assertHas(messages, "第1行数量必须大于0");
        assertHas(messages, "第1行累计折旧不能小于0");
        assertHas(messages, "第1行净额小于残值");
        assertHas(messages, "第1行本年累计折旧值不等于0");
        assertHas(messages, "拆分前后的资产数量不一致");
        assertHas(messages, "拆分前后的资产原值不一致");
        assertHas(messages, "拆分前后的累计折旧不一致");
        // Nine fragments are asserted above, and the count of nine fails the test if any further
        // check fires.
        assertEquals(9, messages.size(), messages.toString());

        // (the restart-bill check of the same submit reads the missing card and fails on it too)
        assertHas(run("submit", 6003L), "请填写被拆分卡片。");
        // An exact list: these three messages, in this order, and nothing else.
        assertEquals(List.of("核算组织[O1]不存在卡片编码[C103]。", "拆分日期不在账簿当前期间：Main book。", "拆分前的卡片不能为空。"),
                run("submit", 6004L));

        // An unfinished change record (status A) on card master 2101 turns bill 6001, which passed
        // before, into a refusal that names C101.
        Host.load("row fa_busy_chg_record id=7101 billid=9101 billno=BG301 billentityname=fa_change_dept billstatus=A org=100 isdelete=false\n"
                + "  entry entryentity id=71011 realcardmasterid=2101\n");
        // Only this message, so the added record alone causes the refusal.
        assertEquals(List.of("资产编码[C101]存在未完成的业务[BG301]，请先完成该业务。"), run("submit", 6001L));
    }

    /** The restart-bill and workload checks of the submit. */
    @Test
    void submitRefusesRestartBillAndBadWorkloadFields() {
        assertHas(run("submit", 6005L), "资产编码：C105，拆分当期存在重启单。");

        // An exact list: the two workload messages, row 2 before row 3, and nothing else.
        assertEquals(List.of("折旧用途：Main use，拆分后卡片第2行：预计使用期间数必须是大于0的整数。",
                "折旧用途：Main use，拆分后卡片第3行：预计总工作量的精度不能超过工作量单位的精度2。"), run("submit", 6006L));
    }

    /** Audit: generated codes need the card code rules; a bill made on data changed since is refused. */
    @Test
    void auditChecksCodeRulesAndStaleData() {
        // Without bos_coderule rows for fa_card_real, the audit gives one message per missing
        // rule, the billno rule before the number rule.
        assertEquals(List.of("实物卡片卡片编号编码规则不存在，请先维护编码规则。", "实物卡片资产编码编码规则不存在，请先维护编码规则。"),
                run("audit", 6007L));
        // Rules for the billno field and, for org 100, the number field; the same bill 6007 is
        // then audited again after its refusal.
        Host.load("row bos_coderule id=9501 bizobject=fa_card_real field=billno enable=true\n"
                + "row bos_coderule id=9502 bizobject=fa_card_real field=number org=100 enable=true\n");
        assertEquals(List.of(), run("audit", 6007L));

        // The stale-data checks have to fire all seven, in this order: period, unit, quantity,
        // then four fin card values.
        assertEquals(List.of("账簿当前期间与拆分单期间发生变化，请重新制单。", "实物卡片计量单位发生变化，请重新制单。",
                "实物卡片资产数量发生变化，请重新制单。", "财务卡片资产原值发生变化，请重新制单。", "财务卡片原币金额发生变化，请重新制单。",
                "财务卡片减值准备发生变化，请重新制单。", "财务卡片预计净残值发生变化，请重新制单。"), run("audit", 6008L));
    }

    /** Unaudit of an untouched split passes; a split of an earlier period, vouchers, later business and references are refused. */
    @Test
    void unauditRefusesWhatHappenedSinceTheSplit() {
        assertEquals(List.of(), run("unaudit", 6010L));
        // The unaudit saves the bill back in status A.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(6010L, "fa_assetsplitbill").getString("billstatus"));

        assertEquals(List.of("拆分日期不在账簿当前期间:Main book。"), run("unaudit", 6011L));

        // The split rows of 6013 no longer match the cards: quantity 1 against 2, and value 300
        // against 250.
        List<String> changed = run("unaudit", 6013L);
        assertHas(changed, "拆分后卡片[C121]存在未完成业务");
        assertHas(changed, "拆分后数量：1，卡片数量：2");
        assertHas(changed, "拆分后原值：300，卡片原值：250");

        // Calling load() resets the store, so bill 6010 is audited again as loaded rather than
        // left in the A status set by the unaudit above.
        load();
        // The rows give bill 6010 a voucher tracker, add a depreciation summary with its own
        // voucher tracker, an unfinished clear record on card master 2111, and a clear bill
        // holding card 2112.
        Host.load("row ai_daptracker id=9601 sourcebillid=6010 sourcebilltype=fa_assetsplitbill\n"
                + "row fa_depre_sum id=9602 number=ZJ01 org=100 depreuse=11 period=301\n"
                + "row ai_daptracker id=9603 sourcebillid=9602 sourcebilltype=fa_depre_sum\n"
                + "row fa_busy_chg_record id=9604 billid=9605 billno=QL301 billentityname=fa_clearbill billstatus=A org=100 billcreatetime=2024-01-20 isdelete=false\n"
                + "  entry entryentity id=96041 realcardmasterid=2111\n"
                + "row fa_clearbill id=9605 billno=QL301 org=100 cleardate=2024-01-20 billstatus=A\n"
                + "  entry detail_entry id=96051 realcard=2112\n");
        // All five refusals have to come from this single run.
        List<String> messages = run("unaudit", 6010L);
        assertHas(messages, "资产拆分单已生成凭证，不允许反审核。");
        assertHas(messages, "拆分后的卡片存在后续业务引用，不允许操作：资产清理单 QL301");
        assertHas(messages, "拆分后卡片[C112]存在引用不能被删除");
        assertHas(messages, "折旧汇总已生成凭证");
        assertHas(messages, "财务卡片C111所在期间或以后期间的折旧汇总已生成凭证");
    }

    /** Unaudit in one batch: the first bill's refusal does not skip the card data check of the next. */
    @Test
    void unauditBatchChecksEachBillsCardData() {
        // Both bills run in one call: 6011 fails on its period and 6013 on its card values, and
        // both messages have to be present.
        OperationResult result = Host.run("fa_assetsplitbill", "unaudit", new Object[]{6011L, 6013L}, Collections.emptyMap());
        List<String> messages = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
        assertHas(messages, "拆分日期不在账簿当前期间:Main book。");
        assertHas(messages, "拆分后原值：300，卡片原值：250");
    }
}
