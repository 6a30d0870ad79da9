/*
 * Immutable holder for the fields of one operation log entry, set once through the constructor and
 * read through getters. No argument is checked, so null values pass through unchanged.
 */
package kd.fi.fa.business.po;

import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;

/**
 * 一条操作日志的内容：在哪个组织、折旧用途、账簿和期间上，对哪个单据做了什么操作
 */
public class FaOperationLogInsertPo {

    private final String orgName;
    private final String depreUseName;
    private final String bookName;
    private final String periodName;
    /**
     * A primitive, so unlike the other fields it can never be null; 0 stands for an operation that
     * does not process individual rows.
     */
    private final int dataCount;
    private final String entityName;
    private final String params;
    private final FaOperationOpTypeEnum opType;

    /**
     * @param orgName      组织名称
     * @param depreUseName 折旧用途名称
     * @param bookName     账簿名称
     * @param periodName   期间名称
     * @param dataCount    操作处理的数据条数（没有逐条处理的操作为 0）
     * @param entityName   操作的单据标识
     * @param params       操作参数的说明
     * @param opType       操作类型
     */
    public FaOperationLogInsertPo(String orgName, String depreUseName, String bookName, String periodName, int dataCount,
                                  String entityName, String params, FaOperationOpTypeEnum opType) {
        // Every field is assigned as passed, and the holder keeps references to the given strings
        // and enum.
        this.orgName = orgName;
        this.depreUseName = depreUseName;
        this.bookName = bookName;
        this.periodName = periodName;
        this.dataCount = dataCount;
        this.entityName = entityName;
        this.params = params;
        this.opType = opType;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getDepreUseName() {
        return depreUseName;
    }

    public String getBookName() {
        return bookName;
    }

    public String getPeriodName() {
        return periodName;
    }

    public int getDataCount() {
        return dataCount;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getParams() {
        return params;
    }

    public FaOperationOpTypeEnum getOpType() {
        return opType;
    }
}
