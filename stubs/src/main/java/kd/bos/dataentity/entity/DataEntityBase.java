// Stand-in for the platform (kd.bos): the base of every data entity.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The primary key value (a Long id; 0 for a row not saved yet). */
    public abstract Object getPkValue();
}
