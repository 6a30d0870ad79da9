/*
 * Save plug-in for dispatch bills. It asks for the organization, dispatch date and entry card
 * fields to be loaded, then adds the change-apply validator after the inherited ones, so a card
 * with a pending change application cannot be dispatched.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;

/**
 * <p> 调拨单：保存操作插件（提交操作插件 FaDispatchBillSubmitOp 继承它）</p>
 */
public class FaDispatchBillSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 调拨组织、调拨日期和分录上的卡片（id、编码），子类按它们取财务卡片。
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys added here are loaded with the bill for the operation; the validators and the
        // submit subclass can only read fields that were requested this way.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("dispatchdate");
        fieldKeys.add("dispatchentry");
        fieldKeys.add("dispatchentry.realcard");
        fieldKeys.add("dispatchentry.realcard.number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //变更申请单校验：卡片上有未生成变更单的变更申请单时不能调拨
        e.addValidator(new FaChangeApplyValidator());
    }
}
