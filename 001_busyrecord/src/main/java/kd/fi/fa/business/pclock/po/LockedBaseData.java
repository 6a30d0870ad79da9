/*
 * Value object that names one locked row by entity name and data id, plus a display number for
 * messages. equals and hashCode use only the entity name and id. In a HashSet, two entries for the
 * same row with different numbers therefore collapse to the first one added.
 */
package kd.fi.fa.business.pclock.po;

import java.util.Objects;

/**
 * 一条被操作锁定的数据：实体与数据id确定一条数据（相等判断只看这两项）
 */
public class LockedBaseData {

    private String lockedEntityName;
    private Long lockedDataId;
    /**
     * Not part of equals or hashCode.
     */
    private Long lockedDataMasterId;
    private String lockedDataNum;

    public String getLockedEntityName() {
        return lockedEntityName;
    }

    public void setLockedEntityName(String lockedEntityName) {
        this.lockedEntityName = lockedEntityName;
    }

    public Long getLockedDataId() {
        return lockedDataId;
    }

    public void setLockedDataId(Long lockedDataId) {
        this.lockedDataId = lockedDataId;
    }

    public void setLockedDataMasterId(Long lockedDataMasterId) {
        this.lockedDataMasterId = lockedDataMasterId;
    }

    /**
     * 提示中显示的数据编号，如资产编码、单据编号
     */
    public String getLockedDataNum() {
        return lockedDataNum;
    }

    public void setLockedDataNum(String lockedDataNum) {
        this.lockedDataNum = lockedDataNum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LockedBaseData)) {
            return false;
        }
        LockedBaseData other = (LockedBaseData) o;
        // Either field may be null; Objects.equals treats two nulls as equal.
        return Objects.equals(lockedEntityName, other.lockedEntityName) && Objects.equals(lockedDataId, other.lockedDataId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lockedEntityName, lockedDataId);
    }
}
