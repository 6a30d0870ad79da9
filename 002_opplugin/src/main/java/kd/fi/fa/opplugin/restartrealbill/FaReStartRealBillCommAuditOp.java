/*
 * Shared base for restart-bill audit operations. It declares which bill fields to load, then at
 * transaction start runs doFaOp through the org-level function lock helper and clears the bill's
 * entity cache. It also builds the card handler that changes assetamount by the restart quantity,
 * adding on audit and subtracting on unaudit.
 */
package kd.fi.fa.opplugin.restartrealbill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.operate.IFaOpHandler;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.utils.FunctionMutexHelperV2Utils;

/**
 * 云平台-财务会计-固定资产-业务处理-重启申请单-操作插件
 *
 */
public class FaReStartRealBillCommAuditOp extends AbstractPcLockOperationServicePlugIn implements IFaOpHandler {

    /**
     * Real-card DAO that subclasses use to copy cards.
     */
    IFaRealCardDao rCardDao = FaRealCardDaoFactory.getInstance();

    // 操作通用部分
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Entry fields such as restclearqty, restarttype and backrealcard are listed here so the
        // bills passed to the operation carry them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("restartdate");
        fieldKeys.add("org");
        fieldKeys.add("reason");
        fieldKeys.add("restartentity");
        fieldKeys.add("entitydepreuse");
        fieldKeys.add("assetqty");
        fieldKeys.add("clearbillid");
        fieldKeys.add("realcard");
        fieldKeys.add("clearbilldetailid");
        fieldKeys.add("restclearqty");
        fieldKeys.add("restassetvalue");
        fieldKeys.add("restaddupdepre");
        fieldKeys.add("restdecval");
        fieldKeys.add("restpreresidualval");
        fieldKeys.add("addeddepre");
        fieldKeys.add("restarttype");
        fieldKeys.add("addchangemode");
        fieldKeys.add("backrealcard");
        fieldKeys.add("clearallperiod");
        fieldKeys.add("addeddepreamount");
        fieldKeys.add("basecurrency");
        fieldKeys.add("restartperiod");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Passes the operation key, the bills and this object, which implements the handler
        // interface through doFaOp, to the lock helper.
        FunctionMutexHelperV2Utils.doFaOpWithWithOrgPcChildLock(operationKey, "fa_restartrealbill",
            e.getDataEntities(), null, this);
        // Clears cached t_fa_restartrealbill entities after the work, so later reads do not get
        // stale bill data.
        DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_fa_restartrealbill");
        cacheManager.removeByDt();
    }

    /**
     * Empty here; subclasses such as the audit operation override it.
     */
    @Override
    public void doFaOp(String operationKey, String billName, DynamicObject[] dataEntities,
        Map<String, Object> otherParams) {}

    // 加锁的配置
    protected void setPcLockCofig() {
        // Adds this operation's lock configuration key to the parent's list.
        super.pcLockCofigBillNoList.add("FA_CLEARDETAIL_BASE_CONFIG_01");
    }

    /**
     * 构造复制实物卡片时更新数量的处理器
     * 
     */
    protected IBizSetCardDataHandler getClearPartNumCardHandler(Map<Long, BigDecimal> realCapkClearNums, String operType) {
        // For each copied card, the handler looks up the quantity by the card's primary key.
        return card -> updateCardHandler(card, realCapkClearNums, operType);
    }

    protected void updateCardHandler(DynamicObject fCard, Map<Long, BigDecimal> realCapkClearNums, String operType) {
        //审核增加实物卡片数量，反审核减少实物卡片数量
        if ("audit".equals(operType)) {
            fCard.set("assetamount",
                fCard.getBigDecimal("assetamount").add(realCapkClearNums.get(fCard.getPkValue())));
        } else if ("unaudit".equals(operType)) {
            fCard.set("assetamount",
                fCard.getBigDecimal("assetamount").subtract(realCapkClearNums.get(fCard.getPkValue())));
        }

    }
}
