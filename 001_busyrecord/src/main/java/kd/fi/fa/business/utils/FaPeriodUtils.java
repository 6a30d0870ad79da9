package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * Period look-ups by period type (bd_period).
 */
public class FaPeriodUtils {

	/**
	 * The id of the period of this type that lies n periods before the given one, or -1 when
	 * there are not that many periods before it.
	 */
	public static Long getBeforePeriodId(Long periodId, Long periodTypeId, int n) {
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", Fa.comma("id", "begindate"),
				new QFilter[] {new QFilter("id", "=", periodId)});
		if (period == null || n < 1) {
			return -1L;
		}
		Long beforeId = FaBizUtils.queryNeighborPeriodId(periodTypeId, period.getDate("begindate"), -n);
		return beforeId == null ? -1L : beforeId;
	}

	/**
	 * The id of the period of this type just before the given one, or -1 when there is none.
	 */
	public static Long getPreviousPeriodId(long periodId, long periodTypeId) {
		return getBeforePeriodId(periodId, periodTypeId, 1);
	}
}
