package kd.fi.fa.opplugin.book;

import static kd.fi.fa.opplugin.book.BookRun.assertMessages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The asset book's save (FaAssetBookSaveOp, FaAssetBookSaveValidator) and delete
 * (FaAssetBookDeleteOpPlugin) through the host's pipeline.
 */
class FaAssetBookOpTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** The split parameter rows in t_fa_billparam: org -> value. */
    private static Map<Long, String> splitParams() {
        return DB.query(DBRoute.of("fa"), "SELECT forgid, fvalue FROM t_fa_billparam WHERE fparam = 'split.currentperiod.enable'", rs -> {
            Map<Long, String> rows = new TreeMap<>();
            while (rs.next()) {
                rows.put(rs.getLong("forgid"), rs.getString("fvalue"));
            }
            return rows;
        });
    }

    /**
     * Save: a changed enabled book, a new number while the org has fin cards and a main book that
     * disagrees with its org's lease initialisation are refused; the other books are saved, and only
     * the org without a split parameter (org 101) gets one, true because every org's parameter is true.
     */
    @Test
    void saveChecksTheBookAndAddsTheSplitParameter() {
        Host.loadResource("book/assetbook-save.txt");
        Map<Long, List<String>> messages = BookRun.run("fa_assetbook", "save", 1001, 1002, 1003, 1005, 1006);
        assertMessages(messages, 1001, "当前组织");
        assertMessages(messages, 1002, "该核算组织存在财务卡片");
        assertMessages(messages, 1003, "租赁初始化资产政策", "租赁初始化启用期间");
        assertNotNull(BusinessDataServiceHelper.loadSingle(1005L, "fa_assetbook"));
        assertEquals(Map.of(100L, "true", 101L, "true"), splitParams());

        // an org whose parameter is false, with fin cards stored: the new org's value is false
        Host.load("row fa_billparam id=4002 org=103 param=split.currentperiod.enable value=false\n"
                + "bill fa_assetbook id=1007 number=B7 name=\"Book seven\" org=102 depreuse=10 status=A ismainbook=false");
        BookRun.run("fa_assetbook", "save", 1007);
        assertEquals("false", splitParams().get(102L));
    }

    /** A renamed enabled book passes; an edited lease-card org's book is refused. */
    @Test
    void saveLetsTheNameChangeAndGuardsLeaseCards() {
        Host.loadResource("book/assetbook-save.txt");
        Host.load("row fa_card_real id=2001 number=R1 org=100 sourceflag=LEASECONTRACT\n"
                + "bill fa_assetbook id=1001 name=\"Book one renamed\"");
        assertEquals(Map.of(), BookRun.run("fa_assetbook", "save", 1001));
        Host.load("bill fa_assetbook id=1001 number=B1X");
        assertMessages(BookRun.run("fa_assetbook", "save", 1001), 1001, "当前组织", "该核算组织存在租赁合同");
    }

    /**
     * Delete: an enabled book and books with fin cards or initial fin cards are refused; the others
     * go, and the split parameter goes with the last book of its org.
     */
    @Test
    void deleteRefusesUsedBooksAndDropsTheParameterOfBooklessOrgs() {
        Host.loadResource("book/assetbook-delete.txt");
        Map<Long, List<String>> messages = BookRun.run("fa_assetbook", "delete", 1001, 1002, 1003, 1004, 1005);
        assertMessages(messages, 1001, "已启用的账簿不允许删除");
        assertMessages(messages, 1002, "存在引用不能被删除：[财务卡片]");
        assertMessages(messages, 1003, "存在引用不能被删除：[财务卡片初始化]");
        assertNull(BusinessDataServiceHelper.loadSingle(1004L, "fa_assetbook"));
        assertNull(BusinessDataServiceHelper.loadSingle(1005L, "fa_assetbook"));
        assertEquals(1, QueryServiceHelper.query("fa_billparam", "org",
                new QFilter[]{new QFilter("param", "=", "split.currentperiod.enable")}).size());
        assertNotNull(BusinessDataServiceHelper.loadSingle(4001L, "fa_billparam"));
    }
}
