package kd.fi.fa.opplugin.book;

import static kd.fi.fa.opplugin.book.BookRun.assertMessages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The split-setup, product-line, fin-card and card-delete checks through the host's pipeline.
 */
class FaBookCardChecksTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** Split setup save: a valid setup is stored; the other setups get each of their messages. */
    @Test
    void splitSetupSave() {
        Host.loadResource("book/splitsetup.txt");
        assertEquals(Map.of(), BookRun.run("fa_depresplitsetup", "save", 6001));
        assertNotNull(BusinessDataServiceHelper.loadSingle(6001L, "fa_depresplitsetup"));
        assertMessages(BookRun.run("fa_depresplitsetup", "save", 6002), 6002, "暂存状态下的单据才允许修改", "分摊比例之和不等于100%");
        assertMessages(BookRun.run("fa_depresplitsetup", "save", 6003), 6003, "资产：R1使用部门不在", "部门属性必录",
                "多个分摊比例的“分摊维度组合”重复", "分摊维度值不允许为空", "分摊比例之和不等于100%");
        assertMessages(BookRun.run("fa_depresplitsetup", "submit", 6004), 6004, "资产账簿初始化未结束", "分摊比例之和不等于100%");
        assertMessages(BookRun.run("fa_depresplitsetup", "save", 6006), 6006, "分摊比例必须大于0", "分摊比例之和不等于100%");
        // two dimension types with one value source fail the whole operation
        assertMessages(BookRun.run("fa_depresplitsetup", "submit", 6001, 6005), 0, "存在相同值来源的核算维度值，[Dept dim again,Dept dim]");
        // several setups on submit skip the entry checks
        assertEquals(Map.of(), BookRun.run("fa_depresplitsetup", "submit", 6001, 6006));
        // a submitted setup (status B) is no longer a draft that a save may change
        assertEquals("B", BusinessDataServiceHelper.loadSingle(6001L, "fa_depresplitsetup").getString("status"));
        assertMessages(BookRun.run("fa_depresplitsetup", "save", 6001), 6001, "暂存状态下的单据才允许修改");
    }

    /** Product lines that are disabled or created by another org are refused, on the header and on entry rows. */
    @Test
    void productLine() {
        Host.loadResource("book/productline.txt");
        Map<Long, List<String>> messages = BookRun.run("fa_card_real", "save", 2101, 2102);
        assertMessages(messages, 2101);
        assertMessages(messages, 2102, "产品线PL2不在可用范围内");
        assertMessages(BookRun.run("fa_asset_card", "submit", 2103), 2103, "产品线PL3不在可用范围内");
        assertMessages(BookRun.run("fa_engineeringbill", "save", 2104), 2104, "产品线PL3不在可用范围内", "产品线PL2不在可用范围内");
        // another operation is not checked
        assertEquals(Map.of(), BookRun.run("fa_card_real", "audit", 2102));
    }

    /**
     * Fin-card save: a card on a book still initialising is refused unless ignoreAssetBookStatus is
     * "true"; more depreciated periods than the policy allows are refused (NEW: the periods between
     * the account dates, CLEAR through the parent category: one less, none in the same period); a
     * dispatched card and a method of type 5 are not checked.
     */
    @Test
    void finCardBookAndDepreciatedPeriods() {
        Host.loadResource("book/fincard.txt");
        Map<Long, List<String>> messages = BookRun.run("fa_card_fin", "save", 5201, 5202, 5203, 5204, 5205, 5206, 5207);
        assertEquals(Set.of(5202L, 5203L, 5206L, 5207L), messages.keySet());
        assertMessages(messages, 5202, "录入的已折旧期间数大于");
        assertMessages(messages, 5207, "操作失败，资产账簿未启用");
        assertEquals(Map.of(), BookRun.run("fa_card_fin", "submit", Map.of("ignoreAssetBookStatus", "true"), 5207));

        // an asset card reports its fin cards' excess; the option adds a fin card that is on no entry
        messages = BookRun.run("fa_asset_card", "save", 5301, 5302, 5303, 5304, 5306);
        assertEquals(Set.of(5302L, 5303L, 5306L), messages.keySet());
        assertMessages(BookRun.run("fa_asset_card", "save", Map.of("assetCardFinInfo", "5201,5202"), 5301), 5301, "录入的已折旧期间数大于");
    }

    /**
     * Real-card delete: a card referenced by other data is refused with the reference; references of
     * the ignored entities (clear apply bills) do not count.
     */
    @Test
    void cardDeleteReferences() {
        Host.loadResource("book/carddelete.txt");
        Map<Long, List<String>> messages = BookRun.run("fa_card_real", "delete", 2301, 2302, 2303, 2304);
        assertMessages(messages, 2301, "存在引用不能被删除：[财务卡片]的字段[realcard]");
        assertMessages(messages, 2303, "存在引用不能被删除：[资产清理单]的字段[detail_entry.realcard]");
        assertNull(BusinessDataServiceHelper.loadSingle(2302L, "fa_card_real"));
        assertNull(BusinessDataServiceHelper.loadSingle(2304L, "fa_card_real"));
    }
}
