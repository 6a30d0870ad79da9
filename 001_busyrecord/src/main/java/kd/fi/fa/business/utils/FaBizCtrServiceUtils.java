/*
 * Moves or releases the card controls that a bill's entry rows hold in fa_bizctr. It collects the
 * master ids of the cards on the entry and loads every control row for those cards. It keeps only
 * rows held by one of the given source bills, then deletes them when releasing, or rewrites their
 * holder to the target bill and saves them.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 卡片的业务控制记录（fa_bizctr）：一条记录表示一张单据（billid + entityname）占用着一张卡片（实物卡片主数据id）。
 */
public class FaBizCtrServiceUtils {

    private static final String BIZ_CTR = "fa_bizctr";

    /**
     * 没有持有单据：转给它即释放控制
     */
    public static final String NO_ENTITY_NAME = "NOENTITYNAME";

    /**
     * 单据分录上的卡片，原由 fromSources 中的单据持有的控制转给目标单据；目标单据 id 为 0
     * （或标识为 NOENTITYNAME）时释放这些控制。其他单据持有的控制不动。
     *
     * @param bill           单据
     * @param entryKey       分录标识
     * @param cardField      分录上实物卡片字段
     * @param fromSources    原持有单据
     * @param toBillId       目标单据id
     * @param toEntityName   目标单据标识
     */
    public static void updateOneBillBizCtrForBill(DynamicObject bill, String entryKey, String cardField,
                                                  List<FaBizCtrSource> fromSources, long toBillId, String toEntityName) {
        Set<Long> masterIds = new HashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            DynamicObject realCard = row.getDynamicObject(cardField);
            if (realCard != null) {
                long masterId = realCard.getLong("masterid");
                // Controls are keyed by master id; a card whose masterid is 0 uses its own id
                // instead.
                masterIds.add(masterId != 0L ? masterId : realCard.getLong("id"));
            }
        }
        // With no cards or no source bills, there is nothing to match, so no query runs and
        // nothing changes.
        if (masterIds.isEmpty() || fromSources.isEmpty()) {
            return;
        }
        // Release is decided once for the whole call: a target id of 0 or the NOENTITYNAME marker
        // deletes rows instead of moving them.
        boolean release = toBillId == 0L || NO_ENTITY_NAME.equals(toEntityName);
        List<Object> released = new ArrayList<>();
        List<DynamicObject> moved = new ArrayList<>();
        for (DynamicObject ctr : BusinessDataServiceHelper.load(BIZ_CTR, "id,realcardmasterid,billid,entityname",
                new QFilter[]{new QFilter("realcardmasterid", "in", masterIds)})) {
            long billId = ctr.getLong("billid");
            String entityName = ctr.getString("entityname");
            // Rows held by bills not in fromSources are left alone, even though they cover the
            // same cards.
            if (fromSources.stream().noneMatch(source -> source.isBill(billId, entityName))) {
                continue;
            }
            if (release) {
                released.add(ctr.getPkValue());
            } else {
                // Both holder fields are rewritten, so the row now belongs to the target bill; all
                // moved rows are saved in one batch below.
                ctr.set("billid", toBillId);
                ctr.set("entityname", toEntityName);
                moved.add(ctr);
            }
        }
        // The delete and the save are each skipped when empty, so a call that matches nothing
        // writes nothing.
        if (!released.isEmpty()) {
            DeleteServiceHelper.delete(BIZ_CTR, new QFilter[]{new QFilter("id", "in", released)});
        }
        if (!moved.isEmpty()) {
            SaveServiceHelper.save(moved.toArray(new DynamicObject[0]));
        }
    }
}
