/*
 * Holds one change item: a card field, the card entity that holds it, and the before and after
 * field keys on a change entry.
 */
package kd.fi.fa.business.change;

import java.util.List;

/**
 * 变动类型中的一个变动项目，在某个变动分录上的取值方式。
 */
public class ChangeTypeItem {

    /** 卡片字段，如 originalval */
    private final String itemKey;
    /** 字段所在卡片实体：fa_card_real 或 fa_card_fin */
    private final String formMeta;
    /** 变动分录上的变动前字段、变动后字段 */
    private final List<String> mapFields;

    public ChangeTypeItem(String itemKey, String formMeta, List<String> mapFields) {
        this.itemKey = itemKey;
        this.formMeta = formMeta;
        this.mapFields = mapFields;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getFormMeta() {
        return formMeta;
    }

    public List<String> getMapFields() {
        // Returns the list as it was passed to the constructor, not a copy, so a caller's changes
        // are seen by every user of this item.
        return mapFields;
    }
}
