/*
 * Callback that runs on each copied card right before it is saved.
 */
package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 复制卡片时，保存前对每张新卡片的数据处理
 */
@FunctionalInterface
public interface IBizSetCardDataHandler {

    void setCardData(DynamicObject card);
}
