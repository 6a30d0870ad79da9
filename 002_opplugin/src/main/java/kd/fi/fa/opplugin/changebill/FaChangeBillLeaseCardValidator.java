/*
 * Blocks changes on lease-contract asset cards to fields that may only be changed through a lease
 * change. Bills whose source type is "4" are skipped. The card change items are loaded once, on
 * the first bill that is checked. The set of mapped "topic.number" keys is built the first time a
 * lease card entry is seen, and is reused for the rest of the run. Each field entry that changes a
 * mapped or hidden lease item on a lease card adds its own error to the bill.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.FaChangeItemUtil;

/**
 * 租赁合同卡片中，与租赁变更对应的字段或隐藏的可变更项目，只能通过租赁变更进行变更。
 */
public class FaChangeBillLeaseCardValidator extends AbstractValidator {

    /**
     * Source-flag values that mark a real card as coming from a lease contract.
     */
    private static final List<String> LEASE_FLAG = Arrays.asList("LEASECONTRACT", "INITLEASECONTRACT");

    @Override
    public void validate() {
        Set<String> existsMappingFields = new HashSet<>(10);
        DynamicObject[] dbChangeItems = null;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject changeBill = dataEntity.getDataEntity();

            String sourceType = changeBill.getString("sourcetype");
            if ("4".equals(sourceType)) {
                continue;
            }

            // Loaded lazily, so a batch made only of skipped bills runs no query. An empty result
            // aborts the whole operation with an exception.
            if (dbChangeItems == null) {
                QFilter qFilter = new QFilter("topic", "in", new String[]{"fa_card_real", "fa_card_fin"});
                dbChangeItems = BusinessDataServiceHelper.load("fa_change_item", "id,number,topic", new QFilter[]{qFilter});
                if (dbChangeItems == null || dbChangeItems.length == 0) {
                    throw new KDBizException(ResManager.loadKDString("可变更项目数据异常。", "FaChangeBillLeaseCardValidator_0", "fi-fa-opplugin", new Object[0]));
                }
            }

            DynamicObjectCollection fieldEntryColl = changeBill.getDynamicObjectCollection("fieldentry");
            for (DynamicObject fieldEntry : fieldEntryColl) {
                DynamicObject realCard = fieldEntry.getDynamicObject("realcard1");
                String sourceFlag = realCard.getString("sourceflag");
                String field = fieldEntry.getString("field");

                // 非租赁合同卡片不校验
                if (!LEASE_FLAG.contains(sourceFlag)) {
                    continue;
                }
                // Keeps only change items whose primary key appears as a card change item in the
                // lease mapping table. Keys take the form topic.number, the same format the field
                // entry's field value is compared against.
                if (existsMappingFields.isEmpty()) {
                    DynamicObjectCollection changeItemMaps = QueryServiceHelper.query("fa_change_map", "id,leasechgitem,cardchgitem", new QFilter[0]);
                    Set<Object> cardChangeMapItems = changeItemMaps.stream().map(t -> t.get("cardchgitem")).collect(Collectors.toSet());
                    for (DynamicObject item : dbChangeItems) {
                        String key = item.getString("topic") + "." + item.getString("number");
                        if (cardChangeMapItems.contains(item.getPkValue())) {
                            existsMappingFields.add(key);
                        }
                    }
                }
                //单据变更中的字段是租赁变更对应的字段
                if (existsMappingFields.contains(field) || FaChangeItemUtil.leaseCardChangeItemHide().contains(field)) {
                    String number = realCard.getString("number");
                    // Takes the text after the first dot of the field key. For a key such as
                    // "fa_card_fin.X", the message shows "X".
                    String changeFiled = field.split("\\.")[1];
                    String msg = String.format(ResManager.loadKDString("资产编码：%1$s的%2$s字段只能通过租赁变更进行变更。", "FaChangeBillLeaseCardValidator_1", "fi-fa-opplugin", new Object[0]), number, changeFiled);
                    addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
