package kd.fi.fa.business.operate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 资产业务操作的处理：在操作的锁（如组织锁）之内执行单据的业务
 */
public interface IFaOpHandler {

    /**
     * @param operationKey 操作标识，如 audit
     * @param billName     单据实体标识
     * @param dataEntities 本次操作的单据
     * @param otherParams  其他参数，可为空
     */
    void doFaOp(String operationKey, String billName, DynamicObject[] dataEntities, Map<String, Object> otherParams);
}
