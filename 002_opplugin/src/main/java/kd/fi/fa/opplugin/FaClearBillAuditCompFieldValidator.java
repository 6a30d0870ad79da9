/*
 * Before a clearance bill is audited, compares each detail entry's stored pre-clearance values
 * with the live cards. Quantity is always compared with the real card's asset amount. When the
 * entry's comparison field string converts to a clear-style record, original value, residual value
 * and impairment reserve are also compared with the financial card. Each mismatch adds a message
 * to the bill, and an original or residual mismatch stops the remaining value checks for that
 * entry.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.model.CompFieldsValuesPo;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;

/**
 * 清理单审核前校验清理前数值与实物卡片、财务卡片是否一致
 */
public class FaClearBillAuditCompFieldValidator extends AbstractValidator{
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");
            for(DynamicObject clearEntryEntity : clearEntries){
                String number = clearEntryEntity.getString("realcard.number");
                BigDecimal assetqty = clearEntryEntity.getBigDecimal("assetqty");
                BigDecimal assetqty_db = clearEntryEntity.getBigDecimal("realcard.assetamount");
                // 清理数量是否等于实物资产数量
                if(assetqty.compareTo(assetqty_db)!=0){
                	this.addMessage(dataEntity,
                			String .format(ResManager.loadKDString("卡片[%1$s]清理前资产数量[%2$s]与实物卡片的数量[%3$s]不一致，请核对是否做了其他业务；", "FaClearBillAuditCompFieldValidator_0", "fi-fa-opplugin",
                					new Object[0]),
                					number,assetqty,assetqty_db));
                }
                // 清理前的对比字段值
                String compfieldsv = clearEntryEntity.getString("compfieldsv");
                CompFieldsValuesPo compFieldsValuesPo = CompFieldsValuesUtils.convert(compfieldsv);
                // Entries with no snapshot, or with a snapshot of another style, skip the value
                // checks; the quantity check has already run for them.
                if(compFieldsValuesPo==null || !compFieldsValuesPo.getStyle().equals(CompFieldsValuesPo.STYLE_CLEAR)){
                    continue;
                }
                BigDecimal originalval = compFieldsValuesPo.getOriginalval();
                BigDecimal decval = compFieldsValuesPo.getDecval();
                BigDecimal preresidualval = compFieldsValuesPo.getPreresidualval();

                // Snapshot values are compared with the financial card fields as loaded now. The
                // snapshot therefore records what the values were before clearance, and the card
                // shows what they are at audit time.
                BigDecimal originalval_db = clearEntryEntity.getBigDecimal("fincard.originalval");
                BigDecimal decval_db = clearEntryEntity.getBigDecimal("fincard.decval");
                BigDecimal preresidualval_db = clearEntryEntity.getBigDecimal("fincard.preresidualval");
                //比较原值是否与财务卡片原值一致
                if(originalval.compareTo(originalval_db)!=0){
                	this.addMessage(dataEntity,
                			String .format(ResManager.loadKDString("卡片[%1$s]清理前原值[%2$s]与财务卡片的原值[%3$s]不一致，请核对是否做了其他业务；", "FaClearBillAuditCompFieldValidator_1", "fi-fa-opplugin",
                					new Object[0]),
                					number,originalval,originalval_db));
                    // After an original value mismatch, the residual and impairment checks are
                    // skipped for this entry. An entry thus gets at most one value message, plus a
                    // possible quantity message.
                    continue;
                }
                //净值与预计残值不一致时才校验残值
                if(clearEntryEntity.getBigDecimal("netamount").compareTo(clearEntryEntity.getBigDecimal("preresidualval")) != 0){
                  //比较预期残值是否与财务卡片预期残值一致
                    if(preresidualval.compareTo(preresidualval_db)!=0){
                      this.addMessage(dataEntity, 
                          String .format(ResManager.loadKDString("卡片[%1$s]清理前残值[%2$s]与财务卡片的残值[%3$s]不一致，请核对是否做了其他业务；", "FaClearBillAuditCompFieldValidator_2", "fi-fa-opplugin",
                              new Object[0]),
                              number,preresidualval,preresidualval_db));
                        continue;
                    }
                }
                //比较减值准备是否与财务卡片减值准备一致
                if(decval.compareTo(decval_db)!=0){
                	this.addMessage(dataEntity,
                			String .format(ResManager.loadKDString("卡片[%1$s]清理前减值准备[%2$s]与财务卡片的减值准备[%3$s]不一致，请核对是否做了其他业务；", "FaClearBillAuditCompFieldValidator_3", "fi-fa-opplugin",
                					new Object[0]),
                					number,decval,decval_db));
                }

            }
        }
    }
}
