package kd.fi.fa.business.utils;

import kd.bos.db.DBRoute;

/**
 * 固定资产常量
 */
public class FaConstants {
    /** 固定资产库的数据路由 */
    public static final DBRoute faDBRoute = DBRoute.of("fa");

    /** 财务卡片当前（未结束）版本的结束期间 */
    public static final long OPEN_END_PERIOD = 99999999999L;
}
