/*
 * Loads an organization's main asset book through the business data service, using a fixed field
 * list and the filter that FaBizUtils builds for that organization.
 */
package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.dao.IFaAssetBookDao;
import kd.fi.fa.business.utils.FaBizUtils;

/**
 * 资产账簿（fa_assetbook）数据访问
 */
public class FaAssetBookDaoImpl implements IFaAssetBookDao {

    public static final String ENTITY_NAME = "fa_assetbook";

    @Override
    public DynamicObject queryMainBookByOrg(Long orgId) {
        DynamicObject[] books = BusinessDataServiceHelper.load(ENTITY_NAME,
                "id,name,org,depreuse,periodtype,curperiod,startperiod,depresystem,basecurrency,ismainbook,status",
                FaBizUtils.getMainBookFilters(orgId));
        // Several matches are not an error here: the first book loaded is returned, and an empty
        // result gives null.
        return books.length == 0 ? null : books[0];
    }
}
