/*
 * Financial-card operation plugin that adds the real card's mergedcard field and realcardmasterid
 * to the loaded fields, and registers FaFinCardCommonValidator for the operation.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fa.common.util.Fa;

/**
 * 财务卡片操作常用操作插件
 */
public class FaAbstractFinCardOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These are added before loading so the data entities handed to validators carry both
        // fields.
        fieldKeys.add(Fa.dot("realcard", "mergedcard"));
        fieldKeys.add("realcardmasterid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FaFinCardCommonValidator());
    }
}
