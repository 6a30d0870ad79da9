/*
 * Builds one fa_operation_log record from a FaOperationLogInsertPo, a result status and a message,
 * stamps it with the current time and saves it straight away. Each call saves a one-element array,
 * and nothing is read back or merged with earlier rows.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;

/**
 * 固定资产操作日志（fa_operation_log）
 */
public class FaOperationLogUtils {

    private static final String OPERATION_LOG = "fa_operation_log";

    /**
     * 记一条操作日志
     *
     * @param insertPo 日志内容
     * @param status   执行结果
     * @param message  失败原因，成功时为 null
     */
    public static void insertOperationLog(FaOperationLogInsertPo insertPo, FaOperationStatusEnum status, String message) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType(OPERATION_LOG));
        log.set("orgname", insertPo.getOrgName());
        log.set("depreusename", insertPo.getDepreUseName());
        log.set("bookname", insertPo.getBookName());
        log.set("periodname", insertPo.getPeriodName());
        log.set("datacount", insertPo.getDataCount());
        log.set("entityname", insertPo.getEntityName());
        log.set("params", insertPo.getParams());
        // The operation type and status are stored by enum constant name, so renaming a constant
        // changes the text that later rows hold.
        log.set("optype", insertPo.getOpType().name());
        log.set("status", status.name());
        log.set("message", message);
        // The time is taken when this method runs.
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
