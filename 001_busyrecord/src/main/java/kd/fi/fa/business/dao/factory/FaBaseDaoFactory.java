/*
 * Unlike the other factories here, each call builds a new FaBaseDaoImpl bound to the entity name
 * passed in.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaBaseDao;
import kd.fi.fa.business.dao.impl.FaBaseDaoImpl;

/**
 * 单一实体数据读取的工厂
 */
public class FaBaseDaoFactory {

    public static IFaBaseDao getInstance(String entityName) {
        return new FaBaseDaoImpl(entityName);
    }
}
