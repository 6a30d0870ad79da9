package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.dao.IFaAssetBookDao;

/**
 * 资产账簿（fa_assetbook）数据访问
 */
public class FaAssetBookDaoImpl extends FaBaseDaoImpl implements IFaAssetBookDao {

    public static final String ENTITY_NAME = "fa_assetbook";

    public FaAssetBookDaoImpl() {
        super(ENTITY_NAME);
    }

    @Override
    public DynamicObject queryMainBookByOrg(Long orgId) {
        DynamicObject[] books = BusinessDataServiceHelper.load(ENTITY_NAME,
                "id,org,depreuse,periodtype,curperiod,startperiod,depresystem,basecurrency,ismainbook,status",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", Boolean.TRUE)});
        return books.length == 0 ? null : books[0];
    }
}
