// Stand-in for the platform (kd.bos): base data under org control. A row is visible to an org
// when the org created it ("createorg") or uses it ("useorg"), or when it names neither (shared).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityNumber, long orgId) {
        return new QFilter("createorg", "=", orgId)
                .or(new QFilter("useorg", "=", orgId))
                .or(new QFilter("createorg", "=", 0L).and(new QFilter("useorg", "=", 0L)));
    }
}
