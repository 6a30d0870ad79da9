package kd.fi.fa.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * description: 资产业务单据操作插件基类（清理单、清理申请单、合并单）
 * <p>
 * The bill plug-ins of the clear and merge businesses extend this class and call its hooks
 * through super, so the hooks of the platform's operation plug-in run in their usual order.
 */
public abstract class AbstractBizCtrOperationServicePlugIn extends AbstractOperationServicePlugIn {
}
