/*
 * Operation plugin that reverses period close for asset books, chosen by org and depreciation use,
 * until each book's current period comes back to the period the user selected. The prepare step
 * adds depreuse, curperiod and startperiod to the loaded fields. The transaction step first
 * collects org ids and a depreuse id, queries and fully loads the matching asset books, and maps
 * them by org. For each data entity it then checks the selected period against the book's start
 * and current periods. It calls PeriodCloseFacade.periodUnClose repeatedly, re-reading curperiod
 * from storage after each call. Errors go into operationResult; unexpected failures are rethrown
 * as KDBizException.
 */
package kd.fi.fa.opplugin.MonthClose;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.periodclose.PeriodCloseFacade;
import kd.fi.fa.common.util.Fa;

/**
 * 结账中心反结账操作插件
 */
public class MonthCloseCenterBackOpPlugin extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(MonthCloseCenterBackOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // These fields must be loaded so the transaction step can read them from the data
        // entities.
        fieldKeys.add("depreuse");
        fieldKeys.add("curperiod");
        fieldKeys.add("startperiod");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Holds the depreuse id of the last entity iterated; the book query filters on that single
        // value.
        long typeID = 0L;
        Set<Long> orgIds = new HashSet<>(e.getDataEntities().length);
        for (DynamicObject fakeAssetBook : e.getDataEntities()) {
            long orgID = (long) fakeAssetBook.getDynamicObject("org").getPkValue();
            orgIds.add(orgID);
            // depreuse may arrive as a loaded object or as a raw id value; both forms are reduced
            // to a long.
            if (fakeAssetBook.get("depreuse") instanceof DynamicObject) {
                typeID = (long) fakeAssetBook.getDynamicObject("depreuse").getPkValue();
            } else {
                typeID = Long.parseLong(fakeAssetBook.get("depreuse").toString());
            }
        }

        QFilter org = new QFilter("org", "in", orgIds);
        QFilter type = new QFilter("depreuse", "=", typeID);
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook",
                "org,id", new QFilter[] {org, type});
        // The query only returns rows, so the distinct ids are used to load complete asset book
        // objects.
        Object[] ids = assetBooks.stream().map(b -> b.getLong("id")).distinct().toArray();
        DynamicObject[] assetBookArray = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("fa_assetbook"));
        // One book per org is expected here; two loaded books with the same org id make toMap
        // throw IllegalStateException.
        Map<Long, DynamicObject> orgAssetBookMap = Arrays.stream(assetBookArray).collect(Collectors.toMap(b -> b.getLong("org.id"), b -> b));
        for (DynamicObject fakeAssetBook : e.getDataEntities()) {
            try {
                long orgID = (Long) fakeAssetBook.getDynamicObject("org").getPkValue();
                long selectPeriodId;
                // curperiod may likewise be an object or a raw id, and is read accordingly.
                if (fakeAssetBook.get("curperiod") instanceof DynamicObject) {
                    selectPeriodId = fakeAssetBook.getLong("curperiod.id");
                } else {
                    selectPeriodId = fakeAssetBook.getLong("curperiod");
                }

                DynamicObject assetBook = orgAssetBookMap.get(orgID);
                long bookID = assetBook.getLong("id");
                long startPeriodId = assetBook.getLong(Fa.id("startperiod"));
                boolean isCanAntiClose = true;

                // 选择期间与启用期间、当前期间的比较
                if (selectPeriodId < startPeriodId) {
                    operationResult.setSuccess(false);
                    OperateErrorInfo errorinfo = new OperateErrorInfo();
                    errorinfo.setMessage(ResManager.loadKDString("选择期间小于启用期间，请重新选择",
                            "MonthCloseCenterBackOpPlugin_0",
                            "fi-fa-opplugin",
                            new Object[] {}));
                    errorinfo.setErrorLevel(ErrorLevel.FatalError.name());
                    operationResult.addErrorInfo(errorinfo);
                    isCanAntiClose = false;
                } else if (selectPeriodId > assetBook.getLong(Fa.id("curperiod"))) {
                    operationResult.setSuccess(false);
                    OperateErrorInfo errorinfo = new OperateErrorInfo();
                    errorinfo.setMessage(ResManager.loadKDString("选择期间大于当前期间，请重新选择",
                            "MonthCloseCenterBackOpPlugin_1",
                            "fi-fa-opplugin",
                            new Object[] {}));
                    errorinfo.setErrorLevel(ErrorLevel.FatalError.name());
                    operationResult.addErrorInfo(errorinfo);
                    isCanAntiClose = false;
                }
                // 反结账
                while (isCanAntiClose) {
                    try {
                        // 当前期间为启用期间时不可反结账
                        if (assetBook.getLong("startperiod.id") == assetBook.getLong("curperiod.id")) {
                            handleFail(ResManager.loadKDString("当前期间为启用期间", "MonthCloseCenterBackOpPlugin_2",
                                    "fi-fa-opplugin",
                                    new Object[] {}));
                            isCanAntiClose = false;
                        } else {
                            new PeriodCloseFacade().periodUnClose(bookID);
                            operationResult.setSuccess(true);
                            // 根据当前期间判断是否进行反结账，如果当前期间与选择期间一致，中止
                            DynamicObject assetBookCurPeriod =
                                    QueryServiceHelper.queryOne("fa_assetbook", "curperiod",
                                            new QFilter("id", "=", bookID).toArray());
                            long curPeriodId = assetBookCurPeriod.getLong("curperiod");
                            isCanAntiClose = selectPeriodId < curPeriodId;
                        }
                    } catch (Exception ex) {
                        // A failure inside the loop is recorded as fatal and ends this book's loop
                        // without propagating, so the remaining entities are still processed.
                        handleFail(ex.getMessage());
                        isCanAntiClose = false;
                    }
                }

            } catch (Exception ex) {
                // Failures outside the loop are logged at Error level, then rethrown as
                // KDBizException, which aborts the whole operation.
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setMessage(ex.getMessage());
                errorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(errorInfo);
                throw new KDBizException(ex.toString());
            }
        }
    }

    DynamicObject getFakeAssetBook(BeginOperationTransactionArgs e) {
        return e.getDataEntities()[0];
    }

    /**
     * Marks the operation failed and adds a fatal error without throwing; the caller decides
     * whether to stop its loop.
     */
    private void handleFail(String errMsg) {
        operationResult.setSuccess(false);
        OperateErrorInfo errorinfo = new OperateErrorInfo();
        errorinfo.setMessage(errMsg);
        errorinfo.setErrorLevel(ErrorLevel.FatalError.name());
        operationResult.addErrorInfo(errorinfo);
    }

}
