/*
 * After the upgrade SQL runs, resets fmonthorigvalchg to 0 on t_fa_card_fin rows whose
 * fbizperiodid is 0. Success or failure is reported through the returned UpgradeResult rather than
 * thrown.
 */
package kd.fi.fa.upgradeservice;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * 初始化资产变动表信息月初原值变动
 */
public class FaMonthOrigvalChgUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog(FaMonthOrigvalChgUpgradeService.class);
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        try{
            // 期初时，仅修改FMonthOrigvalChg=0的兜底逻辑
            String updateSql = "update t_fa_card_fin set fmonthorigvalchg = 0"
                    + " where fbizperiodid = 0 and fmonthorigvalchg != 0";
            // Because of the fmonthorigvalchg != 0 filter, only rows that still hold a nonzero
            // value are written, so running this upgrade again changes nothing.
            DB.execute(DBRoute.of("fa"), updateSql);
            upgradeResult.setSuccess(true);
            log.info("UPDATE FMONTHORIGVALCHG T_FA_CARD_FIN SUCCESS");
        }catch (Exception e){
            // Any exception becomes a failed result carrying the stack trace text, so the caller
            // receives it as data.
            upgradeResult.setSuccess(false);
            log.info("UPDATE FMONTHORIGVALCHG T_FA_CARD_FIN ERROR");
            upgradeResult.setErrorInfo("UPDATE FMONTHORIGVALCHG T_FA_CARD_FIN ERROR !" +
                    ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return upgradeResult;
    }
}
