/*
 * Rejects change bills whose recorded before-values no longer match the current values on the
 * asset cards. For each bill it collects card ids from the field entries and asks FaChangeBillUtil
 * for the change type. It then loads only the real cards, the financial cards, or both that this
 * type calls for, keyed by primary key. Each entry's field names an entity and a field, and the
 * current value is read from the matching card and compared with the stored before-value. Numbers
 * of cards with any mismatch are gathered and reported in one message per bill.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 变更单的变更前值 校验
 **/
public class FaChangeBillBeforeValueValidator extends AbstractValidator {

    /**
     * Used only to record the exception raised when an entry's values cannot be compared.
     */
    private static final Log log = LogFactory.getLog(FaChangeBillBeforeValueValidator.class);

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // 处理单据数据
            DynamicObject changeBill = dataEntity.getDataEntity();
            DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            // 获取分录上的真实卡片id和财务信息id
            Set<Long> realCardIds = fieldEntry.stream().map(v -> v.getLong(Fa.id("realcard1"))).collect(Collectors.toSet());
            Set<Long> finCardIds = fieldEntry.stream().map(v -> v.getLong(Fa.id("fincard1"))).collect(Collectors.toSet());
            BusyTypeDetailEnum changeTypeDetail = FaChangeBillUtil.getChangeTypeDetail(fieldEntry);
            {
                // 获取所有的真实卡片信息
                Map<Object, DynamicObject> realId2Dynamic = new HashMap<>(FaUtils.getInitialCapacity43(realCardIds.size()));
                // Real cards are loaded only for REAL_CHG and REAL_FIN_CHG. For any other type
                // this map stays empty, so lookups of real cards yield null.
                if (BusyTypeDetailEnum.REAL_CHG == changeTypeDetail || BusyTypeDetailEnum.REAL_FIN_CHG == changeTypeDetail) {
                    DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardIds.toArray(), EntityMetadataCache.getDataEntityType("fa_card_real"));
                    realId2Dynamic = Arrays.stream(realCards).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
                }
                Map<Object, DynamicObject> finId2Dynamic = new HashMap<>(FaUtils.getInitialCapacity43(finCardIds.size()));
                // Financial cards are loaded only for FIN_CHG and REAL_FIN_CHG, following the same
                // rule as the real cards.
                if (BusyTypeDetailEnum.FIN_CHG == changeTypeDetail || BusyTypeDetailEnum.REAL_FIN_CHG == changeTypeDetail) {
                    DynamicObject[] finCards = BusinessDataServiceHelper.load(finCardIds.toArray(), EntityMetadataCache.getDataEntityType("fa_card_fin"));
                    finId2Dynamic = Arrays.stream(finCards).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
                }
                // 保存存疑的卡片编码集合
                Set<String> beforeValueHasChangeNumbers = new HashSet<>(4);

                for (DynamicObject entry : fieldEntry) {
                    DynamicObject realCard = entry.getDynamicObject("realcard1");
                    long realCardId = realCard.getLong("id");
                    long finCardId = entry.getLong(Fa.id("fincard1"));
                    String field = entry.getString("field");
                    // The field is expected in the form entity.field. For example,
                    // "fa_card_real.assetamount" gives the entity name fa_card_real and the field
                    // name assetamount. Reading split[1] requires at least one dot.
                    String[] split = field.split("\\.");
                    String entryName = split[0];
                    String fieldName = split[1];
                    try {
                        // 过滤掉beforevalue为空的数据
                        String beforeValue = entry.getString("beforevalue");
                        // Entries without a before-value are never treated as changed.
                        if (beforeValue == null || beforeValue.isEmpty()) {
                            continue;
                        }
                        // 按字段所属实体取卡片上的当前值
                        DynamicObject dy = "fa_card_real".equals(entryName) ? realId2Dynamic.get(realCardId) : finId2Dynamic.get(finCardId);
                        Object dbData = FaUtils.getValueFromDy(dy, fieldName);
                        if (dbData instanceof BigDecimal) {
                            // Numbers are compared by value, so scale does not matter. A
                            // before-value of "10.00" matches a card value of 10, which a string
                            // comparison would reject.
                            if (new BigDecimal(beforeValue).compareTo((BigDecimal) dbData) != 0) {
                                beforeValueHasChangeNumbers.add(realCard.getString("number"));
                            }
                        } else {
                            // All other types are compared by their string form, so the
                            // before-value must match exactly what toString produces for the card
                            // value.
                            if (!dbData.toString().equals(beforeValue)) {
                                beforeValueHasChangeNumbers.add(realCard.getString("number"));
                            }
                        }
                    } catch (Exception e) {
                        // A value that cannot be compared (no card value, a before value that is no number) counts as changed.
                        log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                        beforeValueHasChangeNumbers.add(realCard.getString("number"));
                    }
                }
                if (!beforeValueHasChangeNumbers.isEmpty()) {
                    // All flagged card numbers go into a single message, joined with 、.
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%s]信息已经发生变化，请重新制单。",
                            "FaChangeBillBeforeValueValidator_0", "fi-fa-opplugin", new Object[0]), String.join("、", beforeValueHasChangeNumbers)));
                }
            }
        }
    }
}
