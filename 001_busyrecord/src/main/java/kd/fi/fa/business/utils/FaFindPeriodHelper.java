package kd.fi.fa.business.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.DateUtil;

/**
 * 按日期找一个期间类型下的期间（bd_period）：期间在第一次查找时读入一次，之后的查找不再查库。
 */
public class FaFindPeriodHelper {

    private final Long periodTypeId;

    /** 该期间类型的期间，按开始日期排列 */
    private List<DynamicObject> periods;

    public FaFindPeriodHelper(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    /**
     * 包含该日期（只比较年月日）的期间的 id
     *
     * @throws KDBizException 该期间类型下没有期间包含该日期
     */
    public Long findPeriodIdByDate(Date date) {
        return findPeriodObjByDate(date).getLong("id");
    }

    /**
     * 包含该日期（只比较年月日）的期间：开始日期不晚于、结束日期不早于该日
     *
     * @throws KDBizException 该期间类型下没有期间包含该日期
     */
    public DynamicObject findPeriodObjByDate(Date date) {
        if (date != null) {
            for (DynamicObject period : periods()) {
                if (DateUtil.compareShortDate(period.getDate("begindate"), date) <= 0
                        && DateUtil.compareShortDate(period.getDate("enddate"), date) >= 0) {
                    return period;
                }
            }
        }
        String day = date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
        throw new KDBizException(String.format(ResManager.loadKDString("日期%s不在期间类型的任何期间内。",
                "FaFindPeriodHelper_0", "fi-fa-business", new Object[0]), day));
    }

    private List<DynamicObject> periods() {
        if (periods == null) {
            periods = new ArrayList<>();
            for (DynamicObject period : BusinessDataServiceHelper.load("bd_period", "id,number,name,begindate,enddate",
                    new QFilter[]{new QFilter("periodtype", "=", periodTypeId)})) {
                if (period.getDate("begindate") != null && period.getDate("enddate") != null) {
                    periods.add(period);
                }
            }
            periods.sort(Comparator.comparing(period -> period.getDate("begindate")));
        }
        return periods;
    }
}
