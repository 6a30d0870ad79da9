/*
 * Rejects change bills that alter the start date, storage status or quantity of real cards created
 * as data assets. Only field entries whose real card has the source flag DATAASSET are kept. Each
 * kept entry that targets one of the three unsupported fields and has differing before- and
 * after-values is grouped by card number. One line per card then goes into a single error message
 * for the bill.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.SourceFlagEnum;

/**
 * 检查是否包含数据资产的实物卡片且变更项是否属于不支持的变更项
 **/
public class FaChangeBillRealCardChangeItemValidator extends AbstractValidator {

    /**
     * key: 不支持变更的字段
     * value: 字段中文名
     */
    private static final Map<String, String> NOT_SUPPORT_FIELDS = new HashMap<>(3);

    static {
        // Keyed by the full entity.field name as stored in an entry's field. The values are the
        // localized labels shown in the message, loaded once when the class initializes.
        NOT_SUPPORT_FIELDS.put("fa_card_real.realaccountdate", ResManager.loadKDString("启用日期", "FaChangeBillRealCardChangeItemValidator_0", "fi-fa-opplugin", new Object[0]));
        NOT_SUPPORT_FIELDS.put("fa_card_real.isstoraged", ResManager.loadKDString("库存状态", "FaChangeBillRealCardChangeItemValidator_1", "fi-fa-opplugin", new Object[0]));
        NOT_SUPPORT_FIELDS.put("fa_card_real.assetamount", ResManager.loadKDString("资产数量", "FaChangeBillRealCardChangeItemValidator_2", "fi-fa-opplugin", new Object[0]));
    }


    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // 单据数据，只取建卡方式为数据资产的分录行
            DynamicObject bill = dataEntity.getDataEntity();
            // Entries for cards with any other source flag are never checked here.
            DynamicObjectCollection fieldEntity = bill.getDynamicObjectCollection("fieldentry").stream().filter(row -> SourceFlagEnum.DATAASSET.name().equals(row.getDynamicObject("realcard1").getString("sourceflag")))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            // 不支持的变更项
            Map<String, Set<String>> realCardChangeItemMap = new HashMap<>(fieldEntity.size());
            for (DynamicObject row : fieldEntity) {
                String field = NOT_SUPPORT_FIELDS.get(row.getString("field"));
                // An entry whose after-value equals its before-value passes even for an
                // unsupported field. The comparison is made on the stored strings.
                if (field != null && !row.getString("beforevalue").equals(row.getString("aftervalue"))) {
                    String number = row.getDynamicObject("realcard1").getString("number");
                    // Grouped by card number, so a card with several unsupported changes gets one
                    // line listing all their labels, each label only once.
                    realCardChangeItemMap.computeIfAbsent(number, items -> new HashSet<>(3)).add(field);
                }
            }

            if (realCardChangeItemMap.size() > 0) {
                StringBuilder errorMessageSb = new StringBuilder();
                for (Map.Entry<String, Set<String>> entry : realCardChangeItemMap.entrySet()) {
                    // One line per card, each ended with CR LF, and all lines are added as one
                    // error for the bill.
                    errorMessageSb.append(String.format(ResManager.loadKDString("资产编码为【%1s】的实物卡片建卡方式是【数据资产】，不支持变更【%2s】。", "FaChangeBillRealCardChangeItemValidator_3", "fi-fa-opplugin", new Object[0]), entry.getKey(), String.join(",", entry.getValue()))).append("\r\n");
                }
                this.addErrorMessage(dataEntity, errorMessageSb.toString());
            }

        }
    }
}
