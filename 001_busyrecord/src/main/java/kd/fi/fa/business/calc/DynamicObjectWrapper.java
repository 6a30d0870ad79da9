/*
 * Lets card calculations read and write a DynamicObject through IObjWrapper. Each call goes
 * straight to the wrapped object.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.common.util.FaCurrencyUtil;

/**
 * 以 DynamicObject 为载体的 IObjWrapper
 */
public class DynamicObjectWrapper implements IObjWrapper {

    private final DynamicObject obj;

    public DynamicObjectWrapper(DynamicObject obj) {
        this.obj = obj;
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        // A null amount comes back as zero, so FinCardCalc's subtractions never meet null.
        return FaCurrencyUtil.zeroIfNull(obj.getBigDecimal(field));
    }

    @Override
    public void set(String field, Object value) {
        obj.set(field, value);
    }
}
