/*
 * Runs the save operation of fa_initcard_fin through Host on batches of bills and reads back what
 * it stored. The save helper groups every message by its bill's pk and files messages without one
 * under 0, so a test can see which bills were refused and whether the whole batch stopped. stored,
 * links and tableId read the stored fin card, the BOTP tracker pairs and entity table ids. Each
 * test starts from Host.reset and fincard-base.txt, then adds a data file or inline Host.load
 * lines.
 */
package kd.fi.fa.opplugin.fincard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The initial fin-card save (FaInitFinCardSaveOp with FaFinCardCommonValidator and
 * LeasePushCardValidator) through the host's pipeline. Messages of the operation are found by the
 * start of their text (kept in the source's own form).
 */
class FaInitFinCardSaveOpTest {

    /**
     * The M constants hold only the opening characters of operation messages; assertHas matches
     * with contains, so a check passes whatever follows that opening.
     */
    private static final String M0 = "\u540c\u4e00\u6298\u65e7\u7528\u9014";
    private static final String M1 = "\u8d22\u52a1\u5361\u7247\u5bf9\u5e94\u7684\u5b9e\u7269";
    private static final String M2 = "\u8be5\u8d22\u52a1\u5361\u7247\u5bf9";
    private static final String M3 = "\u9009\u62e9\u7684\u5361\u7247\u5b58";
    private static final String M4 = "\u5b9e\u7269\u5361\u7247\u5355\u636e";
    private static final String M5 = "\u8d44\u4ea7\u653f\u7b56\u662f\u4e0d";
    private static final String M6 = "\u8bf7\u8f93\u5165\u6298\u65e7\u65b9";
    private static final String M7 = "\u5df2\u6298\u65e7\u5bff\u547d\u548c";
    private static final String M8 = "\u5df2\u6298\u65e7\u5de5\u4f5c\u91cf";
    private static final String M9 = "\u5de5\u4f5c\u91cf\u5355\u4f4d\u4e0d";
    private static final String M10 = "\u8bf7\u8f93\u5165\u9884\u8ba1\u5bff";
    private static final String M11 = "\u9884\u8ba1\u5bff\u547d\u4e0d\u80fd";
    private static final String M13 = "\u8d44\u4ea7\u8d26\u7c3f\u5df2\u7ed3";
    private static final String M14 = "\u5e94\u665a\u4e8e";
    private static final String M15 = "\u5e94\u65e9\u4e8e";
    private static final String M16 = "\u8d26\u7c3f\u542f\u7528\u671f\u95f4";
    private static final String M17 = "\u8d22\u52a1\u5361\u7247\u5bf9\u5e94\u7684\u8d44\u4ea7";

    @BeforeEach
    void load() {
        Host.reset();
        Host.loadResource("fincard/fincard-base.txt");
    }

    /** The messages of a save, by bill id (0 for the operation's own). */
    private static Map<Long, List<String>> save(long... ids) {
        // The ids are boxed for Host.run and no options are passed.
        OperationResult result = Host.run("fa_initcard_fin", "save", Arrays.stream(ids).boxed().toArray(), Collections.emptyMap());
        // TreeMap keeps bills in id order, so a failure text lists them sorted.
        Map<Long, List<String>> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // Only OperateErrorInfo carries a pk; any other info, or a null pk, is filed under 0
            // as the operation's own message, which batchWithoutBaseDataStops checks.
            Object pk = info instanceof OperateErrorInfo ? ((OperateErrorInfo) info).getPkValue() : null;
            // The pk is read as a Number, so an Integer or a Long key lands under the same long.
            messages.computeIfAbsent(pk == null ? 0L : ((Number) pk).longValue(), k -> new ArrayList<>()).add(info.getMessage());
        }
        return messages;
    }

    private static void assertHas(Map<Long, List<String>> messages, long id, String part) {
        // A bill with no messages gives an empty list, so the assert fails with a readable text
        // rather than an exception.
        List<String> ofBill = messages.getOrDefault(id, Collections.emptyList());
        assertTrue(ofBill.stream().anyMatch(m -> m.contains(part)), id + ": " + part + " not in " + ofBill);
    }

    private static DynamicObject stored(long id) {
        // Saved initial bills are read back under fa_card_fin with the same id; null means nothing
        // is stored there.
        return BusinessDataServiceHelper.loadSingle(id, "fa_card_fin");
    }

    private static long tableId(String entity) {
        // t_botp_billtracker rows name their source and target by table id, so ids come from
        // metadata instead of fixed numbers.
        return EntityMetadataCache.loadTableDefine(entity, entity).getTableId();
    }

    /** The BOTP links from real cards to fin cards, as "realId>finId". */
    private static Set<String> links() {
        Set<String> links = new TreeSet<>();
        // Read straight from the sys route; the TreeSet sorts the pairs, for example "2001>3001",
        // and drops duplicates.
        try (DataSet rows = DB.queryDataSet("links", DBRoute.of("sys"), "SELECT fsbillid, ftbillid FROM t_botp_billtracker")) {
            for (Row row : rows) {
                links.add(row.getLong("fsbillid") + ">" + row.getLong("ftbillid"));
            }
        }
        return links;
    }

    /**
     * Save: the cards are audited with their net values; a real card whose fin cards are all audited
     * is ready; each card gets its start-period copy (replaced, not doubled, on a second save), the
     * pushed links move to the copies, and the asset card lists the saved cards.
     */
    @Test
    void saveAuditsCopiesAndLinksTheCards() {
        Host.loadResource("fincard/fincard-save.txt");
        // A pushed link from real card 2001 to fin card 3001 set before the save, so the test can
        // see it move to the copy.
        Host.load("sql t_botp_billtracker fid=1 ftbillid=3001 fttableid=" + tableId("fa_card_fin")
                + " fsbillid=2001 fstableid=" + tableId("fa_card_real"));
        // An empty map means no message at all, neither for the batch nor for any bill.
        assertEquals(Map.of(), save(3001, 3002, 3003));

        DynamicObject card = stored(3001);
        assertEquals("C", card.getString("billstatus"));
        assertEquals(0, new BigDecimal("1100").compareTo(card.getBigDecimal("networth")));
        assertEquals(0, new BigDecimal("1080").compareTo(card.getBigDecimal("netamount")));
        // Real card 2001 becomes READY because all its fin cards are now audited; 2002 keeps an
        // empty status, so this data does not meet that rule for it.
        assertEquals("READY", BusinessDataServiceHelper.loadSingle(2001L, "fa_card_real").getString("bizstatus"));
        assertEquals("", BusinessDataServiceHelper.loadSingle(2002L, "fa_card_real").getString("bizstatus"));

        // The start-period copies are picked out by bizperiod 202401.
        QFilter[] copiesFilter = {new QFilter("bizperiod", "=", 202401L)};
        // Each copy as number/depreuse/status, sorted: A001 has one copy per depreciation use, 1
        // and 2, and A002 has one.
        List<String> copies = QueryServiceHelper.query("fa_card_fin", "id,number,depreuse,billstatus,originalval", copiesFilter).stream()
                .map(v -> v.getString("number") + "/" + v.getLong("depreuse") + "/" + v.getString("billstatus"))
                .sorted().collect(Collectors.toList());
        assertEquals(List.of("A001/1/C", "A001/2/C", "A002/1/C"), copies);
        // Pairs each copy's realcard with the copy id. Equality means every copy is linked and no
        // other link is left, so the link preloaded on 3001 has moved.
        Set<String> expectedLinks = QueryServiceHelper.query("fa_card_fin", "id,realcard", copiesFilter).stream()
                .map(v -> v.getLong("realcard") + ">" + v.getLong("id")).collect(Collectors.toCollection(TreeSet::new));
        assertEquals(expectedLinks, links());
        assertEquals(Set.of(3001L, 3002L), BusinessDataServiceHelper.loadSingle(2501L, "fa_asset_card")
                .getDynamicObjectCollection("finentry").stream().map(v -> v.getLong("fincard_id")).collect(Collectors.toSet()));

        // Changes the bill's originalval and saves again. The count stays 3 and the A001 use-1
        // copy now holds 1500, so the copy was replaced rather than added.
        Host.load("bill fa_initcard_fin id=3001 originalval=1500");
        assertEquals(Map.of(), save(3001));
        assertEquals(3, QueryServiceHelper.query("fa_card_fin", "id", copiesFilter).size());
        assertTrue(QueryServiceHelper.exists("fa_card_fin", new QFilter[]{copiesFilter[0],
                new QFilter("number", "=", "A001"), new QFilter("depreuse", "=", 1L), new QFilter("originalval", "=", 1500)}));
    }

    /** Each rule of the save's validator, the common validator's two rules, and the fin side of later business. */
    @Test
    void refusesEachBrokenRule() {
        Host.loadResource("fincard/fincard-rules.txt");
        // All 21 bills go in one save, so each refusal must land on its own bill and not stop the
        // others.
        Map<Long, List<String>> messages = save(3101, 3102, 3103, 3104, 3105, 3106, 3107, 3108, 3109, 3110, 3111,
                3112, 3113, 3114, 3115, 3116, 3117, 3118, 3119, 3120, 3121);
        assertHas(messages, 3101, M13);
        assertHas(messages, 3102, "财务卡片A102的金额超出币别精度：资产原值");
        assertHas(messages, 3104, M0);
        assertHas(messages, 3105, M2);
        assertHas(messages, 3106, M4);
        assertHas(messages, 3107, M3);
        assertHas(messages, 3107, "资产清理单 QL-001");
        assertHas(messages, 3108, M5);
        assertHas(messages, 3109, M6);
        assertHas(messages, 3110, M7);
        assertHas(messages, 3111, M8);
        assertHas(messages, 3112, M9);
        assertHas(messages, 3113, M10);
        assertHas(messages, 3114, M11);
        assertHas(messages, 3115, M16);
        assertHas(messages, 3116, M14);
        assertHas(messages, 3117, M15);
        assertHas(messages, 3118, M17);
        assertHas(messages, 3119, "实物卡片A119已合并到卡片A001");
        assertHas(messages, 3120, "已有财务卡片A120-OLD");
        // every other bill has exactly the one message looked for; 3103 and 3121 are saved
        assertEquals(Set.of(3101L, 3102L, 3104L, 3105L, 3106L, 3107L, 3108L, 3109L, 3110L, 3111L, 3112L, 3113L, 3114L,
                3115L, 3116L, 3117L, 3118L, 3119L, 3120L), messages.keySet());
        // 3107 alone gets two messages, the M3 one and the one naming clear bill QL-001.
        messages.forEach((id, list) -> assertEquals(id == 3107L ? 2 : 1, list.size(), id + ": " + list));
        // 3103 and 3121 break no rule and are stored; 3104, refused, is not.
        assertNotNull(stored(3103));
        assertNotNull(stored(3121));
        assertNull(stored(3104));
    }

    /** A batch in which no card finds its real card, or a card finds no asset policy, stops as a whole. */
    @Test
    void batchWithoutBaseDataStops() {
        // The only card in the batch has no real card to find, so the refusal is filed under 0,
        // the batch's own message, not under 3301.
        Host.load("bill fa_initcard_fin id=3301 number=A999 org=100 depreuse=1 assetbook=1001 assetcat=301 bizperiod=0 preusingamount=1");
        assertHas(save(3301), 0, M1);
        // Adds a real card and category 399 that the book's asset policy does not cover, so the
        // batch stops with an operation-level message and nothing is stored.
        Host.load("row fa_card_real id=2302 masterid=2302 number=A302 org=100 assetcat=399 sourceflag=INITIAL realaccountdate=2023-06-01 billstatus=C\n"
                + "row fa_assetcategory id=399 number=99 longnumber=99\n"
                + "bill fa_initcard_fin id=3302 number=A302 org=100 depreuse=1 assetbook=1001 assetcat=399 bizperiod=0 preusingamount=1");
        assertHas(save(3302), 0, "资产类别在资产账簿的资产政策中未维护");
        assertNull(stored(3302));
    }

    /** Import links a card to its real card by org and number; lease cards are not imported new, nor changed in the values their contract fixed. */
    @Test
    void importLinksRealCardsAndGuardsLeaseCards() {
        Host.loadResource("fincard/fincard-import.txt");
        // Five bills in one save; the map still groups their messages by id.
        Map<Long, List<String>> messages = save(3011, 3012, 3015, 3013, 3014);

        // 3011 was linked to real card 2001 by org and number, and the stored card carries the
        // billno, category and depreciation dept checked below.
        DynamicObject imported = stored(3011);
        assertEquals(2001L, imported.getLong("realcard_id"));
        assertEquals("RC001", imported.getString("billno"));
        assertEquals(301L, imported.getLong("assetcat_id"));
        assertEquals(110L, imported.getLong("depredept_id"));
        assertNull(messages.get(3011L));

        // 3012 breaks two lease rules at once, and both messages are checked.
        assertHas(messages, 3012, "来源于租赁合同的卡片不能导入原币");
        assertHas(messages, 3012, "初始化租赁合同下推的初始化财务卡片不能通过新增引入");
        assertHas(messages, 3015, "租赁合同下推的财务卡片不能通过新增引入");
        assertHas(messages, 3013, "租赁合同下推的财务卡片预计使用期间不能修改");
        assertHas(messages, 3014, "初始化租赁合同下推的初始化财务卡片资产原值不能修改");
        assertHas(messages, 3014, "初始化租赁合同下推的初始化财务卡片累计折旧不能修改");
        // 3014's originalval stays at the stored 900, so the refused change was not written.
        assertEquals(0, new BigDecimal("900").compareTo(stored(3014).getBigDecimal("originalval")));
    }

    /** A stored card re-saved must pass the delete check (no vouchered depreciation); the message lands on that card, not on the new one before it. */
    @Test
    void storedCardsPassTheDeleteCheck() {
        Host.loadResource("fincard/fincard-stored.txt");
        // 3202, a new card, goes first and is saved; the stored 3201 fails the delete check, and
        // only 3201 gets a message.
        Map<Long, List<String>> messages = save(3202, 3201);
        assertEquals(Set.of(3201L), messages.keySet());
        assertHas(messages, 3201, "财务卡片A201所在期间或以后期间的折旧汇总已生成凭证");
        assertEquals("C", stored(3202).getString("billstatus"));
        // The refused re-save leaves 3201's originalval at 900.
        assertEquals(0, new BigDecimal("900").compareTo(stored(3201).getBigDecimal("originalval")));
    }
}
