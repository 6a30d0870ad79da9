/*
 * Holds one FaFinCardDaoImpl, created when the class loads, and getInstance hands that same object
 * to every caller.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.impl.FaFinCardDaoImpl;

/**
 * 财务卡片数据访问的工厂
 */
public class FaFinCardDaoFactory {

    private static final IFaFinCardDao INSTANCE = new FaFinCardDaoImpl();

    public static IFaFinCardDao getInstance() {
        return INSTANCE;
    }
}
