/*
 * Reopens the previous period of an asset book by moving its current period back one step and
 * saving the book. Unlike PeriodAutoCloseSingleHandler, it takes no mutex and does not check the
 * book's status.
 */
package kd.fi.fa.business.periodclose;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;

/**
 * 账簿期间的结账与反结账
 */
public class PeriodCloseFacade {

    private static final String ASSET_BOOK = "fa_assetbook";

    /**
     * 反结账一个期间：账簿的当前期间退回上一期间。当前期间为启用期间时不能反结账。
     *
     * @param assetBookId 账簿id
     */
    public void periodUnClose(long assetBookId) {
        DynamicObject book = BusinessDataServiceHelper.loadSingle(assetBookId, ASSET_BOOK);
        if (book == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("账簿%s不存在。",
                    "PeriodCloseFacade_0", "fi-fa-business", new Object[0]), assetBookId));
        }
        DynamicObject curPeriod = book.getDynamicObject("curperiod");
        // A missing current period is refused the same way as the start period.
        if (curPeriod == null || curPeriod.getLong("id") == book.getLong("startperiod_id")) {
            throw new KDBizException(String.format(ResManager.loadKDString("账簿【%s】的当前期间为启用期间，不能反结账。",
                    "PeriodCloseFacade_1", "fi-fa-business", new Object[0]), book.getString("name")));
        }
        // -1 asks for the preceding period; null means none exists before it.
        DynamicObject prevPeriod = FaBizUtils.queryNeighborPeriodByDo(curPeriod, -1);
        if (prevPeriod == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("期间【%s】之前没有期间，账簿【%s】不能反结账。",
                    "PeriodCloseFacade_2", "fi-fa-business", new Object[0]), curPeriod.getString("name"), book.getString("name")));
        }
        // Only curperiod changes; unlike closing, no business change records are cleaned up.
        book.set("curperiod", prevPeriod.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{book});
    }
}
