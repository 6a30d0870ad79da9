/*
 * Mutable bean that records the source of a card version: its accounting date and the id and
 * entity of the bill that produced it. All fields start null and have plain getters and setters,
 * with no validation.
 */
package kd.fi.fa.business.po;

import java.util.Date;

/**
 * 复制卡片（生成卡片版本）时记下的来源：哪张单据在哪天生成了这个版本
 */
public class FaCardVersionParameter {

    /** 版本的记账日期 */
    private Date accountdate;
    /** 来源单据id */
    private Long srcbillid;
    /** 来源单据实体标识 */
    private String srcbillentityname;

    public Date getAccountdate() {
        return accountdate;
    }

    public void setAccountdate(Date accountdate) {
        this.accountdate = accountdate;
    }

    public Long getSrcbillid() {
        return srcbillid;
    }

    public void setSrcbillid(Long srcbillid) {
        this.srcbillid = srcbillid;
    }

    public String getSrcbillentityname() {
        return srcbillentityname;
    }

    public void setSrcbillentityname(String srcbillentityname) {
        this.srcbillentityname = srcbillentityname;
    }
}
