/*
 * Validates imported financial asset cards whose linked real card came from a lease contract or an
 * initial lease contract. A first pass over the data entities skips cards that are not imported or
 * have no real card, and rejects a nonzero original-currency amount. In that pass, newly created
 * lease cards are rejected outright, and lease cards that already exist in storage are collected
 * by id. A single batch query then loads the stored values of those existing cards, and each
 * protected field is compared with the incoming value, adding one error per changed field.
 * Initial-lease cards lock six fields; lease-contract cards lock three.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.common.util.Fa;

public class LeasePushCardValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Keyed by card id, this holds only imported, lease-sourced cards that were loaded from
        // storage; it is filled in the first loop and read back after the batch query.
        Map<Long, ExtendedDataEntity> idToFin = new HashMap<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject finCard = dataEntity.getDataEntity();
            // 引入
            if (!finCard.containsProperty("isimport") || !finCard.getBoolean("isimport")) {
                continue;
            }
            DynamicObject realCard = finCard.getDynamicObject("realcard");
            if (realCard == null) {
                continue;
            }
            String realCardSourceFlag = realCard.getString("sourceflag");
            // True only for the two lease source flags; any other flag, including a missing one,
            // skips every check below.
            boolean card4Lease = SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag) || SourceFlagEnum.LEASECONTRACT.name().equals(realCardSourceFlag);
            // compareTo ignores scale, so 0.00 and 0 are both treated as zero; only lease-sourced
            // cards are held to this rule.
            if (card4Lease && finCard.getBigDecimal("originalamount").compareTo(BigDecimal.ZERO) != 0) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("来源于租赁合同的卡片不能导入原币。","LeasePushCardValidator_0",
                                "fi-fa-opplugin",
                                new Object[] {}));
            }

            // Separates a card read from storage (an update) from one created in this operation;
            // the two cases get different checks.
            boolean fromDatabase = finCard.getDataEntityState().getFromDatabase();
            // A new lease card can collect two errors: the original-amount one above and the
            // creation one here.
            if (!fromDatabase && card4Lease) {
                // 新增单
                if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片不能通过新增引入，请在初始化实物卡片中下推生成。", "LeasePushCardValidator_1",
                                    "fi-fa-opplugin",
                                    new Object[] {}));
                } else {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("租赁合同下推的财务卡片不能通过新增引入。", "LeasePushCardValidator_2",
                                    "fi-fa-opplugin",
                                    new Object[] {}));
                }

            } else if (fromDatabase && card4Lease) {
                // 变更单
                idToFin.put(finCard.getLong("id"), dataEntity);
            }
        }

        // 变更单需要限制少量字段才能修改。
        if (idToFin.isEmpty()) {
            return;
        }
        Set<Long> finCardIds = idToFin.keySet();
        // Only the columns compared below are fetched: id, the five amounts or period counts, and
        // the depreuse id path built by Fa.dot.
        String queryField =
                String.join(",", "id","originalval", "preusingamount", "depredamount", "accumdepre", "addupyeardepre",
                        Fa.dot("depreuse", "id"));
        // Ids with no stored row return nothing and therefore get no field checks.
        DynamicObjectCollection storedFinCards =
                QueryServiceHelper.query("fa_card_fin", queryField,
                        new QFilter[] {new QFilter("id", "in", finCardIds)});
        for (DynamicObject finCard4DB : storedFinCards) {
            long finCardId = finCard4DB.getLong("id");
            // The lookup always finds an entry, because the query is filtered on the map's own
            // keys.
            ExtendedDataEntity dataEntity = idToFin.get(finCardId);
            DynamicObject saveFinCard = dataEntity.getDataEntity();
            // The source flag comes from the incoming card and decides which set of fields is
            // locked.
            String realCardSourceFlag = saveFinCard.getDynamicObject("realcard").getString("sourceflag");
            if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)) {
                // 初始化租赁卡片的包括原值等均不可修改
                if (finCard4DB.getBigDecimal("originalval").compareTo(saveFinCard.getBigDecimal("originalval")) != 0) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片资产原值不能修改。\r\n", "LeasePushCardValidator_3",
                                    "fi-fa-opplugin",
                                    new Object[] {}));
                }
                if (finCard4DB.getBigDecimal("preusingamount").compareTo(saveFinCard.getBigDecimal("preusingamount")) != 0) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片预计使用期间不能修改。\r\n", "LeasePushCardValidator_4",
                                    "fi-fa-opplugin",
                                    new Object[] {}));
                }
                if (finCard4DB.getBigDecimal("depredamount").compareTo(saveFinCard.getBigDecimal("depredamount")) != 0) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片已折旧期间不能修改。\r\n", "LeasePushCardValidator_5",
                                    "fi-fa-opplugin",
                                    new Object[] {}));
                }
                if (finCard4DB.getBigDecimal("accumdepre").compareTo(saveFinCard.getBigDecimal("accumdepre")) != 0) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片累计折旧不能修改。\r\n", "LeasePushCardValidator_6",
                                    "fi-fa-opplugin",
                                    new Object[] {}));
                }
                if (finCard4DB.getBigDecimal("addupyeardepre").compareTo(saveFinCard.getBigDecimal("addupyeardepre")) != 0) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片本年累计折旧不能修改。\r\n", "LeasePushCardValidator_7",
                                    "fi-fa-opplugin",
                                    new Object[] {}));
                }
                // Both depreuse ids are read as primitive longs, so != compares the values.
                if (finCard4DB.getLong(Fa.dot("depreuse", "id")) != saveFinCard.getLong(Fa.dot("depreuse", "id"))) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片折旧用途不能修改。\r\n", "LeasePushCardValidator_8",
                                    "fi-fa-opplugin",
                                    new Object[] {}));
                }
            } else {
                // Plain lease-contract cards lock only the original value, the expected usage
                // periods and depreuse; the depreciation amounts may change.
                if (finCard4DB.getBigDecimal("originalval").compareTo(saveFinCard.getBigDecimal("originalval")) != 0) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("租赁合同下推的财务卡片资产原值不能修改。\r\n", "LeasePushCardValidator_9",
                                    "fi-fa-opplugin",
                                    new Object[] {}));
                }
                if (finCard4DB.getBigDecimal("preusingamount").compareTo(saveFinCard.getBigDecimal("preusingamount")) != 0) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("租赁合同下推的财务卡片预计使用期间不能修改。\r\n", "LeasePushCardValidator_10",
                                    "fi-fa-opplugin",
                                    new Object[] {}));
                }
                if (finCard4DB.getLong(Fa.dot("depreuse", "id")) != saveFinCard.getLong(Fa.dot("depreuse", "id"))) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("租赁合同下推的财务卡片折旧用途不能修改。\r\n", "LeasePushCardValidator_11",
                                    "fi-fa-opplugin",
                                    new Object[] {}));
                }
            }
        }
    }
}
