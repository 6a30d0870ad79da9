/*
 * Copies a financial card's current values into a new fa_change_fininfo snapshot linked to one
 * change bill, and saves it. The change bill pk is fixed at construction and stamped on every
 * snapshot this instance creates.
 */
package kd.fi.fa.business.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 一张变更单上的财务卡片动作。
 */
public class FaChangeCmd {

    /** 快照中保存的财务卡片字段 */
    private static final String[] SNAPSHOT_FIELDS = {"number", "depreuse", "bizperiod", "currency", "basecurrency",
            "originalval", "accumdepre", "addupyeardepre", "decval", "preresidualval", "networth", "netamount",
            "preusingamount", "depredamount", "depremethod"};

    private final Object changeBillPk;

    public FaChangeCmd(Object changeBillPk) {
        this.changeBillPk = changeBillPk;
    }

    /**
     * 保存财务卡片当前数值的快照（fa_change_fininfo，记下所属变更单和来源财务卡片）并返回它；
     * 没有财务卡片时返回 null。
     */
    public DynamicObject createFinCardSnapshot(Object finCardId) {
        // A null id or a card that does not load gives null rather than an exception, so callers
        // must check the result.
        if (finCardId == null) {
            return null;
        }
        DynamicObject finCard = BusinessDataServiceHelper.loadSingle(finCardId, "fa_card_fin");
        if (finCard == null) {
            return null;
        }
        DynamicObject snapshot = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_change_fininfo"));
        snapshot.set("changebill", changeBillPk);
        snapshot.set("fincard", finCard.getPkValue());
        for (String field : SNAPSHOT_FIELDS) {
            // Fields the loaded card entity lacks are skipped, and those snapshot fields keep
            // their defaults.
            if (finCard.containsProperty(field)) {
                snapshot.set(field, finCard.get(field));
            }
        }
        // Saved right away, so each call writes one row even if the caller ignores the returned
        // object.
        SaveServiceHelper.save(new DynamicObject[]{snapshot});
        return snapshot;
    }
}
