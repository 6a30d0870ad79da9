/*
 * Holds one FaRealCardDaoImpl, created when the class loads, and getInstance hands that same
 * object to every caller.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.impl.FaRealCardDaoImpl;

/**
 * 实物卡片数据访问的工厂
 */
public class FaRealCardDaoFactory {

    private static final IFaRealCardDao INSTANCE = new FaRealCardDaoImpl();

    public static IFaRealCardDao getInstance() {
        return INSTANCE;
    }
}
