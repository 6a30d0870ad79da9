package kd.fi.fa.business.dao;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 资产账簿（fa_assetbook）数据访问
 */
public interface IFaAssetBookDao {

    /**
     * 组织的主账簿（含当前期间等引用），没有时返回 null
     */
    DynamicObject queryMainBookByOrg(Long orgId);
}
