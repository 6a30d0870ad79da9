/*
 * Audits restart bills for fixed-asset real cards. For each bill it updates the status of the real
 * cards named in its entries, copies real cards on the org's main asset book, and copies the
 * financial cards under every book of the org. It then writes backup card ids into the entries and
 * saves the bill. copyRealCard4Restart builds the map from source real card id to backup card id,
 * and both the financial-card copy and the entry update use it, so it must run first. A private
 * tracker writer links each real card and its financial card to a bill in the bill-tracker table.
 */
package kd.fi.fa.opplugin.restartrealbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.po.FaCardVersionParameter;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.restartrealbill.handlers.FaReStartRealBillAuditCopyFinCardHandler;
import kd.fi.fa.opplugin.restartrealbill.validators.FaReStartRealBillAuditValidator;

/**
 * 云平台>财务会计>固定资产>业务处理>重启清理单>审核操作插件
 */
public class FaReStartRealBillAuditOp extends FaReStartRealBillCommAuditOp {

    /**
     * Keeps the validators added by the parent and appends the restart-bill audit validator.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaReStartRealBillAuditValidator());
    }

    /**
     * Bills are processed one at a time. Each bill is saved only after its entries receive backup
     * card ids, so those ids are stored with the bill.
     */
    @Override
    public void doFaOp(String operationKey, String billName, DynamicObject[] dataEntities, Map<String, Object> otherParams) {
        // 按组织缓存主资产账簿
        Map<Long, DynamicObject> orgId2MainBookMap = new HashMap<>(10);
        for (DynamicObject reStartRealBill : dataEntities) {
            // 1,更新实物卡片业务状态
            FaModiRealStatsUtils.update_oneBill_bizStatus(reStartRealBill, "restartentity",
                    "realcard", BizStatusEnum.READY, BizStatusEnum.RESTARTING);
            // 2,获取组织的主资产账簿
            Long orgId = reStartRealBill.getLong("org.id");
            // Bills of the same org share one lookup: three bills of org 7 query the main book
            // once and then reuse it. Only id, depreuse, periodtype, basecurrency and curperiod
            // are loaded, and the real-card copy reads depreuse from it.
            DynamicObject mainAssetBookDynObj = orgId2MainBookMap.get(orgId);
            if (mainAssetBookDynObj == null) {
                mainAssetBookDynObj = FaBizUtils.getAsstBookByOrg(orgId, Fa.comma(new String[] {"id", "depreuse",
                    "periodtype", "basecurrency", "curperiod"}));
                orgId2MainBookMap.put(orgId, mainAssetBookDynObj);
            }
            // 3,复制实物卡片
            Map<Object, Object> realId2BakIdMap = copyRealCard4Restart(reStartRealBill, "audit", mainAssetBookDynObj);
            // 4,循环更改各账簿下的源卡拆分情况
            DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);
            // Every book of the org gets its financial cards copied, not only the main book. All
            // books receive the same backup-id map, which is null when no real card was copied.
            for (DynamicObject assetBook : assetBooks) {
                copyFinCard4Restart(assetBook, reStartRealBill, realId2BakIdMap);
            }
            // 5,设置重启单备份实物卡片
            DynamicObjectCollection reStartEntity =
                reStartRealBill.getDynamicObjectCollection("restartentity");
            for (DynamicObject reStartEntityDynObj : reStartEntity) {
                String restartType = reStartEntityDynObj.getString("restarttype");
                // Only type "2" entries get a backup real card (none when no card was copied). Other
                // entries keep their backrealcard value.
                if ("2".equals(restartType)) {
                    Object bakRealId = realId2BakIdMap == null ? null : realId2BakIdMap.get(reStartEntityDynObj.get("realcard.id"));
                    reStartEntityDynObj.set("backrealcard", bakRealId);
                }
            }

            // Saving here persists the backrealcard values just set on the type "2" entries.
            SaveServiceHelper.save(new DynamicObject[] {reStartRealBill});

        }
    }

    /**
     * Writes one bill-tracker row per real card, plus one more for its financial card when one
     * exists, with the restart bill as source. Example: bill 100 with cards {1, 2}, where only
     * card 1 has financial card 11, yields three rows. Null or empty input writes nothing.
     */
    private void createBillTracker(List<CreateBillTrackerModel> billTrackerModelList) {

        // 参数校验。
        if (Objects.isNull(billTrackerModelList) || billTrackerModelList.isEmpty()) {
            return;
        }

        // Table ids come from entity metadata and are stored as fttableid and fstableid, so each
        // row records which table its target and source ids belong to.
        Long finCardTableId = EntityMetadataCache.loadTableDefine("fa_card_fin", "fa_card_fin").getTableId();
        Long realCardTableId = EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId();
        Long restartRealBillTableId =
            EntityMetadataCache.loadTableDefine("fa_restartrealbill", "fa_restartrealbill").getTableId();

        // 查询实物卡片对应的财务卡片id。
        Map<Long, Long> realCardId2FinCardId = getRealCardId2FinCardIdMap(billTrackerModelList);

        // One timestamp is shared by all rows written in this call.
        Date nowDate = new Date();
        List<Object[]> insertTrackerParams = new ArrayList<>(16);

        for (CreateBillTrackerModel createBillTrackerModel : billTrackerModelList) {

            Long billId = createBillTrackerModel.getBillId();
            Set<Long> realCardIdSet = createBillTrackerModel.getRealCardIdSet();

            for (Long realCardId : realCardIdSet) {
                // 实物卡片构造参数
                insertTrackerParams.add(new Object[] {DB.genGlobalLongId(), realCardId, realCardTableId, billId,
                    restartRealBillTableId, nowDate});

                // 财务卡片构造参数
                Long finCardId = realCardId2FinCardId.get(realCardId);
                if (Objects.nonNull(finCardId)) {
                    insertTrackerParams.add(new Object[] {DB.genGlobalLongId(), finCardId, finCardTableId, billId,
                        restartRealBillTableId, nowDate});
                }
            }
        }

        String insertTrackerSql =
            "INSERT INTO t_botp_billtracker (fid, ftbillid, fttableid, fsbillid, fstableid, fcreatetime) VALUES(?, ?, ?, ?, ?, ?);";
        // The insert runs in a new transaction on the sys route, so it commits or rolls back apart
        // from the caller's transaction. On failure it is marked for rollback and the exception is
        // rethrown.
        try (TXHandle tx = TX.requiresNew();) {
            try {
                // 保存数据。
                DB.executeBatch(DBRoute.of("sys"), insertTrackerSql, insertTrackerParams);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Gathers the real card ids of all models into one set and looks up fa_card_fin by realcard in
     * a single query. When several financial cards point to the same real card, the last one read
     * replaces the earlier, leaving one financial card per real card. Returns an empty map when
     * nothing matches.
     */
    private Map<Long, Long> getRealCardId2FinCardIdMap(List<CreateBillTrackerModel> billTrackerModelList) {

        Set<Long> allRealCardIdSet = new HashSet<>(16);
        for (CreateBillTrackerModel createBillTrackerModel : billTrackerModelList) {
            Set<Long> realCardIdSet = createBillTrackerModel.getRealCardIdSet();
            // The set removes ids that appear in more than one model, so each card is queried
            // once.
            allRealCardIdSet.addAll(realCardIdSet);
        }

        // 查询实物卡片对应的财务卡片
        String selectChangeFields = Fa.comma(new String[] {"id", "realcard"});
        DynamicObjectCollection dynObjCollection = QueryServiceHelper.query("fa_card_fin", selectChangeFields,
            new QFilter[] {new QFilter("realcard", "in", allRealCardIdSet)});

        // 组装实物卡片和财务卡片的对应关系
        Map<Long, Long> resultMap = new HashMap<>(16);
        if (dynObjCollection.isEmpty()) {
            return new HashMap<>(0);
        }

        for (DynamicObject dynObj : dynObjCollection) {
            long realCardId = dynObj.getLong("realcard");
            long finCardId = dynObj.getLong("id");
            resultMap.put(realCardId, finCardId);
        }

        return resultMap;
    }

    /**
     * 操作实物卡片拆分财务卡片
     * 
     */
    protected void copyFinCard4Restart(DynamicObject bookDynObj, DynamicObject reStartRealBill,
        Map<Object, Object> realCardMasterId2NewBackRealCardIdMap) {

        DynamicObjectCollection reStartEntity =
            reStartRealBill.getDynamicObjectCollection("restartentity");
        // 1,重启实物单没有实物卡片，跳过
        if (reStartEntity == null || reStartEntity.size() == 0) {
            return;
        }
        // 2,实物卡片-重启实物单分录列表 对应
        Map<Long, List<DynamicObject>> realCardMasterId2ReStartEntityDynObjListMap = new HashMap<>(reStartEntity.size());
        // Groups every entry, of any restart type, by its real card id; a card named by two
        // entries maps to a list of both. The copy handler receives this grouping.
        for (DynamicObject reStartEntityDynObj : reStartEntity) {
            Long realCardMasterId = reStartEntityDynObj.getLong(Fa.id("realcard"));
            List<DynamicObject> dynObjList = realCardMasterId2ReStartEntityDynObjListMap.get(realCardMasterId);
            if (Objects.isNull(dynObjList)) {
                dynObjList = new ArrayList<>(16);
                realCardMasterId2ReStartEntityDynObjListMap.put(realCardMasterId, dynObjList);
            }
            dynObjList.add(reStartEntityDynObj);
        }

        // 3,复制财务卡片用参数
        Long reStartPeriodId = bookDynObj.getLong("curperiod");
        // Uses this book's own current period and depreciation use, so each book's copies are made
        // with that book's values.
        Long depUseId = bookDynObj.getLong("depreuse");
        Set<Long> realCardMasterIdSet = realCardMasterId2ReStartEntityDynObjListMap.keySet();
        // 4,按实物卡片复制该账簿下的财务卡片
        FaReStartRealBillAuditCopyFinCardHandler faReStartRealBillAuditCopyFinCardHandler =
            new FaReStartRealBillAuditCopyFinCardHandler(realCardMasterId2ReStartEntityDynObjListMap, "audit");
        // Copies the financial cards of the grouped real cards under this period and depreciation
        // use. The handler is built in audit mode, and the backup-id map from copyRealCard4Restart
        // is passed along.
        FaFinCardDaoFactory.getInstance().copyFinCards(reStartPeriodId, depUseId, realCardMasterIdSet.toArray(),
            faReStartRealBillAuditCopyFinCardHandler, null, realCardMasterId2NewBackRealCardIdMap);
    }

    /**
     * 操作实物卡片在物理层面拆分出需要重启的数量相同的实物卡片
     * 
     */
    protected Map<Object, Object> copyRealCard4Restart(DynamicObject reStartRealBill, String operType,
        DynamicObject mainAssetBookDynObj) {
        DynamicObjectCollection reStartEntity =
            reStartRealBill.getDynamicObjectCollection("restartentity");
        // 1,重启实物单没有实物卡片，跳过
        if (reStartEntity == null || reStartEntity.size() == 0) {
            // Returns null both here and when no entry qualifies below, so callers must accept a
            // null map.
            return null;
        }
        DynamicObject orgDynObj = reStartRealBill.getDynamicObject("org");
        Long orgId = orgDynObj.getLong("id");
        Long mainDepreUseId = mainAssetBookDynObj.getLong("depreuse");

        // 2,汇总主账簿折旧用途下各实物卡片的重启数量
        Map<Long, BigDecimal> realCapkClearCount = new HashMap<>(reStartEntity.size());
        // Sums restclearqty per real card, only for type "2" entries whose depreciation use equals
        // the main book's. Example: entries for card 5 with quantities 1 and 2 on the main use,
        // plus one on another use, give 3 for card 5.
        for (DynamicObject reStartEntityDynObj : reStartEntity) {
            String restartType = reStartEntityDynObj.getString("restarttype");
            Long realCardMasterId = reStartEntityDynObj.getLong(Fa.id("realcard"));
            Long entryDepreUseId = reStartEntityDynObj.getLong(Fa.id("entitydepreuse"));
            if ("2".equals(restartType)
                && mainDepreUseId.longValue() == entryDepreUseId.longValue()) {
                BigDecimal restClearQty = realCapkClearCount.get(realCardMasterId);
                if (Objects.isNull(restClearQty)) {
                    restClearQty = BigDecimal.ZERO;
                }
                restClearQty = restClearQty.add(reStartEntityDynObj.getBigDecimal("restclearqty"));
                realCapkClearCount.put(realCardMasterId, restClearQty);
            }
        }
        if (realCapkClearCount.size() == 0) {
            return null;
        }
        // 3,复制实物卡片参数
        Date restartDate = reStartRealBill.getDate("restartdate");
        Long billId = reStartRealBill.getLong("id");
        // The version parameter uses the restart date as account date and names this bill and
        // fa_restartrealbill as the source.
        FaCardVersionParameter cardVersionParameter = new FaCardVersionParameter();
        cardVersionParameter.setAccountdate(restartDate);
        cardVersionParameter.setSrcbillid(billId);
        cardVersionParameter.setSrcbillentityname("fa_restartrealbill");

        // In audit mode the handler adds each card's summed quantity to its assetamount.
        IBizSetCardDataHandler handler = getClearPartNumCardHandler(realCapkClearCount, operType);

        // Only cards with a summed quantity are copied. doFaOp reads the returned map by source
        // real card id to find each backup card id.
        return rCardDao.copyCards(realCapkClearCount.keySet().toArray(), handler, orgId, null, cardVersionParameter);
    }

    /**
     * Holds one restart bill id and the real card ids to track for it; createBillTracker reads
     * both.
     */
    static class CreateBillTrackerModel {

        private Long billId;
        private Set<Long> realCardIdSet;

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }

        public Set<Long> getRealCardIdSet() {
            return realCardIdSet;
        }

        public void setRealCardIdSet(Set<Long> realCardIdSet) {
            this.realCardIdSet = realCardIdSet;
        }
    }

}
