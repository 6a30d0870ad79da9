package kd.fi.fa.business.dao;

import java.util.Map;

import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;

/**
 * 财务卡片（fa_card_fin）数据访问
 */
public interface IFaFinCardDao {

    /**
     * 复制实物卡片在某折旧用途下的财务卡片。
     *
     * @param periodId         0：复制初始化财务卡片（bizperiod 为 0）到其账簿的启用期间，已有的启用期间卡片被覆盖；
     *                         其他：复制在该期间有效的财务卡片，副本的 bizperiod 为该期间，原版本到该期间结束（endperiod 为该期间）；
     *                         原版本的 bizperiod 就是该期间时不另生成副本，直接处理原版本
     * @param depreUseId       折旧用途
     * @param realCardIds      实物卡片 id 或实物卡片 masterid
     * @param handler          保存前对每张副本的处理，可为空
     * @param finCardId2NewId  不使用（调用方都传 null）
     * @param realCardId2NewId 不为空时，原卡片的实物卡片（id 或 masterid）在其中有新实物卡片 id 的：periodId 为 0 时副本挂到新实物卡片上；
     *                         其他时被结束的原版本挂到新实物卡片（实物卡片的备份）上，副本仍挂在原实物卡片上
     */
    void copyFinCards(long periodId, Long depreUseId, Object[] realCardIds, IBizSetCardDataHandler handler,
                      Map<Object, Object> finCardId2NewId, Map<Object, Object> realCardId2NewId);
}
