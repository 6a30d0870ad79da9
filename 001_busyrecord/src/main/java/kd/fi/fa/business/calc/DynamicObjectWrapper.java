package kd.fi.fa.business.calc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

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
        BigDecimal value = obj.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public void set(String field, Object value) {
        obj.set(field, value);
    }
}
