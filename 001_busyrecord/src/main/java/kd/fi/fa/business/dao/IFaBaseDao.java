package kd.fi.fa.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 单一实体的数据读取
 */
public interface IFaBaseDao {

    /**
     * 按条件读取，只带出 fields 中的字段
     */
    DynamicObject[] query(String fields, QFilter filter);

    /**
     * 按主键读取一条，只带出 fields 中的字段；不存在时返回 null
     */
    DynamicObject queryOne(String fields, Object pk);
}
