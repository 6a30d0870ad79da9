/*
 * Drives the fa_restartrealbill operations end to end through Host. Each test resets the store and
 * loads the base data file, then layers a bill or rule file on top. It runs save, submit, audit,
 * delete or unaudit and reads the stored cards, bill and fin card versions back. run turns an
 * operation result into the text of its error and validation messages, so an empty list means
 * every check passed, while assertHas looks for message fragments. Status checks join two cards'
 * statuses into one string so that a failure shows both.
 */
package kd.fi.fa.opplugin.restartrealbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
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
 * Restart bills (save, submit, audit, delete, the unaudit check) through the host's pipeline.
 */
class FaReStartRealBillOpTest {

    @BeforeEach
    void load() {
        // Resetting first keeps rows written by an earlier test (saved bills, changed card
        // statuses) out of this one; files loaded later in a test add to this base.
        Host.reset();
        Host.loadResource("restart/restart-base.txt");
    }

    private static List<String> run(String operation, long id) {
        // The bill id goes in as the only selected primary key, and no option variables are
        // passed.
        OperationResult result = Host.run("fa_restartrealbill", operation, new Object[]{id}, Collections.emptyMap());
        // Every error and validation info is reduced to its message text, so a test sees neither
        // its level nor which check raised it; an empty list means the operation passed.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    private static DynamicObject stored(long id, String entity) {
        // A row that is not in the store comes back null, which the delete test asserts for the
        // removed bill.
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static String status(long cardId) {
        // The card is read again from the store on each call, so the status is what the last
        // operation saved.
        return stored(cardId, "fa_card_real").getString("bizstatus");
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo rather than equals, so a stored 127.660 still matches 127.66: the scales may
        // differ but the values may not.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    private static void assertHas(List<String> messages, String... parts) {
        for (String part : parts) {
            // Each part needs only some message that contains it; two parts may match the same
            // message, and the order of the messages does not matter.
            assertTrue(messages.stream().anyMatch(m -> m.contains(part)), part + " not in " + messages);
        }
    }

    /** Save: cards restarting, the main book's period, the make-up depreciation of 2024-03 and 2024-04; a card dropped goes back. */
    @Test
    void saveMarksCardsAndAddsMakeUpDepreciation() {
        Host.loadResource("restart/restart-bill.txt");
        assertEquals(List.of(), run("save", 6001L));
        assertEquals("RESTARTING RESTARTING", status(2001L) + " " + status(2002L));
        DynamicObject bill = stored(6001L, "fa_restartrealbill");
        assertEquals(202405L, bill.getLong("restartperiod.id"));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("restartentity");
        // desks: (4000 - 800 - 200) * 2 / (60 - 13); car: (12000 - 2600 - 600) * 2 / 47
        assertAmount("127.66", entries.get(0).getBigDecimal("addeddepre"));
        assertAmount("374.47", entries.get(2).getBigDecimal("addeddepre"));
        // The factor 2 in both formulas above is this count of make-up periods.
        assertAmount("2", entries.get(2).getBigDecimal("addeddepreamount"));
        // saved again without the car: the car, cleared whole, goes back to deleted
        Host.load("bill fa_restartrealbill id=6001 billno=CQ001 org=100 restartdate=2024-05-15\n"
                + "  entry restartentity id=6011 realcard=2001 entitydepreuse=1 restarttype=\"2\" clearbillid=4001 clearbilldetailid=5001");
        assertEquals(List.of(), run("save", 6001L));
        // Card 2001 stays RESTARTING because its entry is still on the bill.
        assertEquals("RESTARTING DELETE", status(2001L) + " " + status(2002L));
    }

    /** Submit: the save's work passes the submit checks and the bill is submitted. */
    @Test
    void submitSubmits() {
        Host.loadResource("restart/restart-bill.txt");
        assertEquals(List.of(), run("submit", 6001L));
        assertEquals("B", stored(6001L, "fa_restartrealbill").getString("billstatus"));
    }

    /** Audit: cards ready, the desks' quantity back with a backup card, new fin card versions in both books. */
    @Test
    void auditRestoresCardsAndCopiesFinCards() {
        Host.loadResource("restart/restart-saved.txt");
        assertEquals(List.of(), run("audit", 6001L));
        DynamicObject desks = stored(2001L, "fa_card_real");
        assertEquals("READY READY", desks.getString("bizstatus") + " " + status(2002L));
        assertAmount("10", desks.getBigDecimal("assetamount"));
        DynamicObjectCollection entries = stored(6001L, "fa_restartrealbill").getDynamicObjectCollection("restartentity");
        // The backup card is found through the entry's backrealcard reference, read as an id and
        // loaded on its own.
        DynamicObject bak = stored(entries.get(0).getLong("backrealcard.id"), "fa_card_real");
        // Three values joined into one string; stripTrailingZeros makes a stored 6.00 read 6, and
        // masterid 2001 ties the backup to the desks card.
        assertEquals("true 6 2001", bak.getBoolean("isbak") + " " + bak.getBigDecimal("assetamount").stripTrailingZeros() + " " + bak.getLong("masterid"));
        // Only the partly cleared desks get a backup card; the car's entry, cleared whole, has
        // none.
        assertNull(entries.get(2).get("backrealcard"));
        // the old versions end in 2024-05; the new ones carry the restored values and the make-up depreciation
        assertEquals(202405L, stored(3001L, "fa_card_fin").getLong("endperiod"));
        Map<String, DynamicObject> current = new HashMap<>();
        // Only rows of business period 202405, the new versions, are selected.
        for (DynamicObject fin : QueryServiceHelper.query("fa_card_fin", "number,depreuse,originalval,accumdepre,depredamount,clearperiod,networth",
                new QFilter[]{new QFilter("bizperiod", "=", 202405L)})) {
            // Keyed as number/depreuse, for example A002/1 for the car in depreciation use 1,
            // because one card has one version per book.
            current.put(fin.getString("number") + "/" + fin.getLong("depreuse"), fin);
        }
        // Two cards times two books gives four keys; a duplicate key would overwrite an entry and
        // lower the count.
        assertEquals(4, current.size());
        assertAmount("10000", current.get("A001/2").getBigDecimal("originalval"));
        assertAmount("2127.66", current.get("A001/2").getBigDecimal("accumdepre"));
        // The car's 2600 already accumulated plus the make-up 374.47 gives 2974.47.
        assertAmount("2974.47", current.get("A002/1").getBigDecimal("accumdepre"));
        // 15 fits the 13 periods in the formula's 60 - 13 plus the 2 make-up periods.
        assertAmount("15", current.get("A002/1").getBigDecimal("depredamount"));
        // The car's new version carries no clear period, so it no longer reads as cleared.
        assertEquals(0L, current.get("A002/1").getLong("clearperiod"));
    }

    /** Delete: the desks ready again, the car back to deleted as the clear bill left it. */
    @Test
    void deleteReleasesCards() {
        Host.loadResource("restart/restart-saved.txt");
        // Deleting the saved bill has to undo the status marks that the save set.
        assertEquals(List.of(), run("delete", 6001L));
        assertEquals("READY DELETE", status(2001L) + " " + status(2002L));
        assertNull(stored(6001L, "fa_restartrealbill"));
    }

    /** Unaudit check: passes on a plain audited bill; then each refusal. */
    @Test
    void unauditCheck() {
        Host.loadResource("restart/restart-saved.txt");
        // The audited data goes on top of the saved bill, and the first unaudit runs before any
        // rule data is loaded.
        Host.loadResource("restart/restart-audited.txt");
        assertEquals(List.of(), run("unaudit", 6001L));
        // The rule data is added to what the first unaudit left in the store, and one run has to
        // report all five refusals.
        Host.loadResource("restart/restart-unaudit-rules.txt");
        assertHas(run("unaudit", 6001L), "记账日期不在账簿当前期间:Tax book", "已生成凭证", "账簿[Main book]在重启日期所在期间或之后已计提折旧",
                "存在后续业务引用，不允许操作：资产变更单 BG201", "存在未完成的业务[BG201]");
    }

    /** Save and audit checks. */
    @Test
    void saveAndAuditChecks() {
        Host.loadResource("restart/restart-rules.txt");
        // Bills 6101 and 6102 exercise the save checks, and 6103 the audit checks.
        assertHas(run("save", 6101L), "Org two未设置主账簿");
        assertHas(run("save", 6102L), "重启日期不能早于清理日期2024-02-10");
        assertHas(run("audit", 6103L), "重启日期不在账簿当前期间:Main book,Tax book", "部分清理重启的资产[A001]没有主账簿折旧用途的重启明细");
        // The refused audit leaves card 2001 READY.
        assertEquals("READY", status(2001L));
    }

    /** Submit checks, then a full-clear card whose number is taken by another card. */
    @Test
    void submitChecks() {
        Host.loadResource("restart/restart-bill.txt");
        Host.loadResource("restart/restart-rules.txt");
        // The rule file goes over the bill file, so bill 6001, which passes submit on its own, now
        // fails several checks in one run.
        List<String> messages = run("submit", 6001L);
        assertHas(messages, "后续业务，无法操作：资产变更单 BG101", "当期做过折旧调整：A001", "资产编码：A002当期做过清理",
                "账簿[Tax book]在重启日期所在期间或之后已计提折旧", "部分清理和重启之间存在如下业务单据：[资产变更单:BG102]");
        // Any message naming BG103 fails the test; the full list is the failure text.
        assertTrue(messages.stream().noneMatch(m -> m.contains("BG103")), messages.toString());
        // Only base and bill data are reloaded, so no rule row can raise a message beside the
        // duplicate-number one.
        Host.reset();
        Host.loadResource("restart/restart-base.txt");
        Host.loadResource("restart/restart-bill.txt");
        // A second card, 2009, not a backup, takes the number A002 of the car that the bill
        // restores after a full clear.
        Host.load("row fa_card_real id=2009 masterid=2009 number=A002 billno=K009 org=100 isbak=false");
        assertHas(run("submit", 6001L), "存在重复的资产编码：A002");
    }
}
