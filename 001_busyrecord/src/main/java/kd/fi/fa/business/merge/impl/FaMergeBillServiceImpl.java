/*
 * Maps each real card master id to the accounting period containing the date of the card's latest
 * audited merge bill, once for each book of that bill's organization. It reads audited merge bill
 * entry rows in one query and keeps the row with the latest mergedate per master id. It then loads
 * each organization's books once and asks for the period by the merge date and the book's period
 * type. Each result key joins the book's depreuse with the master id.
 */
package kd.fi.fa.business.merge.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.merge.IFaMergeBillService;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 资产合并单服务
 */
public class FaMergeBillServiceImpl implements IFaMergeBillService {

    private static final String IN_MASTER_ID = Fa.dot("inentryentity", "inrealcardmasterid");

    @Override
    public Map<String, DynamicObject> findCardLatestMergedPeriod(Set<Long> realCardMasterIds) {
        Map<String, DynamicObject> result = new HashMap<>(16);
        // Null or empty input returns an empty mutable map without querying.
        if (realCardMasterIds == null || realCardMasterIds.isEmpty()) {
            return result;
        }
        // 每张卡片最近一次已审核合并单的组织和记账日期
        Map<Long, DynamicObject> masterId2LatestMerge = new HashMap<>(realCardMasterIds.size());
        for (DynamicObject row : QueryServiceHelper.query("fa_mergebill", Fa.comma("id", "org", "mergedate", IN_MASTER_ID),
                new QFilter[]{new QFilter("billstatus", "=", "C"), new QFilter(IN_MASTER_ID, "in", realCardMasterIds)})) {
            long masterId = row.getLong(IN_MASTER_ID);
            DynamicObject latest = masterId2LatestMerge.get(masterId);
            // Rows without a mergedate are skipped. Only a strictly later date replaces the stored
            // row, so of two rows with the same date the first one read stays.
            if (row.getDate("mergedate") != null
                    && (latest == null || row.getDate("mergedate").after(latest.getDate("mergedate")))) {
                masterId2LatestMerge.put(masterId, row);
            }
        }
        // 组织的账簿按期间类型各自找出合并日期所在期间
        Map<Long, Iterable<DynamicObject>> orgId2Books = new HashMap<>(4);
        for (Map.Entry<Long, DynamicObject> entry : masterId2LatestMerge.entrySet()) {
            long orgId = entry.getValue().getLong("org");
            Date mergeDate = entry.getValue().getDate("mergedate");
            // Books are cached per organization, so cards of one organization load its books only
            // once.
            Iterable<DynamicObject> books = orgId2Books.computeIfAbsent(orgId, FaBizUtils::getAllBookByOrg);
            for (DynamicObject book : books) {
                DynamicObject period = FaUtils.getPeriodByDate(mergeDate, book.getLong("periodtype"));
                // A book whose period type has no period for that date leaves its key out, so a
                // card can appear for some depreciation uses and not others.
                if (period != null) {
                    result.put(book.getLong("depreuse") + "_" + entry.getKey(), period);
                }
            }
        }
        return result;
    }
}
