package kd.fi.fa.opplugin;

import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;

/**
 * description: 资产业务单据操作插件基类（清理单、清理申请单、合并单）
 * <p>
 * The bill plug-ins of the clear and merge businesses extend this class and call its hooks
 * through super, so that the bills' business-change records follow their operations.
 */
public abstract class AbstractBizCtrOperationServicePlugIn extends AbstractBusyRecordServicePlugin {
}
