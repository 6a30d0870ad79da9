/*
 * Rejects saving or submitting an asset bill whose product line is disabled or outside the range
 * available to the bill's main organisation. BILL_MAP tells validate, per entity, which field is
 * the main organisation, which entry holds the product lines, and which field is the product line;
 * an empty entry key means the line sits on the header. For each bill, getProductLine gathers the
 * non-zero product line ids and queries which of them are valid. checkProductLine then compares
 * each header or entry value with that set and returns a message for every miss.
 */
package kd.fi.fa.opplugin.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 产品线校验(目前用于卡片,工程入账单)
 */
public class FaProductLineValidator extends AbstractValidator {

    /**
     * Any other operation returns at once without checks.
     */
    private static final List<String> OP_KEY = Arrays.asList("save", "submit", "assetcardinitsave");

    /**
     * Each value holds the main org field, the entry key and the product line field, in that
     * order; an empty entry key means the product line is a header field.
     */
    private static final Map<String, ThreeTuple<String, String, String>> BILL_MAP = new HashMap<>(5);

    static {
        BILL_MAP.put("fa_engineeringbill", new ThreeTuple<>("assetunit", "assetsentryadd", "productline"));
        BILL_MAP.put("fa_card_real", new ThreeTuple<>("assetunit", "", "productline"));
        BILL_MAP.put("fa_asset_card", new ThreeTuple<>("org", "", "productline"));
        BILL_MAP.put("fa_initcard_real", new ThreeTuple<>("assetunit", "", "productline"));
        BILL_MAP.put("fa_asset_initcard", new ThreeTuple<>("org", "", "productline"));
    }

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        String entity = getEntityKey();
        ThreeTuple<String, String, String> threeTuple = BILL_MAP.get(entity);
        // Entities missing from BILL_MAP are skipped too, since their tuple is null.
        if(!OP_KEY.contains(operateKey) || threeTuple == null) {
            return;
        }
        String mainOrgField = threeTuple.item1;
        String entryField = threeTuple.item2;
        String productLineField = threeTuple.item3;
        String productLineIdField = Fa.dot(productLineField, "id");
        String productLineNumberField = Fa.dot(productLineField, "number");

        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject mainOrg = bill.getDynamicObject(mainOrgField);
            // The valid set is queried once per bill, not once per entry row.
            Set<Long> validProductLines = getProductLine(bill, entryField, productLineIdField, mainOrg.getLong("id"));
            if (StringUtils.isNotEmpty(entryField)) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryField);
                // Each failing row adds its own message, so one bill can collect several errors.
                for (DynamicObject entry : entries) {
                        String message = checkProductLine(entry, productLineNumberField, productLineIdField, validProductLines);
                        if(message != null) {
                            this.addErrorMessage(dataEntity, message);
                        }
                }
            } else {
                String message = checkProductLine(bill, productLineNumberField, productLineIdField, validProductLines);
                if(message != null) {
                    this.addErrorMessage(dataEntity, message);
                }
            }
        }
    }

    private Set<Long> getProductLine(DynamicObject bill, String entryField, String productLineIdField, long mainOrgId) {
        Set<Long> productLineIds = new HashSet<>(16);
        if (StringUtils.isNotEmpty(entryField)) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryField);
            for (DynamicObject entry : entries) {
                // A zero id marks an unset product line and is left out of the query.
                long productLineId = entry.getLong(productLineIdField);
                if(productLineId != 0) {
                    productLineIds.add(productLineId);
                }
            }
        } else {
            long productLineId = bill.getLong(productLineIdField);
            if(productLineId != 0) {
                productLineIds.add(productLineId);
            }
        }

        // With no product line set, no query runs; the empty set is never consulted, because
        // checkProductLine lets zero ids pass.
        if(productLineIds.size() == 0) {
            return new HashSet<>(0);
        }
        // A line counts as valid only if it is within the organisation's bd_productline base data
        // range, is one of the collected ids, and has enable equal to "1".
        QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_productline", mainOrgId);
        QFilter idFilter = new QFilter("id", "in", productLineIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("bd_productline", "id", new QFilter[]{acctFilter, idFilter, enableFilter});
        Set<Long> validProductLines = new HashSet<>(collection.size());
        for (DynamicObject productLine : collection) {
            validProductLines.add(productLine.getLong("id"));
        }
        return validProductLines;
    }

    private String checkProductLine(DynamicObject dynamicObject, String productLineNumberField, String productLineIdField, Set<Long> validProductLines) {
        long productLineId = dynamicObject.getLong(productLineIdField);
        if (productLineId != 0 && !validProductLines.contains(productLineId)) {
            String productLineNumber = dynamicObject.getString(productLineNumberField);
            return String.format(ResManager.loadKDString("产品线%s不在可用范围内，操作失败。", "FaProductLineValidator_0", "fi-fa-opplugin", new Object[0]), productLineNumber);
        }

        // Null tells the caller the value passed, so no error is added.
        return null;
    }

}
