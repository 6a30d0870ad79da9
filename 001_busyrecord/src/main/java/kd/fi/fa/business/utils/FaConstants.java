package kd.fi.fa.business.utils;

import kd.bos.db.DBRoute;

/**
 * 固定资产常量
 */
public class FaConstants {
    /** 固定资产库的数据路由 */
    public static final DBRoute faDBRoute = DBRoute.of("fa");
}
