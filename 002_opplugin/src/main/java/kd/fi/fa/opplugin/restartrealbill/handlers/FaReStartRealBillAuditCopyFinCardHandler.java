/*
 * Adjusts each financial card copied on restart-bill audit, using the restart entries of its card.
 * Entries are looked up by realcardmasterid and then by the physical card id. Only entries whose
 * depreciation use equals the card's are applied. When at least one entry applies, net worth and
 * then net amount are recalculated from the updated fields.
 */
package kd.fi.fa.opplugin.restartrealbill.handlers;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;

/**
 * 重启单审核复制财务卡片时，按重启明细设置新版本的数值（只用与财务卡片折旧用途相同的明细）：
 * 全部清理重启（restarttype 为 "1"）的卡片不再是已清理（清理期间清空），累计折旧加上补提累计折旧，已折旧期间数加上补提期间数；
 * 部分清理重启（"2"）的卡片加回重启的原值、累计折旧（另加补提累计折旧）、减值准备、预计净残值。
 * 然后重算净值、净额。
 */
public class FaReStartRealBillAuditCopyFinCardHandler implements IBizSetCardDataHandler {

    /**
     * Supplied by the caller; the handler only reads from this map.
     */
    private final Map<Long, List<DynamicObject>> realCardMasterId2RestartEntries;

    /**
     * @param realCardMasterId2RestartEntries 实物卡片主数据id -> 该卡片的重启明细
     * @param operType                        操作，唯一的调用方（审核）传 audit
     */
    public FaReStartRealBillAuditCopyFinCardHandler(Map<Long, List<DynamicObject>> realCardMasterId2RestartEntries, String operType) {
        this.realCardMasterId2RestartEntries = realCardMasterId2RestartEntries;
    }

    @Override
    public void setCardData(DynamicObject finCard) {
        List<DynamicObject> entries = realCardMasterId2RestartEntries.get(finCard.getLong("realcardmasterid"));
        if (entries == null) {
            // If the master id has no entries, the physical card id is tried as a key of the same
            // map.
            entries = realCardMasterId2RestartEntries.get(finCard.getLong(Fa.id("realcard")));
        }
        if (entries == null) {
            return;
        }
        long depreUseId = finCard.getLong(Fa.id("depreuse"));
        boolean changed = false;
        for (DynamicObject entry : entries) {
            if (entry.getLong(Fa.id("entitydepreuse")) != depreUseId) {
                continue;
            }
            changed = true;
            // addeddepre is added for both restart types, and for type "2" accumdepre also gets
            // restaddupdepre. Example: accumdepre 100, addeddepre 20 and restaddupdepre 30 give
            // 150.
            add(finCard, "accumdepre", entry.getBigDecimal("addeddepre"));
            if ("1".equals(entry.getString("restarttype"))) {
                add(finCard, "depredamount", entry.getBigDecimal("addeddepreamount"));
                finCard.set("clearperiod", 0L);
            } else {
                add(finCard, "originalval", entry.getBigDecimal("restassetvalue"));
                add(finCard, "accumdepre", entry.getBigDecimal("restaddupdepre"));
                add(finCard, "decval", entry.getBigDecimal("restdecval"));
                add(finCard, "preresidualval", entry.getBigDecimal("restpreresidualval"));
            }
        }
        // Recalculation runs only when an entry was applied, so a card with no matching
        // depreciation use keeps all its values.
        if (changed) {
            DynamicObjectWrapper wrapper = new DynamicObjectWrapper(finCard);
            FinCardCalc.setNetWorth(wrapper);
            FinCardCalc.setNetAmount(wrapper);
        }
    }

    private static void add(DynamicObject card, String field, BigDecimal amount) {
        // A null increment leaves the field unchanged. A null field counts as 0, so null plus 5
        // becomes 5.
        if (amount == null) {
            return;
        }
        card.set(field, FaCurrencyUtil.zeroIfNull(card.getBigDecimal(field)).add(amount));
    }
}
