// Stand-in for the platform (kd.bos): the org and period that a period-close check runs for.
package kd.bos.ext.fi.fcm;

import java.util.Date;

public class CheckContext {

    private final Long orgId;
    private final Long periodId;
    private final Date periodEndDate;

    public CheckContext(Long orgId, Long periodId, Date periodEndDate) {
        this.orgId = orgId;
        this.periodId = periodId;
        this.periodEndDate = periodEndDate;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }
}
