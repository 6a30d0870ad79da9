/*
 * Guards the enable operation on storekeeper settings so that an asset organization ends up with
 * at most one enabled setting. The validator registered in onAddValidators rejects each selected
 * setting whose organization already has an enabled setting in the database.
 * beforeExecuteOperationTransaction then looks only at the entities that passed validation, given
 * by getValidExtDataEntities. If two of them share an organization, it cancels the whole
 * operation.
 */
package kd.fi.fa.opplugin.storekeeper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 库管员设置，启用时
 */
public class FaStoreKeeperEnableOp extends AbstractOperationServicePlugIn {

    /**
     * 校验资产组织是否已有启用的库管员设置，已有则不允许再启用
     *
     * @param e:操作事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Anonymous validator. It compares the stored organization of each selected setting with
        // the organizations of all currently enabled settings.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                //单据主键的集合
                List<Object> storeKeeperPks = new ArrayList<>(this.dataEntities.length);

                for (int i = 0; i < this.dataEntities.length; i++) {
                    ExtendedDataEntity entity = this.dataEntities[i];
                    storeKeeperPks.add(entity.getDataEntity().getPkValue());
                }

                //查询当前选中的库管员设置
                QFilter qFilterIn = new QFilter("id", "in", storeKeeperPks);
                QFilter qFilterEnable = new QFilter("enable", "=", "1");

                // The selected settings are reloaded by primary key, so the organization checked
                // is the stored one, not the value held on the entity. The enabled query has no
                // organization filter and returns enabled settings of every organization.
                DynamicObject[] selectedList = BusinessDataServiceHelper.load("fa_storekeeper", "id,org"
                        , new QFilter[]{qFilterIn});
                //已启用的库管员设置
                DynamicObject[] enabledList = BusinessDataServiceHelper.load("fa_storekeeper", "id,org"
                        , new QFilter[]{qFilterEnable});

                //保存已启用的资产组织id
                List<String> enabledOrgIds = new ArrayList<>(enabledList.length);
                // Each enabled setting contributes its organization id. An organization with
                // several enabled settings appears several times, which contains treats the same
                // as once.
                for (DynamicObject enabledStoreKeeper : enabledList) {
                    enabledOrgIds.add(enabledStoreKeeper.getDynamicObject("org").getString("id"));
                }

                //保存所属资产组织已有启用设置的库管员设置id
                List<String> enabledIds = new ArrayList<>(selectedList.length);
                //保存库管员设置id和资产组织名称的对应关系
                Map<String, String> id2OrgName = new HashMap<>();
                // A selected setting is flagged when its organization has any enabled setting, and
                // that includes the setting itself. For example, enabling setting A of
                // organization X while A is already enabled also reports X.
                for (DynamicObject selectedStoreKeeper : selectedList) {
                    if (enabledOrgIds.contains(selectedStoreKeeper.getDynamicObject("org").getString("id"))) {
                        String id = selectedStoreKeeper.getString("id");
                        String orgName = selectedStoreKeeper.getDynamicObject("org").getString("name");
                        enabledIds.add(id);
                        id2OrgName.put(id, orgName);
                    }
                }

                String errMsg;
                // Errors are matched back to entities by the id string, since enabledIds holds ids
                // read from the loaded objects.
                for (ExtendedDataEntity entity : this.dataEntities) {
                    String id = entity.getDataEntity().getString("id");
                    if (enabledIds.contains(id)) {
                        String orgName = id2OrgName.get(id);
                        errMsg = String.format(ResManager.loadKDString("资产组织\"%s\"已设置库管员，请直接修改。"
                                , "FaStoreKeeperEnableOp_0", "fi-fa-opplugin", new Object[0]), orgName);

                        this.addErrorMessage(entity, errMsg);
                    }
                }
            }
        });
    }

    /**
     * 多条库管员设置不能同时启用
     *
     * @param e 参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //实际需要启用的库管员设置
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();

        //需要启用的库管员主键信息
        List<Object> validPks = new ArrayList<>(10);

        // The primary keys come only from entities that survived validation, so settings already
        // rejected above are not compared here.
        for (ExtendedDataEntity item : validExtDataEntities) {
            validPks.add(item.getDataEntity().getPkValue());
        }

        //获取库管员中 组织信息集合
        DynamicObject[] validStoreKeepers = BusinessDataServiceHelper.load("fa_storekeeper", "org",
                new QFilter[]{new QFilter("id", "in", validPks)});

        //保存已存在组织Id信息
        List<Object> selectedOrgPks = new ArrayList<>(10);
        // The first setting seen for an organization records it. A second setting with the same
        // organization cancels the entire operation and returns, so none of the batch is enabled.
        // For example, enabling B and C of organization Y together cancels when C is reached.
        for (DynamicObject storeKeeper : validStoreKeepers) {
            //判断是否已存在组织信息，已存在组织信息则返回异常
            DynamicObject org = storeKeeper.getDynamicObject("org");
            Object orgPk = org.getPkValue();
            if (selectedOrgPks.contains(orgPk)) {
                String errMsg = String.format(ResManager.loadKDString("资产组织\"%s\"只能同时启用一个库管员设置。"
                        , "FaStoreKeeperEnableOp_1", "fi-fa-opplugin", new Object[0]), org.get("name"));
                e.setCancelMessage(errMsg);
                e.setCancel(true);
                return;
            }
            selectedOrgPks.add(orgPk);
        }


    }
}
