/*
 * Guards the deletion of asset books and tidies up afterwards. Before the delete, an inline
 * validator rejects a book whose status is C. It also rejects a book still referenced by financial
 * cards, checking current cards first and initial cards second, and reports only the first problem
 * found for each book. After the delete transaction, orgs that are left with no book at all lose
 * their fa_billparam row for split.currentperiod.enable. The validator reads the depreuse and
 * status fields that onPreparePropertys adds to the loaded data.
 */
package kd.fi.fa.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 账簿删除校验
 */
public class FaAssetBookDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Adds depreuse and status to the fields loaded for the operation, because the validator
        // below reads both from each book.
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("depreuse");
        fieldKeys.add("status");
    }

    /**
     * Sets the reference-check ignore list on the operation option before the validator is
     * registered. References from the four listed entities then do not block the delete, and the
     * validator runs its own fa_card_fin queries in their place.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        //忽略对指定实体删除时的引用校验
        getOption().setVariableValue("ignorerefentityids", "fa_card_fin_base,fa_card_fin,fa_initcard_fin,t_fa_disdepre_log");
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                final ExtendedDataEntity[] dataEntities = getDataEntities();
                final String selectStr = "id";
                // These four filters do not depend on any one book, so they are built once and
                // shared by both queries for every entity in the batch.
                final QFilter bizPerioid = new QFilter("bizperiod", "!=", 0);
                final QFilter endPerioid = new QFilter("endperiod", "=", 99999999999L);
                final QFilter clearPerioid = new QFilter("clearperiod", "=", 0);
                final QFilter bizPerioidInitail = new QFilter("bizperiod", "=", 0);
                for (final ExtendedDataEntity extendedDataEntity : dataEntities) {
                    // An entity with no primary key value is skipped and gets no message.
                    final Object assetBookId = extendedDataEntity.getBillPkId();
                    if (assetBookId != null) {
                        final DynamicObject assetBook = extendedDataEntity.getDataEntity();
                        // A book in status C, which the message describes as already enabled,
                        // fails at once. The continue skips both card queries, so each book gets
                        // at most one message.
                        if ("C".equals(assetBook.getString("status"))) {
                            addMessage(extendedDataEntity,
                                    ResManager.loadKDString("已启用的账簿不允许删除，请先反初始化。", "FaAssetBookDeleteOpPlugin_0",
                                            "fi-fa-opplugin", new Object[0]),
                                    ErrorLevel.Error);
                            continue;
                        }
                        final long orgId = assetBook.getDynamicObject("org").getLong("id");
                        final long depreUseId = assetBook.getDynamicObject("depreuse").getLong("id");
                        final QFilter orgFilter = new QFilter("org", "=", orgId);
                        final QFilter depreUseFilter = new QFilter("depreuse", "=", depreUseId);
                        final QFilter assetBookIdFilter = new QFilter("assetbook", "=", assetBookId);
                        // Current cards are those with bizperiod not zero, endperiod equal to the
                        // fixed value 99999999999, clearperiod zero, and pointing at this book.
                        // Any match blocks the delete and skips the initial-card query.
                        final QFilter[] filterFincard = {bizPerioid, endPerioid, clearPerioid, assetBookIdFilter};
                        final DynamicObjectCollection finCards =
                                QueryServiceHelper.query("fa_card_fin", selectStr, filterFincard);
                        if (finCards.size() > 0) {
                            addMessage(extendedDataEntity,
                                    ResManager.loadKDString("存在引用不能被删除：[财务卡片]的字段[资产账簿]引用了此资料数据。",
                                            "FaAssetBookDeleteOpPlugin_1", "fi-fa-opplugin",
                                            new Object[0]),
                                    ErrorLevel.Error);
                            continue;
                        }
                        // Initial cards keep the same endperiod and clearperiod rules but need
                        // bizperiod zero, and are also narrowed to the book's org and depreuse.
                        // For example, a card with bizperiod 0 under the same org and depreuse
                        // that points at this book blocks it with the initial-card message.
                        final QFilter[] filterFincardInitail =
                                {orgFilter, depreUseFilter, bizPerioidInitail, endPerioid, clearPerioid, assetBookIdFilter};
                        final DynamicObjectCollection finInitailCards =
                                QueryServiceHelper.query("fa_card_fin", selectStr, filterFincardInitail);
                        if (finInitailCards.size() > 0) {
                            addMessage(extendedDataEntity,
                                    ResManager.loadKDString("存在引用不能被删除：[财务卡片初始化]的字段[资产账簿]引用了此资料数据。",
                                            "FaAssetBookDeleteOpPlugin_2", "fi-fa-opplugin",
                                            new Object[0]),
                                    ErrorLevel.Error);
                        }
                    }
                }
            }
        });
    }

    //删除主账簿，如果根据组织id找不到账簿，则需要删除params配置表数据
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        for (DynamicObject assetBook : dataEntities) {
            // Orgs collect into a set, so deleting two books of the same org checks that org only
            // once.
            orgIds.add(assetBook.getLong(Fa.id("org")));
        }
        // This runs after the operation's transaction, so the query sees the books that remain
        // rather than the ones just deleted.
        DynamicObjectCollection books =
                QueryServiceHelper.query("fa_assetbook", "org", new QFilter[]{new QFilter("org", "in", orgIds)});
        Set<Long> hasBookOrgIds = new HashSet<>(books.size());
        books.stream().forEach(t -> hasBookOrgIds.add(t.getLong("org")));
        orgIds.removeAll(hasBookOrgIds);//过滤组织id，只保留没有账簿的组织id
        // Example: books of orgs 1 and 2 are deleted, and org 1 still has another book. orgIds
        // shrinks to {2}, and only org 2's split.currentperiod.enable row is deleted.
        DeleteServiceHelper.delete("fa_billparam",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("param", "=",
                        "split.currentperiod.enable")});
    }
}
