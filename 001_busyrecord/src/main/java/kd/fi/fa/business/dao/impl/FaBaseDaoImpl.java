/*
 * Reads records of one entity, named at construction, through BusinessDataServiceHelper. It also
 * offers copyFields, which the card DAOs use to fill each new version record from an existing one.
 */
package kd.fi.fa.business.dao.impl;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.dao.IFaBaseDao;

/**
 * 单一实体的数据读取
 */
public class FaBaseDaoImpl implements IFaBaseDao {

    protected final String entityName;

    public FaBaseDaoImpl(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public DynamicObject[] query(String fields, QFilter filter) {
        return BusinessDataServiceHelper.load(entityName, fields, new QFilter[]{filter});
    }

    @Override
    public DynamicObject queryOne(String fields, Object pk) {
        // Matches on id alone, so at most one record can come back.
        return BusinessDataServiceHelper.loadSingle(entityName, fields, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /**
     * 复制卡片：把 source 中除 id 外的这些字段值写到 target
     */
    static void copyFields(Collection<String> fields, DynamicObject source, DynamicObject target) {
        for (String field : fields) {
            // The target keeps its own primary key, so a saved copy stays a separate record from
            // the source.
            if (!"id".equals(field)) {
                target.set(field, source.get(field));
            }
        }
    }
}
