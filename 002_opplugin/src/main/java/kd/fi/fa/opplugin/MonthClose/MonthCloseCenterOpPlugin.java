/*
 * Runs a period close for one asset book from the automatic close center and records the outcome.
 * beginOperationTransaction resolves the real book from the org and depreciation purpose of the
 * first data entity. It hands that book to the single-book auto-close handler and turns the
 * handler's result map into success or error info. afterExecuteOperationTransaction then writes an
 * operation log and, for a main book whose period moved forward, advances the lease opening
 * parameter's period. On success it also generates clear bills from audited clear apply bills,
 * deferred to commit when a transaction is open. The assetBook field is set only in the first
 * step, so every later step depends on that step having run.
 */
package kd.fi.fa.opplugin.MonthClose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.business.depretask.DepreStatusEnum2;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.periodclose.PeriodAutoCloseSingleHandler;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.utils.FaBizCtrServiceUtils;
import kd.fi.fa.business.utils.FaBizCtrSource;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;

public class MonthCloseCenterOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MonthCloseCenterOpPlugin.class);

    private Date beginDate;
    /**
     * Full book record loaded in beginOperationTransaction; the log, lease update and clear bill
     * steps all read it, and it is null before that method runs.
     */
    private DynamicObject assetBook;
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Needed so the first data entity carries the depreciation purpose used to find the book.
        fieldKeys.add("depreuse");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        beginDate = new Date();
        // 自动结账中心的临时账簿对象
        DynamicObject fakeAssetBook = getFakeAssetBook(e);
        try {
            long orgID = (Long) fakeAssetBook.getDynamicObject("org").getPkValue();
            long typeID;
            // The purpose may arrive as a loaded object or as a raw id value; both reduce to a
            // long id, e.g. a value whose text is "123" becomes 123.
            if(fakeAssetBook.get("depreuse") instanceof DynamicObject){
                typeID = (Long) fakeAssetBook.getDynamicObject("depreuse").getPkValue();
            }else{
                typeID = Long.parseLong(fakeAssetBook.get("depreuse").toString());
            }
            QFilter org = new QFilter("org", "=", orgID);
            QFilter type = new QFilter("depreuse", "=", typeID);
            // Only the id is queried first, then the full record is loaded by that id so later
            // steps can read nested org, purpose and period fields.
            assetBook = QueryServiceHelper.queryOne("fa_assetbook", "id", new QFilter[]{org, type});
            long bookID = assetBook.getLong("id");
            assetBook = BusinessDataServiceHelper.loadSingle(bookID, "fa_assetbook");
            String closeCacheKey = getCloseCacheKey();
            // The handler reports through a map keyed by class: an Exception entry means failure,
            // and a Boolean entry gives the success flag.
            Map<Class<?>, Object> result = new PeriodAutoCloseSingleHandler(this).forCenter(assetBook, closeCacheKey);
            if (result.containsKey(Exception.class)) {
                Exception ex = getValue(Exception.class, result);
                // The stack trace left in the operation message is what
                // afterExecuteOperationTransaction later reads as the failure signal.
                operationResult.setMessage(Fa.fetchStackTrace(ex));
                throw ex;
            }
            Boolean success = getValue(Boolean.class, result);
            operationResult.setSuccess(success);
            // An unsuccessful close without an exception is recorded as an error tied to the book
            // id with an empty message.
            if (!success) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setPkValue(bookID);
                errorInfo.setMessage("");
                errorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(errorInfo);
            }
        } catch (Exception ex) {
            // Every failure in the block, including the rethrown handler exception, ends here: it
            // is added as error info, logged, and rethrown as a business exception.
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setMessage(ex.getMessage());
            errorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(errorInfo);
            logger.error(ex.getMessage(),ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Only the first selected entity is used; any further entities are ignored.
     */
    DynamicObject getFakeAssetBook(BeginOperationTransactionArgs e) {
        return e.getDataEntities()[0];
    }

    /**
     * Returns null when the option lacks the variable; the key is passed unchanged to the close
     * handler.
     */
    private String getCloseCacheKey() {
        String closeCacheKey = null;
        if (operateOption.containsVariable("closeCacheKey")) {
            closeCacheKey = operateOption.getVariableValue("closeCacheKey");
        }
        return closeCacheKey;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Failure is detected only by a message left in the operation result; clearing it keeps
        // the stack trace from surfacing as the operation's own message.
        DepreStatusEnum2 status = DepreStatusEnum2.SUC;
        String message = ResManager.loadKDString("成功", "MonthCloseCenterOpPlugin_0", "fi-fa-opplugin", new Object[0]);
        if(operationResult.getMessage() != null){
            message = operationResult.getMessage();
            operationResult.setMessage(null);
            status = DepreStatusEnum2.FAI;
        }
        // The params text records the ids of org, purpose and current period, while the name
        // fields below fill the log's display columns.
        String params = "MonthCloseCenterOpPlugin -> " + String.format(ResManager.loadKDString("组织: %1$s, 折旧用途：%2$s, 期间：%3$s", "MonthCloseCenterOpPlugin_1", "fi-fa-opplugin", new Object[0]),
                assetBook.getString(Fa.dot("org", "id")),
                assetBook.getString(Fa.dot("depreuse", "id")),
                assetBook.getString(Fa.dot("curperiod", "id")));
        FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(
                assetBook.getString(Fa.dot("org", "name")),
                assetBook.getString(Fa.dot("depreuse", "name")),
                assetBook.getString("name"),
                assetBook.getString(Fa.dot("curperiod", "name")),
                0,
                "fa_periodclosebill",
                params,
                FaOperationOpTypeEnum.PERIODCLOSE);
        // Success logs carry no message; failure logs carry the stack trace text.
        if (status.getValue().equals(DepreStatusEnum2.SUC.getValue())){
            FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.SUCCESS, null);
        }else{
            FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.FAILED, message);
        }
        // 账簿关账，更新对应的租赁期初参数的当前期间，关账只涉及主账簿
        if (assetBook.getBoolean("ismainbook")) {
            assetBookCloseUpdateLeaseInit();
        }

        // With a transaction open, generation waits for commit and is skipped on rollback, so no
        // clear bills are created for a close that is undone.
        if(operationResult.isSuccess()){
            if (TX.inTX()) {
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onEnded(boolean rollbacked) {
                        if (!rollbacked) {
                            genClearBill();
                        }
                    }
                });
            }else {
                genClearBill();
            }
        }
    }

    /**
     * 清理申请单审核完成，自动生成清理单
     */
    private void genClearBill() {
        // 过滤出账簿当前期间内已审核且未生成清理单的清理申请单
        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "curperiod.begindate begindate, curperiod.enddate enddate", new QFilter[]{new QFilter("id", "=", assetBook.getPkValue())});
        // The period dates are read fresh from the database rather than from the loaded book, so
        // after a close they may belong to the newly current period.
        if(book != null){
            String selectFields = Fa.comma("id",
                    "billno",
                    Fa.dot("clrapplybill_entry", "realcard"),
                    Fa.dot("clrapplybill_entry", "realcard", "masterid"),
                    "isgenclearbill"
            );
            Date begindate = book.getDate("begindate");
            Date enddate = book.getDate("enddate");
            // Selects apply bills of the book's org that were audited within that period, are in
            // audited status and have no clear bill yet.
            QFilter qFilter = new QFilter("auditdate", ">=", begindate);
            qFilter.and("auditdate", "<=", enddate)
                    .and("billstatus", "=", BillStatus.C)
                    .and("isgenclearbill", "=", Boolean.FALSE)
                    .and("org", "=", assetBook.getLong(Fa.id("org")));
            Map<Object, DynamicObject> clearApplyBillMap = BusinessDataServiceHelper.loadFromCache("fa_clearapplybill", selectFields, qFilter.toArray());
            List<DynamicObject> clrApplyBills = new ArrayList<>(clearApplyBillMap.size());
            for (Map.Entry<Object, DynamicObject> entry : clearApplyBillMap.entrySet()) {
                DynamicObject clearApplyBill = entry.getValue();
                if (clearApplyBill != null) {
                    List<FaBizCtrSource> fromSourceList = new ArrayList<>(1);
                    fromSourceList.add(new FaBizCtrSource(clearApplyBill.getLong("id"), "fa_clearapplybill"));
                    ClearBillGenerateFacade facade = new ClearBillGenerateFacade();
                    // Each apply bill runs in its own new transaction; a failure rolls back only
                    // that bill's business control update and generation, is logged, and the loop
                    // continues.
                    try (TXHandle h = TX.requiresNew()) {
                        try {
                            FaBizCtrServiceUtils.updateOneBillBizCtrForBill(clearApplyBill, "clrapplybill_entry", "realcard", fromSourceList, 0L, "NOENTITYNAME");
                            facade.generateClearBillByApply(clearApplyBill.get("id"));
                            // The flag is set only in memory here; the batch update below persists
                            // it for the successful bills, so later runs exclude them by the
                            // isgenclearbill filter.
                            clearApplyBill.set("isgenclearbill", true);
                            clrApplyBills.add(clearApplyBill);
                        } catch (Exception e1) {
                            logger.error(String.format("清理单号为：%s的清理申请单生成清理单失败：", clearApplyBill.getString("billno")) + ThrowableHelper.toString(e1));
                            h.markRollback();
                        }
                    }
                }
            }
            if (!clrApplyBills.isEmpty()) {
                SaveServiceHelper.update(clrApplyBills.toArray(new DynamicObject[]{}));
            }
        }
    }

    /**
     * 账簿关账成功，如果当前期间为租赁期初参数最大期间之后的期间，更新租赁期初参数的当前期间
     */
    private void assetBookCloseUpdateLeaseInit() {
        // The loaded book holds the period from before the close, while the database holds the
        // period after it. For example, loaded 100 and database 101 means the close advanced the
        // book. A lease parameter at 100 then moves to 101, and one already at 101 or beyond is
        // left unchanged. This relies on period ids growing with period order.
        Object assetBookId = assetBook.getPkValue();
        long currentPeriodId = assetBook.getLong(Fa.id("curperiod"));
        DynamicObject assetBookCurPeriod = QueryServiceHelper.queryOne("fa_assetbook", "curperiod", new QFilter[]{new QFilter("id", "in", assetBookId)});
        long dbCurPeriodId = assetBookCurPeriod.getLong("curperiod");
        // 若关账后当前期间大于关账请求时的期间，则说明该月已经关账成功，要更新对应租赁期初参数的当前期间
        if (currentPeriodId < dbCurPeriodId) {
            long orgId = assetBook.getLong(Fa.id("org"));
            DynamicObject leaseInit = BusinessDataServiceHelper.loadSingle("fa_lease_init", Fa.comma("id", "curperiod"), new QFilter[]{new QFilter("org", "=", orgId)});
            if (leaseInit != null) {
                long leaseInitCurPeriodId = leaseInit.getLong(Fa.id("curperiod"));
                if (dbCurPeriodId > leaseInitCurPeriodId) {
                    leaseInit.set(Fa.id("curperiod"), dbCurPeriodId);
                    SaveServiceHelper.save(new DynamicObject[]{leaseInit});
                }
            }
        }
    }

    /**
     * Typed lookup in the handler's result map; it returns null when the key is absent.
     */
    private <T> T getValue(Class<T> clazz, Map<Class<?>, Object> result) {
        return clazz.cast(result.get(clazz));
    }
}
