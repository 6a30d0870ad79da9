package kd.fi.fa.business.dao;

import java.util.Map;

import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.po.FaCardVersionParameter;

/**
 * 实物卡片（fa_card_real）数据访问
 */
public interface IFaRealCardDao extends IFaBaseDao {

    /**
     * 把这些实物卡片的业务状态改为 status
     */
    void batchUpdateBizStatus(Object[] realCardPks, BizStatusEnum status);

    /**
     * 生成实物卡片的新版本：每张卡片先留一份备份（新id，isbak 为 true，masterid 不变，记下生成版本的单据和日期），
     * 卡片本身（id 不变）交 handler 处理后保存。
     *
     * @param realCardIds 实物卡片 id
     * @param handler     保存前对卡片本身的处理，可为空
     * @param orgId       只处理该组织的卡片；为空时不限
     * @param bakHandler  不使用（调用方都传 null）
     * @param parameter   版本的来源单据和记账日期，可为空
     * @return 卡片 id -> 备份卡片 id
     */
    Map<Object, Object> copyCards(Object[] realCardIds, IBizSetCardDataHandler handler, Long orgId,
                                  IBizSetCardDataHandler bakHandler, FaCardVersionParameter parameter);
}
