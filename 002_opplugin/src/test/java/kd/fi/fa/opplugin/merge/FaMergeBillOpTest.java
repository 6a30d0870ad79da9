/*
 * Runs save and submit of fa_mergebill through Host against merge/merge.txt, reloaded after
 * Host.reset before each test. The run helper returns only the message texts, so a successful run
 * is an empty list. bizStatus reads a real card's business status, which shows how save and submit
 * moved the cards. Message checks look for a part of a message, and exact counts make sure nothing
 * else was reported.
 */
package kd.fi.fa.opplugin.merge;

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

class FaMergeBillOpTest {

    @BeforeEach
    void load() {
        Host.reset();
        Host.loadResource("merge/merge.txt");
    }

    private static List<String> run(String operation, long billId) {
        // One bill per run with no options; the messages of every bill in the result come back
        // together.
        OperationResult result = Host.run("fa_mergebill", operation, new Object[]{billId}, Collections.emptyMap());
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    private static String bizStatus(long cardId) {
        return BusinessDataServiceHelper.loadSingle(cardId, "fa_card_real").getString("bizstatus");
    }

    private static void assertHas(List<String> messages, String part) {
        assertTrue(messages.stream().anyMatch(m -> m.contains(part)), part + " not in " + messages);
    }

    /** Save: the stored version's card goes back to ready, the bill's cards become merging, period and comparison fields are set. */
    @Test
    void saveMarksCardsAndFillsPeriodAndComparisonFields() {
        assertEquals(List.of(), run("save", 5001L));

        assertEquals("READY", bizStatus(2004L));
        assertEquals("MERGING", bizStatus(2001L));
        assertEquals("MERGING", bizStatus(2002L));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(5001L, "fa_mergebill");
        assertEquals(301L, bill.getLong("mergeperiod_id"));
        DynamicObject inEntry = bill.getDynamicObjectCollection("inentryentity").get(0);
        // Comparison strings start with S1 and then list field=value pairs joined by ";": for the
        // in entry, originalval 1000, decval 0 and preresidualval 50.
        assertEquals("S1;originalval=1000;decval=0;preresidualval=50", inEntry.getString("incompfieldsv"));
        assertEquals("S1;originalval=500;decval=10;preresidualval=25",
                inEntry.getDynamicObjectCollection("outentryentity").get(0).getString("outcompfieldsv"));
    }

    /** Save refuses an org whose books disagree, each rule of the save validator and a card on a pending change apply. */
    @Test
    void saveRefusesBooksInDifferentPeriodsAndEachCardRule() {
        // The org of bill 5002 has books in different current periods, and the save is refused for
        // that.
        assertHas(run("save", 5002L), "多账簿当前期间不一致");

        List<String> messages = run("save", 5003L);
        assertHas(messages, "转入净残值大于转入原值");
        assertHas(messages, "资产编码[C11]是费用化资产");
        assertHas(messages, "资产编码[C12]是费用化资产");
        assertHas(messages, "资产编码[C13]建卡方式为【数据卡片】");
        assertHas(messages, "存在后续业务，无法操作：");
        assertHas(messages, "QL001");
        assertHas(messages, "资产编码[C14]入账日期不在账簿当前期间之前");
        assertHas(messages, "资产编码[C15]原值为0");
        // Exactly seven messages, and card 2011 stays READY, so the refused save marked no card.
        assertEquals(7, messages.size(), messages.toString());
        assertEquals("READY", bizStatus(2011L));

        // A change apply BS001 with status A is added on card 2002, so saving 5001 again now
        // yields only the pending-apply message for C2.
        Host.load("row fa_change_apply id=9001 billno=BS001 bizstatus=A\n"
                + "  entry main_changebillentry id=90011 realcard=2002\n");
        assertEquals(List.of("资产：C2存在未生成变更单的变更申请单。"), run("save", 5001L));
    }

    /** Submit: the save's work, then the voucher flag by the out cards' categories. */
    @Test
    void submitSetsVoucherFlagByOutCardCategories() {
        // Both submits pass with no message; their voucher flags differ only through the out
        // cards' categories in the data.
        assertEquals(List.of(), run("submit", 5004L));
        assertEquals(List.of(), run("submit", 5005L));

        assertEquals("A", BusinessDataServiceHelper.loadSingle(5004L, "fa_mergebill").getString("voucherflag"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(5005L, "fa_mergebill").getString("voucherflag"));
        assertEquals("MERGING", bizStatus(2003L));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(5005L, "fa_mergebill").getString("billstatus"));
    }

    /** Submit refuses a merge date outside the period, impairment against the policy and each business of the period. */
    @Test
    void submitRefusesEachBusinessOfTheMergePeriod() {
        List<String> messages = run("submit", 5006L);

        assertHas(messages, "记账日期不在主账簿当前期间范围内");
        assertHas(messages, "资产政策是不减值");
        assertHas(messages, "C21，合并当期存在减值业务");
        assertHas(messages, "C22，合并当期存在变更业务");
        assertHas(messages, "C23，合并当期存在折旧调整业务");
        assertHas(messages, "卡片编码：C24 当期作为被拆分卡片参与过拆分");
        assertHas(messages, "C25，合并当期存在清理业务");
        assertHas(messages, "资产编码：C26，合并当期存在重启单");
        // One card per business in the period, and the count of 8 rules out any extra message.
        assertEquals(8, messages.size(), messages.toString());
    }
}
