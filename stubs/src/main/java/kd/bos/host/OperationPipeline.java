// Stand-in for the platform (kd.bos): the operation pipeline that runs the registered plug-ins and validators of an operation.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.exception.KDException;

/**
 * One operation on a batch of bills: the plug-ins' onPreparePropertys and onAddValidators, the
 * validators (bills with a message are left out of the later steps), beforeExecuteOperationTransaction
 * (may cancel), then in one transaction beginOperationTransaction, the operation's own effect and
 * endOperationTransaction, then afterExecuteOperationTransaction. An exception from a plug-in or
 * validator ends the operation with its message as an error.
 */
final class OperationPipeline {

    private static final Map<String, String> NAMES = Map.of("save", "保存", "submit", "提交", "audit", "审核",
            "unaudit", "反审核", "delete", "删除", "enable", "启用", "disable", "禁用");

    private final String entity;
    private final String operation;
    private final MainEntityType type;
    private final OperateOption option = OperateOption.create();
    private final OperationResult result = new OperationResult();
    private final List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
    private final List<AbstractValidator> registeredValidators = new ArrayList<>();

    OperationPipeline(String entity, String operation, Map<String, String> options) {
        this.entity = entity;
        this.operation = operation;
        this.type = EntityMetadataCache.getDataEntityType(entity);
        if (options != null) {
            options.forEach(option::setVariableValue);
        }
        for (String plugIn : Registry.classes("op", entity, operation)) {
            AbstractOperationServicePlugIn p = Registry.create(plugIn, AbstractOperationServicePlugIn.class);
            p.initialize(type, option, result);
            plugIns.add(p);
        }
        for (String validator : Registry.classes("validator", entity, operation)) {
            registeredValidators.add(Registry.create(validator, AbstractValidator.class));
        }
    }

    OperationResult run(DynamicObject[] bills) {
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugIns.forEach(p -> p.onPreparePropertys(prepare));
            List<ExtendedDataEntity> valid = validate(bills);
            if (valid.isEmpty()) {
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(valid);
            for (AbstractOperationServicePlugIn p : plugIns) {
                p.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    fail(before.getCancelMessage());
                    return result;
                }
            }
            DynamicObject[] dataEntities = before.getDataEntities();
            try (TXHandle tx = TX.required()) {
                try {
                    BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operation, dataEntities);
                    plugIns.forEach(p -> p.beginOperationTransaction(begin));
                    effect(dataEntities);
                    EndOperationTransactionArgs end = new EndOperationTransactionArgs(dataEntities);
                    plugIns.forEach(p -> p.endOperationTransaction(end));
                } catch (RuntimeException e) {
                    // Only the transaction is marked for rollback. The plug-ins get no
                    // rollbackOperation call, which the platform makes after an operation's
                    // transaction rolls back.
                    tx.markRollback();
                    throw e;
                }
            }
            for (DynamicObject bill : dataEntities) {
                if (!result.getSuccessPkIds().contains(bill.getPkValue())) {
                    result.getSuccessPkIds().add(bill.getPkValue());
                }
            }
            AfterOperationArgs after = new AfterOperationArgs(dataEntities);
            plugIns.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (RuntimeException e) {
            if (!(e instanceof KDException)) {
                e.printStackTrace();
            }
            fail(e instanceof KDException ? e.getMessage() : e.toString());
        }
        return result;
    }

    /** Runs every validator on every bill; returns the bills that got no message. */
    private List<ExtendedDataEntity> validate(DynamicObject[] bills) {
        ExtendedDataEntity[] all = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            all[i] = new ExtendedDataEntity(bills[i], i);
        }
        AddValidatorsEventArgs add = new AddValidatorsEventArgs();
        plugIns.forEach(p -> p.onAddValidators(add));
        List<AbstractValidator> validators = new ArrayList<>(add.getValidators());
        validators.addAll(registeredValidators);
        ValidateContext context = new ValidateContext(type, operation, NAMES.getOrDefault(operation, operation),
                option, result.getValidateResult());
        for (AbstractValidator validator : validators) {
            validator.initialize(context, entity, all);
            validator.validate();
        }
        Set<Integer> failed = result.getValidateResult().getErrorDataIndexs();
        if (!failed.isEmpty()) {
            result.setSuccess(false);
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (ExtendedDataEntity e : all) {
            if (!failed.contains(e.getDataEntityIndex())) {
                valid.add(e);
            }
        }
        return valid;
    }

    /** The operation's own effect on the bills that passed. */
    private void effect(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // the entity's own status field: billstatus where it has one, else status
            String status = bill.getDynamicObjectType().getProperty("billstatus") != null ? "billstatus" : "status";
            switch (operation) {
                case "save":
                    Store.save(bill);
                    break;
                case "submit":
                    bill.set(status, BillStatus.B.name());
                    Store.save(bill);
                    break;
                case "audit":
                    bill.set(status, BillStatus.C.name());
                    bill.set("auditdate", new Date());
                    Store.save(bill);
                    break;
                case "unaudit":
                    bill.set(status, BillStatus.A.name());
                    bill.set("auditdate", null);
                    Store.save(bill);
                    break;
                case "delete":
                    Store.delete(entity, bill.getPkValue());
                    break;
                case "enable":
                case "disable":
                    bill.set("enable", "enable".equals(operation) ? "1" : "0");
                    Store.save(bill);
                    break;
                default:
                    // any other operation has no effect of its own: its plug-ins do the work
            }
        }
    }

    private void fail(String message) {
        result.setSuccess(false);
        result.setMessage(message);
        result.addErrorInfo(new OperateErrorInfo(NAMES.getOrDefault(operation, operation), message,
                ErrorLevel.Error.name(), null));
    }
}
