/*
 * Validates asset book saves in two passes. First, for each book already stored, checkModifyEnable
 * compares its changed properties with the stored copy. It rejects edits when the book is in
 * status C or when its org has financial cards or real cards generated by lease contracts. Then
 * checkAssetBookData4LeaseInit takes the main books in the batch and checks any org that has lease
 * initialization data. It requires depreciation system, base currency, exchange table and period
 * type to match, and the lease start period not to precede the book's. Each failing rule adds its
 * own message, so one book can collect several.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

public class FaAssetBookSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Errors from checkModifyEnable are attached book by book. The lease check then runs over
        // the whole batch whatever those results were.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();
            List<String> errorInfo = checkModifyEnable(book);
            if (!errorInfo.isEmpty()) {
                errorInfo.forEach(v -> addErrorMessage(dataEntity, v));
            }
        }
        checkAssetBookData4LeaseInit();
    }

    //保存主账簿，如果组织下已存在租赁初始化数据，校验相关字段要求和主账簿保持一致
    private void checkAssetBookData4LeaseInit() {
        // Keyed by org id. If a batch holds two main books for one org, the later one replaces the
        // earlier and only it is checked.
        Map<Long, ExtendedDataEntity> org2AssetBook = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject assetBook = dataEntity.getDataEntity();
            if (assetBook.getBoolean("ismainbook")) {//主账簿
                org2AssetBook.put(assetBook.getLong(Fa.id("org")), dataEntity);
            }
        }
        if (!org2AssetBook.isEmpty()) {
            // Loads only the lease init fields that are compared below.
            String field = Fa.comma("org", "depresystem", "basecurrency", "exchangetable", "periodtype", "startperiod");
            DynamicObjectCollection leaseInits =
                    QueryServiceHelper.query("fa_lease_init", field,
                            new QFilter[]{new QFilter("org", "in", org2AssetBook.keySet())});
            if (!leaseInits.isEmpty()) {
                for (DynamicObject leaseInit : leaseInits) {
                    long orgId = leaseInit.getLong("org");
                    // The query was filtered on this map's keys, so every returned org has an
                    // entry here.
                    ExtendedDataEntity dataEntity = org2AssetBook.get(orgId);
                    long depreSystemId = leaseInit.getLong("depresystem");
                    // Ids are compared as long values after the book's field value is cast and
                    // unboxed.
                    if (depreSystemId != (long) dataEntity.getValue(Fa.id("depresystem"))) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("租赁初始化资产政策与主账簿政策不一致，保存失败。",
                                        "FaAssetBookSaveValidator_0",
                                        "fi-fa-opplugin", new Object[0]));
                    }
                    long baseCurrencyId = leaseInit.getLong("basecurrency");
                    if (baseCurrencyId != (long) dataEntity.getValue(Fa.id("basecurrency"))) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("租赁初始化主业务币别与主账簿政策不一致，保存失败。",
                                        "FaAssetBookSaveValidator_1",
                                        "fi-fa-opplugin", new Object[0]));
                    }
                    long exchangeTableId = leaseInit.getLong("exchangetable");
                    if (exchangeTableId != (long) dataEntity.getValue(Fa.id("exchangetable"))) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("租赁初始化汇率表与主账簿政策不一致，保存失败。",
                                        "FaAssetBookSaveValidator_2",
                                        "fi-fa-opplugin", new Object[0]));
                    }
                    long periodTypeId = leaseInit.getLong("periodtype");
                    if (periodTypeId != (long) dataEntity.getValue(Fa.id("periodtype"))) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("租赁初始化期间类型与主账簿政策不一致，保存失败。",
                                        "FaAssetBookSaveValidator_3",
                                        "fi-fa-opplugin", new Object[0]));
                    }
                    long startPeriodId = leaseInit.getLong("startperiod");
                    // Start periods are compared by numeric id order. A lease start id of 100
                    // against a book start id of 105 fails, while 105 against 100 passes.
                    if (startPeriodId < (long) dataEntity.getValue(Fa.id("startperiod"))) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("租赁初始化启用期间早于主账簿启用期间，保存失败。",
                                        "FaAssetBookSaveValidator_4",
                                        "fi-fa-opplugin", new Object[0]));
                    }
                }
            }
        }
    }


    /**
     * Returns the messages that block saving edits to an existing book. An empty list lets the
     * save go on.
     */
    private List<String> checkModifyEnable(DynamicObject book) {
        List<String> errorInfo = new ArrayList<>(1);
        boolean fromDatabase = book.getDataEntityState().getFromDatabase();
        // A new book has no stored state to compare against, so it passes with no messages.
        if (!fromDatabase) {
            return errorInfo;
        }
        // Status and org are read from the stored copy, so the checks use the values as they were
        // before this edit.
        DynamicObject bookFromDataBase = BusinessDataServiceHelper.loadSingle(book.getPkValue(), "fa_assetbook");
        DynamicObject org = bookFromDataBase.getDynamicObject("org");
        Iterable<IDataEntityProperty> properties = book.getDataEntityState().getBizChangedProperties();
        Iterator<IDataEntityProperty> iterator = properties.iterator();
        String status = bookFromDataBase.getString("status");
        boolean existsLeaseRealCard = FaUtils.existsLeaseRealCard(org.getLong("id"));
        // depreuse is read from the edited book, so the financial-card check uses the new depreuse
        // value.
        long depreuse = book.getLong("depreuse_id");
        boolean existsFinCard = FaUtils.existsFincardByOrgAndDepreuse(org.getLong("id"), depreuse);
        // Drops changes that are always allowed, namely name and accdatevalidate. A change of
        // number is also dropped, but only when the stored status is not C and the org has neither
        // financial cards nor lease-generated real cards.
        while (iterator.hasNext()) {
            IDataEntityProperty property = iterator.next();
            if (property.getName().equals("name") || property.getName().equals("accdatevalidate")) {
                iterator.remove();
            }
            if (property.getName().equals("number")) {
                if (!"C".equals(status) && !existsFinCard && !existsLeaseRealCard) {
                    iterator.remove();
                }
            }
        }
        // Any change still left is blocked by whichever of the three conditions hold. Example:
        // changing only name on a status C book gives no message, while changing number on a book
        // whose org has financial cards gives the financial-card message. If changes remain but
        // none of the conditions holds, nothing is reported.
        if (properties.iterator().hasNext()) {
            if ("C".equals(status)) {
                errorInfo.add(ResManager.loadKDString("当前组织“%s”账簿已经启用，不允许修改。", "FaAssetBookSaveValidator_5",
                        "fi-fa-opplugin", new Object[]{org.getString("number")}));
            }
            if (existsLeaseRealCard) {
                errorInfo.add(ResManager.loadKDString("该核算组织存在租赁合同生成的实物卡片，不允许修改账簿。",
                        "FaAssetBookSaveValidator_6", "fi-fa-opplugin",
                        new Object[0]));
            }
            if (existsFinCard) {
                errorInfo.add(ResManager.loadKDString("该核算组织存在财务卡片，不允许修改账簿。",
                        "FaAssetBookSaveValidator_7", "fi-fa-opplugin",
                        new Object[0]));
            }
        }
        return errorInfo;
    }
}
