/*
 * Stops operations on financial cards whose asset book still has status B, unless the operation
 * option ignoreAssetBookStatus equals the string "true". Book ids are taken only from cards that
 * have a period, and they are checked against fa_assetbook in one query. Each card whose book
 * comes back from that query gets the error asking the user to finish initialization first.
 */
package kd.fi.fa.opplugin.validator;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

public class FaFinCardAssetBookValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 放开校验标志
        boolean ignore = getOption().containsVariable("ignoreAssetBookStatus")
                && "true".equals(getOption().getVariableValue("ignoreAssetBookStatus"));
        if (ignore) {
            return;
        }

        // 收集有期间的卡片所属资产账簿id
        final Set<Long> assetBookIds = Arrays.stream(dataEntities)
                .filter(v -> v.getDataEntity().getDynamicObject("period") != null)
                .map(v -> v.getDataEntity().getLong(Fa.id("assetbook")))
                .collect(Collectors.toSet());

        // If no card in the batch has a period, there is nothing to look up.
        if (assetBookIds.isEmpty())
            return;

        final DynamicObjectCollection notEnableAssetBooks = QueryServiceHelper.query("fa_assetbook", "id",
                new QFilter[]{
                        new QFilter("id", "in", assetBookIds),
                        new QFilter("status", "=", BillStatus.B.name())
                });

        // An empty result means every collected book has left status B, so no card can fail.
        if (notEnableAssetBooks.isEmpty())
            return;

        final Set<Long> notEnableBookIds = notEnableAssetBooks
                .stream()
                .map(v -> v.getLong("id"))
                .collect(Collectors.toSet());

        // Every card is tested here, including cards without a period. Such a card is flagged when
        // another card in the batch with a period shares its book.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            final long bookId = dataEntity.getDataEntity().getLong(Fa.id("assetbook"));
            if (notEnableBookIds.contains(bookId)) {
                addErrorMessage(
                        dataEntity,
                        ResManager.loadKDString("操作失败，资产账簿未启用，请先结束初始化。",
                                "AbstractAssetCardValidator_1",
                                "fi-fa-opplugin",
                                new Object[0])
                );
            }

        }

    }

}
