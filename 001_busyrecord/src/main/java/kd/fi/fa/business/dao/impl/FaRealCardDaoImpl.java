/*
 * Changes real asset cards in place. batchUpdateBizStatus rewrites the business status of the
 * given cards. copyCards versions each card by saving a backup copy before the caller's handler
 * edits the card itself. Backups are new records flagged isbak that share the card's masterid and
 * carry the optional version source, and copyCards returns which backup belongs to which card.
 */
package kd.fi.fa.business.dao.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.po.FaCardVersionParameter;

/**
 * 实物卡片（fa_card_real）数据访问
 */
public class FaRealCardDaoImpl extends FaBaseDaoImpl implements IFaRealCardDao {

    public static final String ENTITY_NAME = "fa_card_real";

    public FaRealCardDaoImpl() {
        super(ENTITY_NAME);
    }

    @Override
    public void batchUpdateBizStatus(Object[] realCardPks, BizStatusEnum status) {
        if (realCardPks == null || realCardPks.length == 0) {
            return;
        }
        DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardPks, EntityMetadataCache.getDataEntityType(ENTITY_NAME));
        for (DynamicObject realCard : realCards) {
            // Stores the enum constant's name, not a code.
            realCard.set("bizstatus", status.name());
        }
        SaveServiceHelper.save(realCards);
    }

    @Override
    public Map<Object, Object> copyCards(Object[] realCardIds, IBizSetCardDataHandler handler, Long orgId,
                                         IBizSetCardDataHandler bakHandler, FaCardVersionParameter parameter) {
        // This map is returned empty for null or empty input, and also when no card passes the
        // organization filter.
        Map<Object, Object> cardId2BakId = new LinkedHashMap<>(realCardIds == null ? 0 : realCardIds.length);
        if (realCardIds == null || realCardIds.length == 0) {
            return cardId2BakId;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
        DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardIds, type);
        Set<String> fields = type.getAllFields().keySet();
        List<DynamicObject> cards = new ArrayList<>(realCards.length);
        List<DynamicObject> baks = new ArrayList<>(realCards.length);
        for (DynamicObject realCard : realCards) {
            // A null orgId processes every card; otherwise cards of other organizations are left
            // untouched and are absent from the result.
            if (orgId != null && orgId.longValue() != realCard.getLong("org_id")) {
                continue;
            }
            DynamicObject bak = new DynamicObject(type);
            // The backup is filled before the handler runs, so it holds the card's values from
            // before this change.
            copyFields(fields, realCard, bak);
            // A card never versioned before has masterid 0. The card and its backup then both take
            // the card's own id as master; the backup needs its own set because it was copied
            // while the value was still 0.
            if (realCard.getLong("masterid") == 0L) {
                bak.set("masterid", realCard.getPkValue());
                realCard.set("masterid", realCard.getPkValue());
            }
            bak.set("isbak", Boolean.TRUE);
            if (parameter != null) {
                bak.set("versionbillid", parameter.getSrcbillid());
                bak.set("versionbillentity", parameter.getSrcbillentityname());
                bak.set("versiondate", parameter.getAccountdate());
            }
            if (handler != null) {
                handler.setCardData(realCard);
            }
            baks.add(bak);
            cards.add(realCard);
        }
        if (cards.isEmpty()) {
            return cardId2BakId;
        }
        // Backups and cards are saved separately, and the backup ids are read only after both
        // saves.
        SaveServiceHelper.save(baks.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(cards.toArray(new DynamicObject[0]));
        // Both lists grew together in the loop, so index i pairs each card with its own backup.
        for (int i = 0; i < cards.size(); i++) {
            cardId2BakId.put(cards.get(i).getPkValue(), baks.get(i).getPkValue());
        }
        return cardId2BakId;
    }
}
