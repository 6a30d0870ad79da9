/*
 * Two checks for restart bills. The first finds which of the given cards already have a restart
 * bill in an org and period. The second reports the org's books that have depreciation summaries
 * in or after the period holding the restart date, using each book's own period type.
 */
package kd.fi.fa.opplugin.restartrealbill.utils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 重启单相关的公共校验
 */
public class CommonCheckUtils {

    private static final String RESTART_REAL_CARD = Fa.dot("restartentity", "realcard");

    /**
     * 查询在该期间存在重启单的卡片
     *
     * @param periodId    期间id（重启期间）
     * @param orgId       核算组织id
     * @param realCardIds 待检查的实物卡片id
     * @return 在该期间有重启单的卡片id，没有时为空集合
     */
    public static Set<Long> existsFaReStartRealBill(Long periodId, Long orgId, Set<Long> realCardIds) {
        // A null or empty input returns an empty set at once, without a query.
        Set<Long> result = new HashSet<>(realCardIds == null ? 0 : realCardIds.size());
        if (realCardIds == null || realCardIds.isEmpty()) {
            return result;
        }
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("restartperiod", "=", periodId),
                new QFilter(RESTART_REAL_CARD, "in", realCardIds)};
        DynamicObjectCollection rows = QueryServiceHelper.query("fa_restartrealbill", RESTART_REAL_CARD, filters);
        for (DynamicObject row : rows) {
            // The result set absorbs cards that appear on several restart bills.
            long realCardId = row.getLong(RESTART_REAL_CARD);
            // 一张重启单可能还有其他卡片的分录，只保留待检查的卡片
            if (realCardIds.contains(realCardId)) {
                result.add(realCardId);
            }
        }
        return result;
    }

    /**
     * 折旧汇总校验：组织的各账簿中，重启日期所在期间或之后的期间已有折旧汇总（已计提折旧）时，重启单不能再改变卡片，
     * 返回错误信息（列出这些账簿）；没有时为 null。
     *
     * @param orgId       核算组织id
     * @param billNo      重启单单据编号
     * @param restartDate 重启日期
     * @return 错误信息，校验通过时为 null
     */
    public static String checkDepSum(Long orgId, String billNo, Date restartDate) {
        // The TreeSet sorts the book names and removes duplicates for the message.
        Set<String> bookNames = new TreeSet<>();
        for (DynamicObject book : FaBizUtils.getAllBookByOrg(orgId)) {
            // Each book resolves the date in its own period type, so books with different period
            // types compare against different periods. A book with no period for the date is
            // skipped.
            DynamicObject period = PeriodUtil.getPeriodFullObjByDate(restartDate, book.getLong("periodtype"));
            if (period == null) {
                continue;
            }
            // Comparing period begin dates catches both the restart period and every later period.
            // Example: with a restart in March and book A summarised in April, book A is listed.
            QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId),
                    new QFilter("depreuse", "=", book.getLong("depreuse")),
                    new QFilter(Fa.dot("period", "begindate"), ">=", period.getDate("begindate"))};
            if (QueryServiceHelper.exists("fa_depre_sum", filters)) {
                bookNames.add(book.getString("name"));
            }
        }
        if (bookNames.isEmpty()) {
            return null;
        }
        return String.format(ResManager.loadKDString("重启单%1$s：账簿[%2$s]在重启日期所在期间或之后已计提折旧，请先撤销折旧。",
                "CommonCheckUtils_0", "fi-fa-opplugin", new Object[0]), billNo, String.join("、", bookNames));
    }
}
