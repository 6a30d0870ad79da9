package kd.fi.fa.business.merge;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 资产合并单服务
 */
public interface IFaMergeBillService {

    /**
     * 卡片最近一次（已审核）合并单的记账日期在各账簿所在的期间。
     *
     * @param realCardMasterIds 实物卡片主id
     * @return key 为"折旧用途id_实物卡片主id"，value 为期间（含 id、begindate、enddate）；没有合并单的卡片不在其中
     */
    Map<String, DynamicObject> findCardLatestMergedPeriod(Set<Long> realCardMasterIds);
}
