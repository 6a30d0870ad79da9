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
 * Depreciation method save, depreciation use, storekeeper save and enable through the host's pipeline.
 */
class FaBaseDataOpTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Depreciation method save: the term, year-rate and period-rate checks of type 1, and no new
     * daily (type 51) method while a stored one may still be saved.
     */
    @Test
    void depreMethodSave() {
        Host.loadResource("book/basedata.txt");
        Map<Long, List<String>> messages = BookRun.run("fa_depremethod", "save", 9111, 9112, 9113, 9114, 0, 9101);
        assertEquals(Set.of(9112L, 9113L, 9114L, 0L), messages.keySet());
        assertMessages(messages, 9112, "请输入折旧年限");
        assertMessages(messages, 9113, "第2年的期折旧率相加不等于该年的折旧率", "年折旧率相加不能大于100%");
        assertMessages(messages, 9114, "1年折旧率不能为0或者为空");
        assertMessages(messages, 0, "不允许新增类型为”按日“的折旧方法");
        assertNotNull(BusinessDataServiceHelper.loadSingle(9111L, "fa_depremethod"));
        assertEquals("Daily, renamed", BusinessDataServiceHelper.loadSingle(9101L, "fa_depremethod").getString("name"));
    }

    /** A default depreciation use stops the delete; another use is deleted. */
    @Test
    void depreUseDefault() {
        Host.loadResource("book/basedata.txt");
        assertMessages(BookRun.run("fa_depreuse", "delete", 10, 11), 0, "默认折旧用途由系统预置，全局唯一");
        assertEquals(Map.of(), BookRun.run("fa_depreuse", "delete", 11));
        assertNull(BusinessDataServiceHelper.loadSingle(11L, "fa_depreuse"));
    }

    /**
     * Storekeeper save: one enabled setting per org (a re-save of the enabled one passes), and no row
     * repeating an earlier row in every dimension after the first.
     */
    @Test
    void storeKeeperSave() {
        Host.loadResource("book/storekeeper.txt");
        Map<Long, List<String>> messages = BookRun.run("fa_storekeeper", "save", 9601, 9602, 9603);
        assertEquals(Set.of(9602L, 9603L), messages.keySet());
        assertMessages(messages, 9602, "资产组织\"Org one\"已设置库管员");
        assertMessages(messages, 9603, "第1行、第3行存在重复的库房管理维度组合");
    }

    /**
     * Storekeeper enable: a setting of an org with an enabled one is refused; two settings of one org
     * cancel the whole enable; another org's setting is enabled.
     */
    @Test
    void storeKeeperEnable() {
        Host.loadResource("book/storekeeper.txt");
        assertMessages(BookRun.run("fa_storekeeper", "enable", 9604, 9605), 0, "资产组织\"Org two\"只能同时启用一个库管员设置");
        assertEquals("0", BusinessDataServiceHelper.loadSingle(9604L, "fa_storekeeper").getString("enable"));
        Map<Long, List<String>> messages = BookRun.run("fa_storekeeper", "enable", 9606, 9607);
        assertEquals(Set.of(9606L), messages.keySet());
        assertMessages(messages, 9606, "资产组织\"Org one\"已设置库管员");
        assertEquals("1", BusinessDataServiceHelper.loadSingle(9607L, "fa_storekeeper").getString("enable"));
    }
}
